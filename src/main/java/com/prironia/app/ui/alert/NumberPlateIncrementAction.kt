package com.prironia.app.ui.alert

private class NumberPlateIncrementAction(
    private val value: Int,
    private val onValueChanged: (Int) -> Unit,
    private val maxValue: Int,
    private val minValue: Int
) : () -> Unit {
    override fun invoke() {
        // Steps up by one. Range handling is left to selectOffset, which receives both bounds.
        selectOffset(value, onValueChanged, maxValue, minValue, 1)
    }
}
