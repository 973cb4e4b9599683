/*
 * Callback object that, on every invoke, hands the screen, guide return, guide step, model, item
 * id and previous calculator states to startGuide in that order.
 */
package ru.ixvono.distill

import androidx.compose.runtime.MutableState

internal class StartGuideAction(
    private val screen: MutableState<String>,
    private val guideReturn: MutableState<String>,
    private val guideStep: MutableState<GuideStep>,
    private val model: MainModel,
    private val itemId: MutableState<String>,
    private val previousCalculator: MutableState<String>,
) : () -> Unit {
    override fun invoke() = startGuide(
        screen,
        guideReturn,
        guideStep,
        model,
        itemId,
        previousCalculator,
    )
}
