/*
 * Hosts the Compose UI and requests core runtime permissions on creation. It passes every
 * launching or new intent to ActiveReminderStore.captureIntent. The UI follows the store's flow,
 * seeded from current() so the first frame already has a reminder value.
 */
package com.prironia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.prironia.app.alert.ActiveReminderStore
import com.prironia.app.nativeops.NativeRuntimePermissionRequester
import com.prironia.app.ui.PrironiaApp
import com.prironia.app.ui.theme.PrironiaTheme

class PrironiaNativeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeRuntimePermissionRequester.requestCorePermissions(this)
        ActiveReminderStore.captureIntent(applicationContext, intent)

        setContent {
            // remember keeps one flow instance across recompositions, so collectAsState does not
            // subscribe again on every recomposition.
            val activeReminderFlow = remember { ActiveReminderStore.observe(applicationContext) }
            val activeReminder by activeReminderFlow.collectAsState(
                initial = ActiveReminderStore.current(applicationContext),
            )
            PrironiaTheme {
                PrironiaApp(activeReminder = activeReminder)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A reused activity is not created again, so the intent must be captured here too. The UI
        // sees the change through the observed flow.
        ActiveReminderStore.captureIntent(applicationContext, intent)
    }
}
