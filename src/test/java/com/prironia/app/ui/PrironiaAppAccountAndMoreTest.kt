package com.prironia.app.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prironia.app.PrironiaNativeActivity
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeFamilyCenter
import com.prironia.app.nativeops.NativeShareContent
import com.prironia.app.nativeops.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Gives the host a screen 1200dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class PrironiaAppAccountAndMoreTest {
    private val app = PrironiaAppHost.app(onboarded = true)
    private val backend = StandInBackend.start()

    /** An account on the backend, signed out: onboarded without a session, the app starts at the login overlay. */
    private val phone = StandInBackend.signUp(app, "小林").also { NativeAuthSessionStore.clear(app) }

    /**
     * The rule launches the activity only after the fields above are set, so the account exists
     * and is signed out when the app first starts.
     */
    @get:Rule
    val compose = createAndroidComposeRule<PrironiaNativeActivity>()

    /** Signs in on the account form shown (the login overlay's or the account page's). */
    private fun signIn() {
        for ((label, text) in listOf("手机号" to phone, "密码" to StandInBackend.PASSWORD)) {
            // Each field is found by its label text among nodes that accept text input, and any
            // text already in it is cleared first.
            compose.onNode(hasSetTextAction() and hasText(label)).run {
                performTextClearance()
                performTextInput(text)
            }
        }
        compose.onNodeWithText("确认登录").performClick()
    }

    /** Opens a page of the me tab by tapping the me page's entry, then the hub's entries, by their texts. */
    private fun open(vararg entries: String) {
        // Waits until the me tab's entry shows before tapping it.
        compose.waitFor("我的")
        compose.onNodeWithText("我的").performClick()
        for (entry in entries) compose.onNodeWithText(entry).performClick()
    }

    @Test
    fun signInFromTheAccountPageThenCloudSyncReportsTheNumberUploaded() {
        // Added before login is skipped, so there is exactly one local reminder for the sync to
        // upload.
        PrironiaAppHost.add(app, "泡茶", System.currentTimeMillis() + 3_600_000L)
        compose.skipLogin()
        open("账号同步", "我的账号")
        signIn()
        // The account page shows the phone once sign-in has succeeded.
        compose.waitFor("手机号：$phone")

        compose.onNodeWithText("← 返回").performClick()
        compose.onNodeWithText("已登录：小林").assertExists()
        compose.onNodeWithText("同步本机提醒到云端").performClick()
        // One local reminder is uploaded and one is read back.
        compose.waitFor("已同步 1 条本机提醒，云端最新 1 条")
    }

    @Test
    fun createAFamilyItsInviteCodeShowsAndItIsListedAndABlankCodeCannotJoin() {
        // Signs in on the login overlay shown at start.
        signIn()
        open("家庭守护")
        compose.waitFor("还没有家庭小组")
        compose.onNode(hasSetTextAction() and hasText("家庭名称")).performTextInput("王家")
        compose.onNodeWithText("创建家庭").performClick()
        compose.waitFor("已创建家庭小组：王家")
        // The invite code is read from the backend with the app's session and must match the one
        // on screen.
        val code = runBlocking { NativeFamilyCenter.loadFamilies(app) }.families.single().inviteCode
        compose.onNodeWithText("邀请码：$code").assertExists()

        compose.onNodeWithText("← 返回").performClick()
        // Reopening the page loads the family from the backend again.
        open("家庭守护")
        compose.waitFor("邀请码：$code")
        compose.onNodeWithText("王家").assertExists()
        // Joining with the code field left blank is refused with a prompt for the code.
        compose.onNodeWithText("加入家庭").performClick()
        compose.waitFor("请输入家庭邀请码")
    }

    @Test
    fun copyPutsTheStandInsShareLinkOnTheClipboard() {
        signIn()
        open("分享给朋友")
        compose.onNodeWithText("复制链接").performClick()
        compose.waitFor("分享链接已复制，可以粘贴发送")

        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.toString(), clip.startsWith(NativeShareContent.linkText("${backend.baseUrl()}/s/")))
    }

    @Test
    fun checkForUpdatesShowsTheStandInsNewerVersion() {
        compose.skipLogin()
        open("关于提个醒", "检查更新")
        compose.onNodeWithText("检查更新").performClick()
        compose.waitFor("发现新版本 2.1.19\n提醒更准时，修复已知问题")
    }

    /** Re-read from the about page, the terms offer no accept or decline: accepting restarts onboarding. */
    @Test
    fun privacyReReadFromTheAboutPageOffersNoAcceptAgain() {
        compose.skipLogin()
        open("关于提个醒", "用户协议与隐私政策")
        compose.onNodeWithText("用户协议与隐私政策").assertExists()
        compose.onNodeWithText("同意并继续").assertDoesNotExist()
        compose.onNodeWithText("← 返回").performClick()
        // Back returns to the about page rather than to onboarding.
        compose.onNodeWithText("赞赏支持").assertExists()
    }
}
