package com.prironia.app.nativeops

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.BuildConfig
import com.prironia.app.core.model.ReminderLevel
import com.prironia.app.core.model.RepeatType
import com.prironia.app.data.ReminderRepository
import com.prironia.app.data.local.PrironiaDatabase
import java.io.File
import java.net.URL
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCloudJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandInBackend.start()

    @Test
    fun localRemindersAreUploadedWithOffsetTimesAndTheServerVersionReadBack() = runBlocking {
        val phone = StandInBackend.signUp(context, "小张")
        val database = Room.inMemoryDatabaseBuilder(context, PrironiaDatabase::class.java).allowMainThreadQueries().build()
        val repository = ReminderRepository(database.reminderDao())
        // Calendar months count from zero, so the 2 here shows as 03 in the expected remind_time
        // strings, and the Shanghai zone gives them their +08:00 offset. clear() zeroes the
        // seconds and milliseconds, so both expected times end in :00.
        val at = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply { clear(); set(2027, 2, 8, 20, 30) }.timeInMillis
        repository.createReminder("吃药", ReminderLevel.STRONG, RepeatType.NONE, at, at - 3_600_000)
        repository.createReminder("喝水", ReminderLevel.WEAK, RepeatType.NONE, at + 60_000, at - 3_600_000)

        // The timezone argument sets the offset written into each uploaded remind_time, whatever
        // the test JVM's default zone is.
        val result = NativeReminderSyncCenter.sync(context, repository.allRemindersSnapshot(), timezone = "Asia/Shanghai")
        // Two local reminders go up and two are read back from the server, and the message and all
        // three counts report that.
        assertEquals(NativeReminderSyncResult(true, "已同步 2 条本机提醒，云端最新 2 条", 2, 2, 2), result)
        val received = backend.reminders(phone)
        assertEquals(listOf("2027-03-08T20:30:00+08:00", "2027-03-08T20:31:00+08:00"), received.map { it["remind_time"] })
        // Levels arrive as numbers, STRONG as 3 and WEAK as 1, in the order the reminders were
        // created.
        assertEquals(listOf(3L, 1L), received.map { it["level"] })
        database.close()
    }

    @Test
    fun shareLinkIsCopiedOrHandedToTheChooser() = runBlocking {
        StandInBackend.signUp(context, "小李")
        val text = NativeShareLauncher.resolveShareText(context, channel = "copy", scope = "copy")
        assertTrue(text, text.contains(backend.baseUrl() + "/s/"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(NativeShareLaunchResult.COPIED, NativeShareLauncher.launchChannel(activity, "copy", text))
        assertEquals(text, context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // The wechat channel goes through the system chooser, whose wrapped intent carries the
        // text in EXTRA_TEXT.
        assertEquals(NativeShareLaunchResult.SHARED, NativeShareLauncher.launchChannel(activity, "wechat", text))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(text, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        NativeAuthSessionStore.clear(context)
        assertEquals(NativeShareContent.defaultText(), NativeShareLauncher.resolveShareText(context))
    }

    @Test
    fun feedbackReachesTheBackendAndEmptyContentIsRefused() = runBlocking {
        StandInBackend.signUp(context, "小赵")
        val before = backend.feedback().size
        // Content of a single space is refused as empty before anything is sent, which the
        // single() below confirms.
        assertEquals(NativeFeedbackSubmitResult(false, "请先填写反馈内容"), NativeFeedbackCenter.submit(context, " ", "", "issue", 0, ""))

        val sent = NativeFeedbackCenter.submit(context, "提醒声音\n太小\t听不清", "wx: zhao", "issue", 12, "android_local_first")
        assertTrue(sent.message, sent.ok)
        // Records held before the submit are skipped, so exactly one new record must exist.
        val received = backend.feedback().drop(before).single()
        assertEquals(
            listOf("提醒声音\n太小\t听不清", "wx: zhao", "issue", 12L, "android_local_first"),
            listOf("content", "contact", "type", "voice_seconds", "asr_engine").map { received[it] },
        )
    }

    @Test
    fun anErrorWithoutABodyKeepsItsStatus() {
        // A 502 sent with length -1 has no body, so the connection's error stream is null and each
        // client must build its message from the status code alone.
        backend.route("/no-body/") { exchange -> exchange.sendResponseHeaders(502, -1); exchange.close() }
        val base = backend.baseUrl() + "/no-body"
        val share = runCatching { NativeShareLinkClient(base).create("token", "copy", "copy") }.exceptionOrNull()
        assertEquals("share link failed: HTTP 502", (share as IllegalStateException).message)
        val wechat = runCatching { NativeWechatAuthClient(base).exchange("code") }.exceptionOrNull()
        assertEquals("wechat auth failed: HTTP 502", (wechat as IllegalStateException).message)
    }

    @Test
    fun aNewerBuildIsReportedAsAnUpdate() = runBlocking {
        val info = NativeAppVersionClient().check(BuildConfig.VERSION_CODE)
        assertTrue(info.updateAvailable)
        assertEquals("2.1.19" to 243, info.latestVersion to info.latestBuild)
    }

    @Test
    fun offlineModelIsDownloadedCheckedAndUnpacked() = runBlocking {
        val model = NativeOfflineSpeechModelManager.fetchRecommendedModel()
        // The model bytes are fetched straight from its URL and written where the enqueued request
        // points; the completion broadcast then lets the app check and unpack them.
        StandInBackend.deliverDownload(context, enqueue(model), URL(model.downloadUrl).readBytes())
        assertTrue(File(context.filesDir, "vosk-model/am/final.mdl").isFile)
    }

    @Test
    fun aDownloadThatFailsItsSha256IsNotInstalled() = runBlocking {
        val model = NativeOfflineSpeechModelManager.fetchRecommendedModel()
        // One extra zero byte changes the SHA-256, so the app must reject the file and leave no
        // installed model.
        StandInBackend.deliverDownload(context, enqueue(model), URL(model.downloadUrl).readBytes() + 0)
        assertFalse(NativeOfflineSpeechModelManager.isInstalled(context.filesDir))
    }

    private fun enqueue(model: NativeOfflineSpeechModel): Long {
        // The download provider numbers downloads from 1 (the receiver ignores 0); the shadow from 0.
        context.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse(model.downloadUrl)))
        // The id returned here is the one deliverDownload uses to find the app's request.
        return NativeOfflineSpeechModelManager.enqueueDownload(context, model)
    }
}
