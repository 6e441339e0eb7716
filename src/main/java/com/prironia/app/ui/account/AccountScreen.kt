/*
 * Shows the account area: a signed-in card when a stored session exists and the caller does not
 * force the form, otherwise a combined login and register form. Session, phone, password and
 * nickname are seeded once from NativeAuthSessionStore and NativeSavedLoginStore into remembered
 * Compose state. The form fields write back into that state, and the submit button passes the
 * values to submitAuth in a coroutine. Its onDone callback clears the busy flag and shows the
 * result message. On success it also stores the returned session and calls onAuthChanged, while
 * logout clears the stored session and the local state.
 */
package com.prironia.app.ui.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prironia.app.nativeops.NativeAuthRequest
import com.prironia.app.nativeops.NativeAuthSessionStore
import com.prironia.app.nativeops.NativeSavedLoginStore
import kotlinx.coroutines.launch

/**
 * Shared accent colour used for the submit button background, the header badge and the selected
 * mode label.
 */
private val UrgentOrange = Color(0xFFFF6A00)
/**
 * Used only for status lines that contain the success word checked in the status colour rule
 * below.
 */
private val HealthyGreen = Color(0xFF229747)

/**
 * onAuthChanged fires after logout and after a successful submit, so the caller can react to the
 * new auth state. forceLoginForm shows the form even when a session already exists.
 */
@Composable
fun AccountScreen(
    onAuthChanged: () -> Unit,
    forceLoginForm: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key here, so the session is read once while this screen stays in
    // composition. Changes made to the store elsewhere are not picked up, and only the writes in
    // this screen keep it current.
    var session by remember { mutableStateOf(NativeAuthSessionStore.current(context)) }
    // Keyed on context, so the saved login is read again only if the context instance changes.
    val savedLogin = remember(context) { NativeSavedLoginStore.read(context) }
    // Prefers the session's phone and falls back to the saved login phone when the session is null
    // or its phone is blank.
    var phone by remember { mutableStateOf(session?.phone.orEmpty().ifBlank { savedLogin.phone }) }
    // The password comes only from the saved login, never from the session.
    var password by remember { mutableStateOf(savedLogin.password) }
    var nickname by remember { mutableStateOf(session?.nickname.orEmpty().ifBlank { savedLogin.nickname }) }
    var registerMode by remember { mutableStateOf(false) }
    // An empty status means the message line further down is not drawn at all.
    var status by remember { mutableStateOf("") }
    // Guards against a second submit while one is running and also disables the button through
    // canSubmit.
    var submitting by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With forceLoginForm true the form is shown even though session is non-null, and a
        // successful submit then replaces that session.
        if (!forceLoginForm && session != null) {
            // The logout lambda clears the persisted session before nulling the local copy, so a
            // later recomposition cannot show stale data from the store.
            SignedInCard(
                displayName = NativeAuthSessionStore.displayName(context),
                phone = session?.phone.orEmpty(),
                inviteCode = session?.inviteCode.orEmpty(),
                onLogout = {
                    NativeAuthSessionStore.clear(context)
                    session = null
                    status = "已退出登录"
                    onAuthChanged()
                },
            )
        } else {
            // widthIn before fillMaxWidth caps the form at 420dp on wide screens and fills narrower
            // ones.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                LoginBrandHeader(registerMode = registerMode)

                // Switching mode clears any leftover message, but the typed phone, password and
                // nickname are kept.
                AuthModeSelector(
                    registerMode = registerMode,
                    onModeChanged = { value ->
                        registerMode = value
                        status = ""
                    },
                )

                // PhoneField already strips non-digits, so phone holds at most 11 digits once the
                // user edits it; a value seeded from the stores is not filtered.
                PhoneField(value = phone, onValueChange = { phone = it })

                // The nickname field appears only in register mode, but the nickname value is
                // still passed to submitAuth in login mode.
                if (registerMode) {
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { nickname = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("自己的昵称") },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                    )
                }

                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                )

                // For example, a 4-character phone keeps the button disabled. Phone "12345" with
                // password "abcdef" enables it in login mode, and register mode additionally needs
                // a non-blank nickname. trim matters for phone values seeded from the stores,
                // which never went through the digit filter.
                val canSubmit = !submitting &&
                    phone.trim().length >= 5 &&
                    password.length >= 6 &&
                    (!registerMode || nickname.isNotBlank())
                Button(
                    onClick = {
                        if (!submitting) {
                            // The flag is set synchronously before launching, so a repeated tap is
                            // rejected by the check above even before the button recomposes as
                            // disabled.
                            submitting = true
                            status = if (registerMode) "正在注册..." else "正在登录..."
                            // The coroutine belongs to this composition's scope and is cancelled
                            // if the screen leaves composition, in which case onDone may never
                            // run.
                            scope.launch {
                                // The field values are captured at tap time, and later edits do
                                // not affect this request.
                                submitAuth(
                                    context = context,
                                    registerMode = registerMode,
                                    phone = phone,
                                    password = password,
                                    nickname = nickname,
                                    onDone = { result ->
                                        submitting = false
                                        status = result.message
                                        if (result.ok) {
                                            // Runs only when result.ok is true; on failure the
                                            // existing session is left untouched.
                                            session = result.session
                                            onAuthChanged()
                                        }
                                    },
                                )
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = UrgentOrange),
                ) {
                    // submitting is checked first, so the busy label wins over the mode label.
                    Text(
                        text = when {
                            submitting -> "处理中..."
                            registerMode -> "创建账号"
                            else -> "确认登录"
                        },
                        fontWeight = FontWeight.Bold,
                    )
                }

                if (status.isNotBlank()) {
                    Text(
                        text = status,
                        modifier = Modifier.fillMaxWidth(),
                        color = if (status.contains("成功")) {
                            HealthyGreen
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Text(
                    text = "登录即表示同意《用户协议》和《隐私政策》",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF8A8F99),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )

                // Opens the WeChat start URL, built with an empty invite code, through a VIEW
                // intent. This button is never disabled, not even while submitting.
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(NativeAuthRequest.wechatStartUrl(inviteCode = "")),
                            ),
                        )
                        status = "请在微信完成授权"
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text("微信一键登录")
                }
            }
        }
    }
}

