/*
 * Builds a Compose feedback form in which the user picks a category, types or dictates a
 * description, optionally adds contact details, and submits it together with a locally collected
 * diagnostic. FeedbackScreen owns the form state. VoiceFeedbackCard drives a native recorder and
 * reports back only through callbacks. When recording starts, the current text is saved as a base.
 * Every partial or final result then rebuilds the text from that base plus the latest recognition,
 * using mergeFeedbackVoiceText. Submitting collects the diagnostic on the IO dispatcher, sends it,
 * and writes either the diagnostic's nonce or the error into the shared status line.
 */
package com.prironia.app.ui.feedback

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.prironia.app.speech.VoiceCaptureStateMachine
import com.prironia.app.ui.components.VoiceWaveform
import com.prironia.app.ui.create.NativeVoiceRecorder
import com.prironia.app.ui.legacyparity.LegacyFeedbackScreenSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The orange fills the submit button, the selected category and the idle microphone. The red below
 * replaces it on the microphone while recording.
 */
private val UrgentOrange = Color(0xFFFF6A00)
private val AlertRed = Color(0xFFE5484D)

@Composable
fun FeedbackScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both typing and the voice callbacks rewrite this text, and a successful send clears it.
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Holds an option key from FeedbackTypeSelector, not its label. Starting at "issue" means a
    // category is always selected.
    var type by remember { mutableStateOf("issue") }
    // Only onRecognized sets this and only a successful send resets it to 0. Its value is sent as
    // the voice duration.
    var voiceSeconds by remember { mutableStateOf(0) }
    // A snapshot of content taken when recording starts. Merging against it makes each partial
    // replace the previous one. For example, base "crash" with partials "on" then "on save" gives
    // "crash\non save", not both partials.
    var voiceBaseContent by remember { mutableStateOf("") }
    // A single status line written both by the voice card through onStatus and by the submit
    // result.
    var status by remember { mutableStateOf("🎙 点击麦克风开始语音描述，最多 1 分钟。") }
    var submitting by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Text(LegacyFeedbackScreenSpec.default().title, modifier = Modifier.padding(16.dp), fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                FeedbackTypeSelector(
                    selected = type,
                    onSelected = { type = it },
                )
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("反馈内容") },
                    placeholder = { Text("请描述你遇到的问题或想法") },
                    minLines = 7,
                    shape = RoundedCornerShape(10.dp),
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("联系方式（选填）") },
                    placeholder = { Text("方便我们联系你") },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                )
                Text(
                    status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    lineHeight = 18.sp,
                )
                VoiceFeedbackCard(
                    onRecordingStarted = {
                        voiceBaseContent = content
                    },
                    onPartialRecognized = { partial ->
                        content = mergeFeedbackVoiceText(voiceBaseContent, partial)
                    },
                    onRecognized = { text, seconds ->
                        content = mergeFeedbackVoiceText(voiceBaseContent, text)
                        voiceSeconds = seconds
                        status = "语音已识别，已追加到反馈内容，可编辑后提交。"
                    },
                    onStatus = { status = it },
                )
                Button(
                    onClick = {
                        if (submitting) return@Button
                        submitting = true
                        scope.launch {
                            // Any exception from diagnostic collection or sending becomes
                            // onFailure. The block returns the diagnostic so the success branch
                            // can read its nonce.
                            runCatching {
                                val diagnostic = withContext(Dispatchers.IO) {
                                    BugReportClient.collectLocalDiagnostic(context)
                                }
                                BugReportClient.send(
                                    context = context,
                                    title = content,
                                    content = content,
                                    contact = contact,
                                    mode = "feedback",
                                    feedbackType = type,
                                    voiceDurationSeconds = voiceSeconds,
                                    voiceEngine = "native-vosk",
                                    voiceSource = "app",
                                    diagnostic = diagnostic,
                                )
                                diagnostic
                            }.onSuccess { diagnostic ->
                                val nonce = diagnostic.optString("nonce")
                                status = "反馈已提交，诊断码：${nonce.ifBlank { "已生成" }}。"
                                // Clearing content disables the button again through the length
                                // check. Contact and category are kept for the next report.
                                content = ""
                                voiceSeconds = 0
                            }.onFailure { error ->
                                status = "发送失败：${error.message.orEmpty().take(120)}"
                            }
                            // Runs after either branch, so the button re-enables after both
                            // success and failure.
                            submitting = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = !submitting && content.trim().length >= 2,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = UrgentOrange),
                ) {
                    if (submitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("提交反馈", fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
    }
}

@Composable
private fun FeedbackTypeSelector(
    selected: String,
    onSelected: (String) -> Unit,
) {
    // Each pair maps the key stored in type and sent with the report to the label shown on its
    // button.
    val options = listOf(
        "issue" to "问题反馈",
        "suggestion" to "使用建议",
        "feature" to "功能需求",
        "complaint" to "体验吐槽",
        "praise" to "鼓励一下",
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked(3) splits the five options into a row of three and a row of two.
        options.chunked(3).forEach { rowOptions ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    val active = selected == option.first
                    Button(
                        onClick = { onSelected(option.first) },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (active) UrgentOrange else Color.White,
                            contentColor = if (active) Color.White else MaterialTheme.colorScheme.onSurface,
                        ),
                    ) {
                        // Single-line ellipsis keeps every category button the same height even
                        // when a label is long.
                        Text(
                            option.second,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
                // Pad the last row so buttons keep the same width
                repeat(3 - rowOptions.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Toggles recording on tap, asking for RECORD_AUDIO first when it is missing. It relays partial
 * text, final text and status to the caller, stops after the state machine's timeout, and gives
 * the recognizer 12 seconds after a stop to deliver a result.
 */
@Composable
private fun VoiceFeedbackCard(
    onRecordingStarted: () -> Unit,
    onPartialRecognized: (String) -> Unit,
    onRecognized: (String, Int) -> Unit,
    onStatus: (String) -> Unit,
) {
    val context = LocalContext.current
    // The listener is created once inside remember, so it reads these holders to always call the
    // parent's newest lambdas rather than those from the first composition.
    val latestOnRecognized = rememberUpdatedState(onRecognized)
    val latestOnRecordingStarted = rememberUpdatedState(onRecordingStarted)
    val latestOnPartialRecognized = rememberUpdatedState(onPartialRecognized)
    val latestOnStatus = rememberUpdatedState(onStatus)
    var recording by remember { mutableStateOf(false) }
    var voiceStatus by remember { mutableStateOf("等待声音，点麦克风开始") }
    var recordingStartedAt by remember { mutableStateOf(0L) }
    var recordingStoppedAt by remember { mutableStateOf(0L) }
    // A millisecond timestamp that is nonzero only while a final result is awaited after a stop.
    // Each new value restarts the wait effect.
    var recognitionWaitToken by remember { mutableStateOf(0L) }
    // The microphone level, clamped to 0..100, that feeds the waveform.
    var inputLevel by remember { mutableStateOf(0) }
    // Caps a recording at 60 000 ms. The timeout effect reads this value back through
    // timeoutMillis.
    val voiceMachine = remember { VoiceCaptureStateMachine(60_000L) }
    // lateinit lets the local functions below refer to recorder before it is assigned. The
    // remember call assigns the same instance on every composition.
    lateinit var recorder: NativeVoiceRecorder

    // Writes both the card's own line and the parent's status, so the two stay in step.
    fun updateStatus(text: String) {
        voiceStatus = text
        latestOnStatus.value(text)
    }

    fun elapsedSeconds(): Int {
        if (recordingStartedAt <= 0L) return 0
        // Measured to the stop, not to the recognizer's final result. Clamped so a recognized clip
        // reports 1 to 60 seconds. For example, 400 ms gives 0, reported as 1; 90 500 ms gives 90,
        // reported as 60.
        val end = recordingStoppedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        return ((end - recordingStartedAt) / 1000).toInt().coerceIn(1, 60)
    }

    fun stopRecording(message: String = "录音已结束，正在整理文字") {
        // The guard makes a second stop harmless, because both the timeout effect and a tap can
        // call this.
        if (!recording) return
        recording = false
        // The stop time is taken here, before the recorder stops, so a final result that arrives
        // later does not lengthen the reported duration.
        recordingStoppedAt = System.currentTimeMillis()
        voiceMachine.stopRecording()
        updateStatus(message)
        // Using the current time gives every stop a distinct key, which relaunches the wait
        // effect.
        recognitionWaitToken = System.currentTimeMillis()
        recorder.stop()
    }

    fun startRecording() {
        // The parent snapshots its text first, so the base is fixed before any partial result
        // arrives.
        latestOnRecordingStarted.value()
        recording = true
        recordingStartedAt = System.currentTimeMillis()
        recordingStoppedAt = 0L
        // Clearing the token drops any pending wait from the previous stop while a new recording
        // runs.
        recognitionWaitToken = 0L
        voiceMachine.startRecording()
        updateStatus("正在录音…再次点击麦克风结束")
        recorder.start()
    }

    // Recording starts directly when permission is granted. A denial only shows a message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else updateStatus("需要麦克风权限才能语音反馈")
    }
    recorder = remember(context.applicationContext) {
        NativeVoiceRecorder(
            context.applicationContext,
            object : NativeVoiceRecorder.Listener {
                override fun onReady() {
                    // A late ready signal after the user has stopped leaves the status alone.
                    if (recording) updateStatus("正在录音…再次点击麦克风结束")
                }

                override fun onPartial(text: String) {
                    // Blank partials are skipped, so the parent's text is never reset to just the
                    // base.
                    if (text.isNotBlank()) {
                        latestOnPartialRecognized.value(text)
                        updateStatus("正在识别：$text")
                    }
                }

                override fun onLevel(level: Int) {
                    inputLevel = level.coerceIn(0, 100)
                }

                override fun onFinal(text: String) {
                    // Setting the token to 0 restarts the wait effect, which then returns at once
                    // and never shows the retry message.
                    recognitionWaitToken = 0L
                    voiceMachine.onFinalText(text)
                    // If the recognizer finishes while still recording, recordingStoppedAt is
                    // still 0, so the elapsed time runs to now.
                    if (text.isNotBlank()) {
                        val seconds = elapsedSeconds()
                        recording = false
                        latestOnRecognized.value(text, seconds)
                    } else {
                        // A blank final result shows the state machine's failure reason instead of
                        // touching the text.
                        updateStatus(voiceMachine.state.failureReason)
                    }
                }

                override fun onError(message: String) {
                    recognitionWaitToken = 0L
                    voiceMachine.onFailure(message)
                    recording = false
                    updateStatus(voiceMachine.state.failureReason)
                }

                override fun onStopped() {
                    // This reports only stops the recorder makes on its own. After a user stop the
                    // flag is already false.
                    if (!recording) return
                    recording = false
                    updateStatus("录音已停止")
                }
            },
        )
    }

    // Keyed on recording, so stopping early cancels the delay. The cap fires only after an
    // uninterrupted full timeout.
    LaunchedEffect(recording) {
        if (recording) {
            delay(voiceMachine.timeoutMillis)
            voiceMachine.onTimeout()
            stopRecording("已到 1 分钟上限，正在整理识别结果")
        }
    }
    // After stopping, give the recognizer a while to deliver a final result
    LaunchedEffect(recognitionWaitToken) {
        val token = recognitionWaitToken
        if (token <= 0L) return@LaunchedEffect
        delay(12_000L)
        // The status changes only if no new stop or final result replaced the token and no new
        // recording has begun.
        if (recognitionWaitToken == token && !recording) {
            recognitionWaitToken = 0L
            updateStatus("没有听清，可重试或改用文字")
        }
    }
    // Releases the recorder when the card leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            recorder.release()
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFFFEDD5), RoundedCornerShape(16.dp))
            .clickable {
                // The permission is checked on every tap, so a permission revoked later leads back
                // to the request.
                if (recording) {
                    stopRecording()
                } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startRecording()
                } else {
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFBF7)),
    ) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(if (recording) AlertRed else UrgentOrange),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (recording) Icons.Rounded.Stop else Icons.Rounded.Mic,
                    contentDescription = if (recording) "停止语音反馈" else "开始语音反馈",
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text("语音描述问题", fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
            Text(voiceStatus, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // The waveform shows only while recording.
            if (recording) {
                Spacer(Modifier.height(8.dp))
                VoiceWaveform(level = inputLevel, active = true, compact = false)
            }
        }
    }
}

/**
 * Trims both parts, drops blank ones and joins the rest with a newline. ("  bug ", "") gives
 * "bug", ("", " hi") gives "hi", and ("a", "b") gives "a\nb".
 */
fun mergeFeedbackVoiceText(base: String, recognized: String): String {
    return listOf(base.trim(), recognized.trim())
        .filter { it.isNotBlank() }
        .joinToString("\n")
}
