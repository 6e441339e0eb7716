/*
 * Compose UI tests for FeedbackScreen under Robolectric, run against the backend that
 * StandInBackend.start() provides. The three tests cover typed feedback, an upload the backend
 * refuses, and voice input through the system recognizer. In the first test, the sent record read
 * back from the backend is checked against the diagnostic code shown on screen. The app property
 * registers ComponentActivity with the shadow package manager while the test instance is
 * constructed. That runs before the compose rule launches the activity.
 */
package com.prironia.app.ui.feedback

import android.Manifest
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.StandInBackend
import com.prironia.app.speech.SpeechEngineOption
import com.prironia.app.speech.SpeechEnginePriorityStore
import com.prironia.app.speech.recognized
import com.prironia.app.speech.systemRecognizer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class FeedbackScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // Without this entry, createAndroidComposeRule could not resolve ComponentActivity under
        // Robolectric.
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }
    private val backend = StandInBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Polls for up to 10 seconds until at least one node matches, because the submit result
     * arrives asynchronously.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The feedback field is found as the editable node carrying this text. Adding hasText with the
     * typed value, as later lines do, checks the field's current contents.
     */
    private val content = hasSetTextAction() and hasText("反馈内容")

    @Test
    fun typedFeedbackIsSentWithItsDiagnosticCode() {
        compose.setContent { MaterialTheme { FeedbackScreen() } }
        compose.onNodeWithText("意见反馈").assertExists()

        // Typed before a type is chosen. The leading space later disappears: " 好" followed by
        // "提醒响了两次" is sent as "好提醒响了两次".
        compose.onNode(content).performTextInput(" 好")
        compose.onNodeWithText("提交反馈").assertIsNotEnabled()
        // This choice shows up as type "suggestion" in the sent record.
        compose.onNodeWithText("使用建议").performClick()
        compose.onNode(content).performTextInput("提醒响了两次")
        compose.onNode(hasSetTextAction() and hasText("联系方式（选填）")).performTextInput("13800001111")
        compose.onNodeWithText("提交反馈").performClick()
        waitFor(hasText("反馈已提交，诊断码：", substring = true))

        // single() also requires that exactly one node shows the diagnostic code.
        val status = compose.onAllNodes(hasText("诊断码", substring = true)).fetchSemanticsNodes().single()
        // Takes the text between "诊断码：" and the final "。" as the nonce the screen showed.
        val nonce = status.config[SemanticsProperties.Text].single().text
            .substringAfter("诊断码：").removeSuffix("。")
        val sent = backend.feedback().last()
        assertEquals(listOf("好提醒响了两次", "13800001111", "suggestion"), listOf(sent["content"], sent["contact"], sent["type"]))
        assertEquals(nonce, (sent["diagnostic"] as Map<*, *>)["nonce"])
        // A successful submit must clear the field.
        compose.onNode(content and hasText("好提醒响了两次")).assertDoesNotExist()
    }

    @Test
    fun aRefusedUploadKeepsTheTextAndSaysWhy() {
        StandInBackend.signUp(app, "小周")
        // Swaps in a token the backend did not issue, so the upload is refused with HTTP 401.
        NativeAuthSessionStore.persist(app, NativeAuthSessionStore.current(app)!!.copy(token = "expired-token"))
        compose.setContent { MaterialTheme { FeedbackScreen() } }

        compose.onNode(content).performTextInput("同步失败")
        compose.onNodeWithText("提交反馈").performClick()
        waitFor(hasText("发送失败：feedback submit failed: HTTP 401"))
        // A refused upload must keep what the user typed.
        compose.onNode(content and hasText("同步失败")).assertExists()
    }

    @Test
    fun voiceFeedbackShowsTheWaveformAndMergesTheRecognizedText() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With only the system engine in the order, the voice button goes straight to the system
        // recognizer.
        SpeechEnginePriorityStore.savePriorityOrder(app, listOf(SpeechEngineOption.SYSTEM_SPEECH))
        compose.setContent { MaterialTheme { FeedbackScreen() } }
        compose.onNode(content).performTextInput("闹钟")

        compose.onNodeWithText("语音描述问题").performClick()
        // The recognizer is created asynchronously after the click.
        compose.waitUntil(10_000) { systemRecognizer() != null }
        val recognizer = systemRecognizer()!!
        recognizer.triggerOnReadyForSpeech(null)
        recognizer.triggerOnRmsChanged(6f)
        // useUnmergedTree lets the match see the content description on the waveform node itself.
        compose.onNode(hasContentDescription("录音音量"), useUnmergedTree = true).assertExists()

        recognizer.triggerOnPartialResults(recognized("没有"))
        // Partial text is appended on a new line after the text that was already typed.
        compose.onNode(content and hasText("闹钟\n没有")).assertExists()
        recognizer.triggerOnResults(recognized("没有响"))
        // The final text replaces the partial line instead of adding a third line ("闹钟\n没有\n没有响"
        // would fail here).
        compose.onNode(content and hasText("闹钟\n没有响")).assertExists()
        compose.onNodeWithText("语音已识别，已追加到反馈内容，可编辑后提交。").assertExists()
        compose.onNode(hasContentDescription("录音音量"), useUnmergedTree = true).assertDoesNotExist()
    }
}
