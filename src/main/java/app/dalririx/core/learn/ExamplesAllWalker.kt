/*
 * Lets Examples.walker be passed as a zero-argument function; invoke casts the stored receiver to
 * Examples and calls walker.
 */
package app.dalririx.core.learn

import app.dalririx.core.model.Document
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamplesAllWalker(receiver: Any?) : FunctionReferenceImpl(0, receiver, Examples::class.java, "walker", "walker()Lapp/dalririx/core/model/Document;", 0), () -> Document {
    override fun invoke(): Document = (this.receiver as Examples).walker()
}
