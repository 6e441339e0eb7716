/*
 * Button label slot: an Edit intent gets the first fixed text and any other intent gets the
 * second, both at 12sp.
 */
package com.prironia.app.ui.all

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class AllRemindersPanelButtonLabel(private val intent: AllReminderIntent) : @Composable RowScope.() -> Unit { @Composable override fun invoke(scope: RowScope) = Text(if (intent is AllReminderIntent.Edit) "修改提醒" else "现在去做", fontSize = 12.sp) }
