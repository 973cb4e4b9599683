/*
 * Wraps MainModel.refresh as a () -> Unit, calling it each invoke.
 */
package ru.ixvono.distill

internal class RefreshAction(
    private val model: MainModel,
) : () -> Unit {
    override fun invoke() = model.refresh()
}
