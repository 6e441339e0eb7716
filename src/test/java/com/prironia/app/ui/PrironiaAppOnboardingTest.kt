package com.prironia.app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.nativeops.StandInBackend
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PrironiaAppOnboardingTest {
    /**
     * Declared before the rule, so the database is reset and onboarding left undone before the
     * activity launches.
     */
    private val app = PrironiaAppHost.app(onboarded = false)
    private val backend = StandInBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    @Test
    fun firstStartGoesThroughPrivacyGuideAndLoginToHomeAndASecondStartOffersTheLoginAgain() {
        compose.onNodeWithText("不同意").performClick()
        // Refusing only shows a toast, and the accept button is still there to tap next.
        assertEquals("需要同意协议后才能继续使用提醒服务", ShadowToast.getTextOfLatestToast())

        // The download provider numbers downloads from 1 (the receiver ignores 0); the shadow from 0.
        val downloadManager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadManager.enqueue(DownloadManager.Request(Uri.parse(backend.baseUrl())))
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitFor("离线语音包正在后台下载，完成后自动导入")
        // Because the enqueue above took id 0, the download started by accepting is number 1.
        val downloads = downloadManager.query(DownloadManager.Query().setFilterById(1L))
        downloads.moveToFirst()
        val uri = downloads.getString(downloads.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
        assertEquals("${backend.baseUrl()}/models/vosk-model-small-cn-0.22.zip", uri)
        // The receiver installs the model on DOWNLOAD_COMPLETE; the guide then says so.
        StandInBackend.deliverDownload(app, 1L, URL(uri).readBytes())
        // Runs the main looper five seconds ahead so the receiver's work, delayed steps included,
        // finishes before the text is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitFor("离线语音包已安装，可作为系统语音不可用时的兜底")

        compose.onNodeWithText("完成设置").performClick()
        compose.onNodeWithText("稍后再说，先使用本机提醒").performClick()
        compose.onNodeWithText("首页").assertIsSelected()
        compose.onNodeWithText("还没有待办提醒").assertExists()

        // Without a session each start offers the login overlay (NativeOnboardingPolicy).
        compose.activityRule.scenario.recreate()
        // The restarted activity shows the login overlay again, and skipping it returns to the
        // empty home.
        compose.onNodeWithText("稍后再说，先使用本机提醒").performClick()
        compose.onNodeWithText("还没有待办提醒").assertExists()
    }
}
