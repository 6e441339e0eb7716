/*
 * Draws the submit button's bold label, showing in-progress text while the submitting flag is true
 * and the normal label otherwise; the row scope goes unused.
 */
package com.prironia.app.ui.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

private class SubmitButtonLabel(private val submitting: MutableState<Boolean>) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope): Unit {
        Text(
            if (getSubmitting(submitting)) "提交中，请稍等…" else "提交反馈",
            fontWeight = FontWeight.Bold
        )
    }
}
