/*
 * When invoked, it calls numberPlatePickerSelectOffset with the current value, onValueChanged,
 * both bounds and a delta of -1, for a single step down.
 */
package com.prironia.app.ui.alert

private class NumberPlateDecrementAction(
    private val value: Int,
    private val onValueChanged: (Int) -> Unit,
    private val maxValue: Int,
    private val minValue: Int
) : () -> Unit {
    override fun invoke() {
        numberPlatePickerSelectOffset(value, onValueChanged, minValue = minValue, maxValue = maxValue, delta = -1)
    }
}
