/*
 * Shows a fixed short-duration toast with the given context and changes no state. Each call shows
 * a new toast.
 */
package com.prironia.app.ui

import android.content.Context
import android.widget.Toast

internal class ShowAgreementRequiredToast(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            context,
            "\u9700\u8981\u540c\u610f\u534f\u8bae\u540e\u624d\u80fd\u7ee7\u7eed\u4f7f\u7528\u63d0\u9192\u670d\u52a1",
            Toast.LENGTH_SHORT
        ).show()
    }
}
