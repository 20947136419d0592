/*
 * Wraps removeSaved on one LexiModel as a one-argument function, so code expecting a LookupResult
 * callback can remove a saved result.
 */
package io.github.brasarix.lexi

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LexiModel.removeSaved.
private class RemoveSavedFunction(model: LexiModel) :
    FunctionReferenceImpl(
        1,
        model,
        LexiModel::class.java,
        "removeSaved",
        "removeSaved(Lio/github/brasarix/lexi/LookupResult;)V",
        0,
    ),
    Function1<LookupResult, Any?> {
    /**
     * Casts the stored receiver back to LexiModel and returns Unit.
     */
    override fun invoke(result: LookupResult) {
        (receiver as LexiModel).removeSaved(result)
    }
}
