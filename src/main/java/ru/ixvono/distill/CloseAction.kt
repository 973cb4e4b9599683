/*
 * Holds the model and five string states as a no-argument callback; each invoke passes all six, in
 * constructor order, to close, so it fits any () -> Unit slot.
 */
package ru.ixvono.distill

import androidx.compose.runtime.MutableState

internal class CloseAction(
    private val model: MainModel,
    private val screen: MutableState<String>,
    private val previousCalculator: MutableState<String>,
    private val itemId: MutableState<String>,
    private val settingsParent: MutableState<String>,
    private val registrationParent: MutableState<String>,
) : () -> Unit {
    override fun invoke() = close(
        model,
        screen,
        previousCalculator,
        itemId,
        settingsParent,
        registrationParent,
    )
}
