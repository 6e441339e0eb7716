/*
 * Renders an editable account profile: a header card, required and optional fields, a save button,
 * a collapsible password-change panel and a status line. The form is one remembered
 * NativeAccountProfile value, seeded from the stored session and then replaced by the profile that
 * NativeAccountProfileCenter loads. Each field edit swaps in a copy with one property changed.
 * Save and password change both run on the composition's coroutine scope and share one saving
 * flag, so they exclude each other. Their result messages feed the shared status text at the
 * bottom.
 */
package com.prironia.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.LockReset
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prironia.app.nativeops.NativeAccountProfile
import com.prironia.app.nativeops.NativeAccountProfileCenter
import com.prironia.app.nativeops.NativeAuthSessionStore
import kotlinx.coroutines.launch

/**
 * Accent for the avatar circle, icons, save button and the password toggle label.
 */
private val ProfileOrange = Color(0xFFFF6A00)
/**
 * Status text turns this color only when the message matches a success phrase.
 */
private val ProfileGreen = Color(0xFF2F9E5B)

@Composable
fun AccountProfileScreen(onProfileChanged: () -> Unit) {
    val context = LocalContext.current
    // Jobs launched here are cancelled when the screen leaves composition, including an in-flight
    // save or password request.
    val mainScope = rememberCoroutineScope()
    // Looked up once for this composition. A null session skips the load and keeps the save button
    // disabled.
    val session = remember { NativeAuthSessionStore.current(context) }
    // Starts the form with the session's phone and nickname, or empty strings without a session,
    // so fields are filled before the load returns.
    val profile = remember { mutableStateOf(NativeAccountProfile(phone = session?.phone.orEmpty(), nickname = session?.nickname.orEmpty())) }
    // Holds the last result message; an empty value hides the status line.
    val status = remember { mutableStateOf("") }
    // One busy flag for both save and password change, so the two requests cannot overlap.
    val saving = remember { mutableStateOf(false) }
    val passwordExpanded = remember { mutableStateOf(false) }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }

    // Runs on first composition. Because session is remembered without keys, its token stays fixed
    // for this composition.
    LaunchedEffect(session?.token) {
        if (session == null) return@LaunchedEffect
        val result = NativeAccountProfileCenter.load(context)
        // A result without a profile leaves the current form values untouched.
        result.profile?.let { profile.value = it }
        // A successful load clears any old message; a failed one shows its message.
        status.value = if (result.ok) "" else result.message
    }

    Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp)) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).background(ProfileOrange, CircleShape), contentAlignment = Alignment.Center) {
                    // Uses the nickname's first character. An empty or whitespace-first nickname
                    // makes take(1) blank, so the fallback character shows instead.
                    Text(profile.value.nickname.take(1).ifBlank { "我" }, color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                }
                Column(Modifier.weight(1f)) {
                    Text(profile.value.nickname.ifBlank { "完善个人信息" }, fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Text("手机号和昵称必填，其余资料按需填写", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                Icon(Icons.Rounded.Badge, contentDescription = null, tint = ProfileOrange)
            }
        }

        ProfileCard("基本信息") {
            // Each keystroke replaces the whole profile value, which recomposes every part that
            // reads profile.value, including the header.
            OutlinedTextField(value = profile.value.phone, onValueChange = { profile.value = profile.value.copy(phone = it) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("手机号") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            OutlinedTextField(value = profile.value.nickname, onValueChange = { profile.value = profile.value.copy(nickname = it) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("昵称") })
        }

        ProfileCard("更多资料（选填）") {
            OutlinedTextField(value = profile.value.wechat, onValueChange = { profile.value = profile.value.copy(wechat = it) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("微信号") })
            OutlinedTextField(value = profile.value.email, onValueChange = { profile.value = profile.value.copy(email = it) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("邮箱") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping a chip stores its label as the gender. The chip whose label equals the
                // stored gender is highlighted; a stored value outside these three highlights
                // none.
                listOf("男", "女", "不透露").forEach { g ->
                    Surface(
                        modifier = Modifier.weight(1f).clickable { profile.value = profile.value.copy(gender = g) },
                        shape = RoundedCornerShape(8.dp),
                        color = if (profile.value.gender == g) Color(0xFFFFE6D5) else Color(0xFFF4F5F7)
                    ) {
                        Text(g, modifier = Modifier.padding(vertical = 10.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                    }
                }
            }
            // A null age shows as empty. Input that does not parse as Int sets age to null and
            // clears the field: typing "3" keeps 3, but "3x" gives null and the field shows "".
            OutlinedTextField(value = profile.value.age?.toString().orEmpty(), onValueChange = { profile.value = profile.value.copy(age = it.toIntOrNull()) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("年龄") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        }

        // The early return catches a second tap that lands before recomposition applies enabled =
        // false.
        Button(
            onClick = {
                if (saving.value) return@Button
                saving.value = true
                mainScope.launch {
                    // Sends a snapshot of the form at launch time. Edits typed during the request
                    // are overwritten if the result carries a profile.
                    val result = NativeAccountProfileCenter.update(context, profile.value)
                    // The returned profile replaces the local form, so the screen shows what the
                    // update produced.
                    result.profile?.let { profile.value = it }
                    saving.value = false
                    status.value = result.message
                    // The callback fires only on success, after the message has been set.
                    if (result.ok) onProfileChanged()
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !saving.value && session != null,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ProfileOrange)
        ) {
            Icon(Icons.Rounded.Save, contentDescription = null)
            Spacer(Modifier.size(6.dp))
            Text(if (saving.value) "保存中..." else "保存个人信息", fontWeight = FontWeight.Bold)
        }

        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(9.dp)) {
                // The whole header row toggles the panel open and closed.
                Row(
                    Modifier.fillMaxWidth().clickable { passwordExpanded.value = !passwordExpanded.value },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Rounded.LockReset, contentDescription = null, tint = ProfileOrange)
                    Spacer(Modifier.size(9.dp))
                    Column(Modifier.weight(1f)) {
                        Text("重置密码", fontWeight = FontWeight.Bold)
                        Text("验证当前密码后设置新密码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    Text(if (passwordExpanded.value) "收起" else "修改", color = ProfileOrange, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // The password fields are composed only while expanded. Their text lives in state
                // above, so collapsing the panel without success keeps what was typed.
                if (passwordExpanded.value) {
                    OutlinedTextField(value = oldPassword.value, onValueChange = { oldPassword.value = it }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("当前密码") }, visualTransformation = PasswordVisualTransformation())
                    OutlinedTextField(value = newPassword.value, onValueChange = { newPassword.value = it }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), singleLine = true, label = { Text("新密码") }, visualTransformation = PasswordVisualTransformation())
                    Button(
                        onClick = {
                            if (saving.value) return@Button
                            saving.value = true
                            mainScope.launch {
                                // Sends both passwords exactly as typed; any rejection comes back
                                // through result.message.
                                val result = NativeAccountProfileCenter.changePassword(context, oldPassword.value, newPassword.value)
                                saving.value = false
                                status.value = result.message
                                // Success clears both fields and collapses the panel. Failure
                                // keeps them so the user can retry.
                                if (result.ok) {
                                    oldPassword.value = ""
                                    newPassword.value = ""
                                    passwordExpanded.value = false
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving.value,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF343A40))
                    ) {
                        Text("修改密码", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Only non-blank messages are shown, so a successful load, which stores "", hides the
        // line.
        if (status.value.isNotBlank()) {
            // Green only when the message contains one of the two success phrases. Any other
            // message, including a success worded differently, uses the muted variant color.
            Text(status.value, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), color = if (status.value.contains("已更新") || status.value.contains("已保存")) ProfileGreen else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * White rounded card with a bold title above the caller's content, spaced 9dp apart, matching the
 * layout of the password card.
 */
@Composable
private fun ProfileCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(9.dp)) {
            Text(title, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            content()
        }
    }
}
