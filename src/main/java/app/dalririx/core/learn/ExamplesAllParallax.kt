/*
 * Lets Examples.parallax be passed as a zero-argument function; invoke casts the stored receiver
 * to Examples and calls parallax.
 */
package app.dalririx.core.learn

import app.dalririx.core.model.Document
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamplesAllParallax(receiver: Any?) : FunctionReferenceImpl(0, receiver, Examples::class.java, "parallax", "parallax()Lapp/dalririx/core/model/Document;", 0), () -> Document {
    override fun invoke(): Document = (this.receiver as Examples).parallax()
}
