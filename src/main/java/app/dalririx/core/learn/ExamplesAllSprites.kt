/*
 * Lets Examples.sprites be passed as a zero-argument function; invoke casts the stored receiver to
 * Examples and calls sprites.
 */
package app.dalririx.core.learn

import app.dalririx.core.model.Document
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExamplesAllSprites(receiver: Any?) : FunctionReferenceImpl(0, receiver, Examples::class.java, "sprites", "sprites()Lapp/dalririx/core/model/Document;", 0), () -> Document {
    override fun invoke(): Document = (this.receiver as Examples).sprites()
}
