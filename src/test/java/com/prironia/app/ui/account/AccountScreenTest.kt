package com.prironia.app.ui.account

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.BuildConfig
import com.prironia.app.nativeops.NativeAccountProfile
import com.prironia.app.nativeops.NativeAccountProfileCenter
import com.prironia.app.nativeops.NativeAccountProfileClient
import com.prironia.app.nativeops.NativeAuthCenter
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.StandInBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class AccountScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // The compose rule launches ComponentActivity, which the shadow package manager must know
        // in order to resolve it.
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }
    private val backend = StandInBackend.start()

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun type(label: String, text: String) = field(label).run {
        performTextClearance()
        performTextInput(text)
    }

    /**
     * By default this matches the text whole or as a substring; the profile screen passes its own
     * matcher to wait on a text field.
     */
    private fun waitFor(text: String, substring: Boolean = false, matcher: SemanticsMatcher = hasText(text, substring)) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun registerLogOutAndLogInAgainWithTheRememberedPhone() {
        // A key for the screen: raising it at logout discards AccountScreen's remembered state, so
        // the login form is built anew.
        var screen by mutableIntStateOf(0)
        // Counts onAuthChanged calls: register, logout and the good login make the three asserted
        // at the end, and the failed login adds none.
        var authChanges = 0
        compose.setContent { MaterialTheme { key(screen) { AccountScreen(onAuthChanged = { authChanges++ }) } } }
        val phone = StandInBackend.newPhone()

        compose.onNodeWithText("注册").performClick()
        type("手机号", phone)
        type("自己的昵称", "小林")
        type("密码", StandInBackend.PASSWORD)
        compose.onNodeWithText("创建账号").performClick()
        waitFor("手机号：$phone")
        compose.onNodeWithText("小林").assertExists()

        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("已退出登录").assertExists()
        // The rebuilt screen must show the phone remembered from the last session, filled into the
        // phone field.
        screen++
        compose.onNode(hasSetTextAction() and hasText("手机号") and hasText(phone)).assertExists()
        // A wrong password comes first and must give a failure message before the right one logs
        // in.
        type("密码", "wrong-pass")
        compose.onNodeWithText("确认登录").performClick()
        waitFor("登录失败", substring = true)
        type("密码", StandInBackend.PASSWORD)
        compose.onNodeWithText("确认登录").performClick()
        waitFor("手机号：$phone")
        assertEquals(3, authChanges)
        assertEquals(phone, NativeAuthSessionStore.current(app)!!.phone)
    }

    @Test
    fun wechatButtonOpensTheStandInsSignInPageInTheBrowser() {
        compose.setContent { MaterialTheme { AccountScreen(onAuthChanged = {}) } }

        compose.onNodeWithText("微信一键登录").performClick()

        // The tap starts an activity rather than sending a request, and the shadow keeps the
        // intent it was given.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${BuildConfig.PRIRONIA_BACKEND_BASE_URL}/auth/wechat/start?next=app", intent.dataString)
        assertEquals(backend.baseUrl(), "${intent.data!!.scheme}://${intent.data!!.authority}")
        compose.onNodeWithText("请在微信完成授权").assertExists()
    }

    /** A new account's profile screen, once its load is done: it shows an email only the server's copy has. */
    private fun showLoadedProfile(nickname: String): String = StandInBackend.signUp(app, nickname).also { phone ->
        runBlocking { NativeAccountProfileCenter.update(app, NativeAccountProfile(phone, nickname, email = "$phone@example.com")) }
        compose.setContent { MaterialTheme { AccountProfileScreen(onProfileChanged = {}) } }
        // Matches the text field rather than a label, since the email must land in an editable
        // field.
        waitFor("$phone@example.com", matcher = hasSetTextAction() and hasText("$phone@example.com"))
    }

    @Test
    fun profileLoadsSavesTheNicknameAndChangesThePassword() {
        val phone = showLoadedProfile("老王")

        type("昵称", "王大爷")
        compose.onNodeWithText("保存个人信息").performClick()
        waitFor("个人信息已更新")
        // Read from the backend with the session token, so the saved nickname reached the server.
        assertEquals("王大爷", NativeAccountProfileClient().load(NativeAuthSessionStore.current(app)!!.token).nickname)

        compose.onNodeWithText("重置密码").performClick()
        type("当前密码", StandInBackend.PASSWORD)
        type("新密码", "newsecret1")
        compose.onNodeWithText("修改密码").performClick()
        waitFor("密码已更新")
        // A fresh login with the new password proves the change reached the backend.
        assertTrue(runBlocking { NativeAuthCenter.login(app, phone, "newsecret1") }.ok)
    }

    @Test
    fun profileRefusesAnEmptyNicknameAndAWrongCurrentPassword() {
        val phone = showLoadedProfile("老李")

        field("昵称").performTextClearance()
        compose.onNodeWithText("保存个人信息").performClick()
        waitFor("昵称不能为空")

        compose.onNodeWithText("重置密码").performClick()
        type("当前密码", "not-mine1")
        type("新密码", "newsecret1")
        compose.onNodeWithText("修改密码").performClick()
        waitFor("密码更新失败：当前密码不正确")
        // After the refusal the password form stays open, with its current-password field still
        // present.
        field("当前密码").assertExists()
    }
}
