/*
 * Runs account flows against StandInBackend, which is started per test instance. The flows are
 * register and login, a WeChat hand-off link exchanged through the callback activity, profile load
 * and update with a password change, family create and join by invite code, and session clearing
 * on a rejected token. NativeAuthSessionStore is the shared state: the centers write it on success
 * and read its token on later calls, and tests clear or overwrite it to set up each case.
 */
package com.prironia.app.nativeops

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.prironia.app.NativeWechatAuthCallbackActivity
import com.prironia.app.PrironiaNativeActivity
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeAccountJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The returned handle is used to inspect the devices the backend recorded.
     */
    private val backend = StandInBackend.start()

    @Test
    fun registerThenLoginStoresTheSessionAndRegistersTheDevice() = runBlocking {
        val phone = StandInBackend.newPhone()
        assertTrue(NativeAuthCenter.register(context, phone, "secret123", "小林", "").ok)
        // Registration leaves a session stored, so it is cleared to test login from a logged-out
        // state.
        NativeAuthSessionStore.clear(context)

        // A wrong password returns failure with the HTTP 401 text in its message and stores no
        // session.
        assertEquals(NativeAuthResult(false, "登录失败：auth failed: HTTP 401"), NativeAuthCenter.login(context, phone, "secret124"))
        assertNull(NativeAuthSessionStore.current(context))
        val login = NativeAuthCenter.login(context, phone, "secret123")
        // A successful login persists exactly the session it returns.
        assertEquals(login.session, NativeAuthSessionStore.current(context))
        assertEquals(phone to "小林", login.session!!.phone to login.session!!.nickname)
        // The login registers one device, whose uuid equals the store's device uuid.
        assertEquals(listOf(NativeAuthSessionStore.deviceUuid(context)), backend.devices(phone).map { it["device_uuid"] })
    }

    @Test
    fun wechatHandOffIsExchangedOnceForASession() {
        val start = URL(NativeAuthRequest.wechatStartUrl()).openConnection() as HttpURLConnection
        // The redirect to a non-http scheme is not followed by HttpURLConnection, so the 302 and
        // its Location header can be read.
        assertEquals(302, start.responseCode)
        val callback = Uri.parse(start.getHeaderField("Location"))
        assertEquals("tigexing://auth/wechat", "${callback.scheme}://${callback.host}${callback.path}")
        // A missing code becomes an empty string.
        val handoffCode = callback.getQueryParameter("handoff_code").orEmpty()

        val link = Intent(Intent.ACTION_VIEW, callback)
        Robolectric.buildActivity(NativeWechatAuthCallbackActivity::class.java, link).setup()
        // Polls the main looper for up to 10,000 ms until the exchange has stored a session.
        val deadline = System.currentTimeMillis() + 10_000
        while (NativeAuthSessionStore.current(context) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("微信用户", NativeAuthSessionStore.displayName(context))
        // After a successful exchange, the callback opens PrironiaNativeActivity.
        assertEquals(PrironiaNativeActivity::class.java.name, shadowOf(context as Application).nextStartedActivity.component!!.className)

        // A replayed link is not exchanged again (and the stand-in would refuse it).
        NativeAuthSessionStore.clear(context)
        Robolectric.buildActivity(NativeWechatAuthCallbackActivity::class.java, link).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // Relaunching the same link after clearing leaves no session.
        assertNull(NativeAuthSessionStore.current(context))
        // Calling the exchange directly with the used code fails.
        assertTrue(runCatching { NativeWechatAuthClient().exchange(handoffCode) }.isFailure)
    }

    @Test
    fun profileIsLoadedUpdatedAndThePasswordChanged() = runBlocking {
        // `signUp` creates an account with the given nickname and leaves its session stored; the
        // loaded profile holds only the phone and nickname.
        val phone = StandInBackend.signUp(context, "老王")
        assertEquals(NativeAccountProfile(phone, "老王"), NativeAccountProfileCenter.load(context).profile)

        val profile = NativeAccountProfile(phone, "王大爷", "wang_wx", "wang@example.com", "男", 66)
        // The update returns a success message echoing the saved profile, and it also updates the
        // stored session's nickname.
        assertEquals(NativeAccountProfileResult(true, "个人信息已更新", profile), NativeAccountProfileCenter.update(context, profile))
        assertEquals(profile, NativeAccountProfileCenter.load(context).profile)
        assertEquals("王大爷", NativeAuthSessionStore.current(context)!!.nickname)

        assertEquals(
            "密码更新失败：当前密码不正确",
            NativeAccountProfileCenter.changePassword(context, "not-mine1", "newsecret1").message,
        )
        // The right current password, `StandInBackend.PASSWORD`, succeeds, and the new password
        // then logs in.
        assertTrue(NativeAccountProfileCenter.changePassword(context, StandInBackend.PASSWORD, "newsecret1").ok)
        assertTrue(NativeAuthCenter.login(context, phone, "newsecret1").ok)

        // A server's JSON nulls read as empty, and an empty wechat falls back to wechat_contact.
        val withNulls = """{"user":{"phone":"$phone","nickname":"老王","wechat":null,"wechat_contact":"wang_wx","email":null,"gender":null}}"""
        // JSON nulls become empty fields, and the empty `wechat` field is filled from
        // `wechat_contact`.
        assertEquals(NativeAccountProfile(phone, "老王", "wang_wx"), NativeAccountProfileRequest.parseProfile(withNulls))
    }

    @Test
    fun familyIsCreatedJoinedByInviteCodeAndListedWithMembers() = runBlocking {
        StandInBackend.signUp(context, "妈妈")
        val inviteCode = NativeFamilyCenter.createFamily(context, "我们家").families.single().inviteCode
        // Signing up a second account replaces the session, so the join below runs as that
        // account.
        StandInBackend.signUp(context, "儿子")

        // A code of only spaces fails with the prompt to enter an invite code.
        assertEquals(NativeFamilyResult(false, "请输入家庭邀请码"), NativeFamilyCenter.joinFamily(context, "  "))
        assertEquals("已加入家庭小组：我们家", NativeFamilyCenter.joinFamily(context, inviteCode).message)
        val family = NativeFamilyCenter.loadFamilies(context).families.single()
        assertEquals("member", family.myRole)
        // The joiner's role is member, and members are listed with the owner first.
        assertEquals(listOf("妈妈" to "owner", "儿子" to "member"), family.members.map { it.nickname to it.role })
    }

    @Test
    fun anExpiredTokenClearsTheSession() = runBlocking {
        StandInBackend.signUp(context, "小周")
        val session = NativeAuthSessionStore.current(context)!!
        // Only the token is replaced, so the next request carries a token the backend rejects.
        NativeAuthSessionStore.persist(context, session.copy(token = "expired-token"))

        assertEquals("登录已过期，请重新登录后使用家庭守护", NativeFamilyCenter.loadFamilies(context).message)
        // The rejected call clears the session.
        assertNull(NativeAuthSessionStore.current(context))
        // Without a session, the next call asks the user to log in instead of reporting expiry.
        assertEquals("请先登录后使用家庭守护", NativeFamilyCenter.loadFamilies(context).message)
    }
}
