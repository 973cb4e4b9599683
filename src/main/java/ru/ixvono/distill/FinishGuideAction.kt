/*
 * Bundles the guide preferences, guide step, guide return, model and three navigation states into
 * a () -> Unit object; every invoke forwards all seven, in constructor order, to finishGuide.
 */
package ru.ixvono.distill

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class FinishGuideAction(
    private val guidePreferences: SharedPreferences,
    private val guideStep: MutableState<GuideStep>,
    private val guideReturn: MutableState<String>,
    private val model: MainModel,
    private val screen: MutableState<String>,
    private val itemId: MutableState<String>,
    private val previousCalculator: MutableState<String>,
) : () -> Unit {
    override fun invoke() = finishGuide(
        guidePreferences,
        guideStep,
        guideReturn,
        model,
        screen,
        itemId,
        previousCalculator,
    )
}
