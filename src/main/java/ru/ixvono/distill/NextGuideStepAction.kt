/*
 * Captures guide step, model, screen, item id, previous calculator, guide preferences and guide
 * return states; each time it is invoked it passes them in that order to nextGuideStep, as a () ->
 * Unit callback.
 */
package ru.ixvono.distill

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class NextGuideStepAction(
    private val guideStep: MutableState<GuideStep>,
    private val model: MainModel,
    private val screen: MutableState<String>,
    private val itemId: MutableState<String>,
    private val previousCalculator: MutableState<String>,
    private val guidePreferences: SharedPreferences,
    private val guideReturn: MutableState<String>,
) : () -> Unit {
    override fun invoke() = nextGuideStep(
        guideStep,
        model,
        screen,
        itemId,
        previousCalculator,
        guidePreferences,
        guideReturn,
    )
}
