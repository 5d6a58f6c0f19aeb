/*
 * Invoking it casts the stored receiver to Examples, so any other receiver throws
 * ClassCastException, then returns the document from torch().
 */
package app.dalririx.core.learn

import app.dalririx.core.model.Document
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound function reference to [Examples.torch]. */
internal class ExamplesAllTorch(receiver: Any?) : FunctionReferenceImpl(0, receiver, Examples::class.java, "torch", "torch()Lapp/dalririx/core/model/Document;", 0), () -> Document {
    override fun invoke(): Document = (this.receiver as Examples).torch()
}