/**
 * Draws the brand badge plus a title and subtitle, both of which switch text with registerMode.
 */
@Composable
private fun LoginBrandHeader(registerMode: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(UrgentOrange, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.NotificationsActive,
                contentDescription = null,
                tint = Color.White,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = if (registerMode) "创建提个醒账号" else "欢迎回来",
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color(0xFF17191F),
            )
            Text(
                text = if (registerMode) "三项信息，立即开始" else "重要的事，继续替你记牢",
                fontSize = 12.sp,
                color = Color(0xFF747B87),
            )
        }
    }
}

/**
 * The +86 box is display only and never becomes part of the value passed to onValueChange.
 */
@Composable
private fun PhoneField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(
            modifier = Modifier
                .width(64.dp)
                .height(56.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFFF1F3F5),
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text("+86", fontWeight = FontWeight.SemiBold)
            }
        }
        // Each edit keeps digits only, then the first 11. For example, pasting "12-34 5678 9012
        // 345" yields "12345678901".
        OutlinedTextField(
            value = value,
            onValueChange = { updated -> onValueChange(updated.filter { it.isDigit() }.take(11)) },
            modifier = Modifier.weight(1f),
            label = { Text("手机号") },
            shape = RoundedCornerShape(8.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
    }
}

/**
 * Two equal-width tabs. Each tab reports a fixed value, so tapping the already selected tab still
 * calls onModeChanged, which clears the status.
 */
@Composable
private fun AuthModeSelector(
    registerMode: Boolean,
    onModeChanged: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF1F3F5), RoundedCornerShape(8.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AuthModeItem(
            label = "登录",
            selected = !registerMode,
            modifier = Modifier.weight(1f),
            onClick = { onModeChanged(false) },
        )
        AuthModeItem(
            label = "注册",
            selected = registerMode,
            modifier = Modifier.weight(1f),
            onClick = { onModeChanged(true) },
        )
    }
}

/**
 * A selected item gets a white surface with slight elevation and an accent label; an unselected
 * one is transparent with grey text.
 */
@Composable
private fun AuthModeItem(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier
            .height(40.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(6.dp),
        color = if (selected) Color.White else Color.Transparent,
        shadowElevation = if (selected) 1.dp else 0.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = label,
                color = if (selected) UrgentOrange else Color(0xFF747B87),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Blank phone or invite code rows are omitted, and a blank display name falls back to a generic
 * signed-in label.
 */
@Composable
private fun SignedInCard(
    displayName: String,
    phone: String,
    inviteCode: String,
    onLogout: () -> Unit,
) {
    Card(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Limited to one line with an ellipsis, so a long display name cannot push the rows
            // below it.
            Text(
                text = displayName.ifBlank { "已登录" },
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (phone.isNotBlank()) {
                Text("手机号：$phone", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (inviteCode.isNotBlank()) {
                Text("邀请码：$inviteCode", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The button only forwards onLogout, and all clearing happens in the caller's lambda.
            OutlinedButton(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
            ) {
                Text("退出登录")
            }
        }
    }
}
