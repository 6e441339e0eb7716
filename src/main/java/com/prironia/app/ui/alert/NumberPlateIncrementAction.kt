package com.prironia.app.ui.alert

private class NumberPlateIncrementAction(
    private val value: Int,
    private val onValueChanged: (Int) -> Unit,
    private val maxValue: Int,
    private val minValue: Int
) : () -> Unit {
    override fun invoke() {
        // Steps up by one. Range handling is left to numberPlatePickerSelectOffset, which receives
        // both bounds.
        numberPlatePickerSelectOffset(value, onValueChanged, minValue = minValue, maxValue = maxValue, delta = 1)
    }
}
