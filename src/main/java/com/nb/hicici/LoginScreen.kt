/*
 * Renders the sign-in and registration screen and sends the entered credentials to Session.
 * LoginScreen keeps all form state in remembered variables. On every recomposition it derives a
 * normalized account and a canSubmit flag from that state, then passes values and callbacks down
 * to private, stateless pieces such as SoftField, ModeSwitch, SubmitButton and Agreement.
 * Submitting launches signIn or signUp in a coroutine tied to the composition, shows a spinner
 * until the call ends, and turns any exception into the error text. Tapping an agreement link sets
 * legalPage, which composes a full-screen TermsScreen or PrivacyScreen plus a back handler until
 * that page reports closing.
 */
package com.nb.hicici

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nb.hicici.net.Session
import com.nb.hicici.ui.theme.MmBackground
import com.nb.hicici.ui.theme.MmError
import com.nb.hicici.ui.theme.MmOnPrimaryContainer
import com.nb.hicici.ui.theme.MmOnSurface
import com.nb.hicici.ui.theme.MmOnSurfaceVariant
import com.nb.hicici.ui.theme.MmOutline
import com.nb.hicici.ui.theme.MmPrimary
import com.nb.hicici.ui.theme.MmPrimaryContainer
import com.nb.hicici.ui.theme.MmPrimaryDeep
import com.nb.hicici.ui.theme.MmSecondaryContainer
import com.nb.hicici.ui.theme.MmSurfaceContainerLow
import com.nb.hicici.ui.theme.MmTertiaryContainer
import kotlinx.coroutines.launch

/**
 * 登录 / 注册屏。
 */
@Composable
fun LoginScreen(session: Session) {
    // Every field below is remembered composition state, so it survives recomposition but starts
    // fresh if the screen leaves the composition.
    var isRegister by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var nickname by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    // Non-null while a legal document covers the form; null shows the form alone.
    var legalPage by remember { mutableStateOf<LegalPage?>(null) }
    // Empty means no error line is drawn. It is cleared on a mode switch and at the start of each
    // submit, and set only when a request throws.
    var errorMessage by remember { mutableStateOf("") }
    // True from the tap until the request coroutine finishes. It swaps the button label for a
    // spinner and, through canSubmit, blocks a second submit meanwhile.
    var loading by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val normalizedAccount = account.trim().let { if (it.contains("@")) it.lowercase() else it }
    val accountOk = isValidLoginAccount(normalizedAccount)
    // Recomputed on every recomposition. For example, a valid account with the box ticked but
    // password "12345" (five characters, counted untrimmed) still leaves the button disabled.
    val canSubmit = !loading && agreed && accountOk && password.length >= 6

    // The orbs are drawn first, so the scrolling column paints over them.
    Box(
        Modifier
            .fillMaxSize()
            .background(MmBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // 环境光斑
        AmbientOrbs()

        // The outer column scrolls, so the card stays reachable when its content is taller than
        // the available height.
        Column(
            Modifier
                .fillMaxSize()
                .keyboardDismissable()
                .verticalScroll(rememberScrollState())
                .padding(20.dp, 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .marshmallowCard(RoundedCornerShape(44.dp))
                    .padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Logo()
                Spacer(Modifier.height(28.dp))

                // 登录 / 注册切换
                ModeSwitch(isRegister) {
                    // Switching mode keeps the typed account, password and nickname and only
                    // clears any earlier error; tapping the already selected tab clears it too.
                    isRegister = it
                    errorMessage = ""
                }
                Spacer(Modifier.height(22.dp))

                // 表单
                SoftField(
                    label = "手机号 / 邮箱",
                    placeholder = "输入账号",
                    icon = Icons.Filled.Person,
                    value = account,
                    onValueChange = {
                        account = it
                    },
                    keyboardType = KeyboardType.Email,
                )

                // The format hint appears only once something is typed, so an empty field shows no
                // error. Because the check uses the normalized value, leading or trailing spaces
                // alone never trigger it.
                if (account.isNotEmpty() && !accountOk) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "请输入正确的手机号或邮箱",
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        color = MmError,
                        fontSize = 12.sp,
                    )
                }

                // The nickname field is composed only in register mode, and only signUp receives
                // its value.
                if (isRegister) {
                    Spacer(Modifier.height(18.dp))
                    SoftField(
                        label = "昵称",
                        placeholder = "怎么称呼你",
                        icon = Icons.Filled.Star,
                        value = nickname,
                        onValueChange = { nickname = it },
                    )
                }
                Spacer(Modifier.height(18.dp))
                SoftField(
                    label = "密码",
                    placeholder = "输入密码（至少 6 位）",
                    icon = Icons.Filled.Lock,
                    value = password,
                    onValueChange = {
                        password = it
                    },
                    isPassword = true,
                    passwordVisible = passwordVisible,
                    onToggleVisible = { passwordVisible = !passwordVisible },
                )

                if (!isRegister) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "忘记密码？",
                        Modifier.fillMaxWidth(),
                        color = MmPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.End,
                    )
                }

                if (errorMessage.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        errorMessage,
                        Modifier.fillMaxWidth(),
                        color = MmError,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                Spacer(Modifier.height(22.dp))

                // 提交
                SubmitButton(
                    text = if (isRegister) "注册" else "登录",
                    enabled = canSubmit,
                    loading = loading,
                    onClick = {
                        errorMessage = ""
                        loading = true
                        scope.launch {
                            // The request runs in the composition's coroutine scope. On success,
                            // nothing in this composable changes apart from loading being reset.
                            try {
                                if (isRegister) session.signUp(normalizedAccount, password, nickname)
                                else session.signIn(normalizedAccount, password)
                            } catch (e: Exception) {
                                // Shows the exception's message as-is; an exception without a
                                // message falls back to the current mode's generic failure text.
                                errorMessage =
                                    e.message ?: if (isRegister) "注册失败" else "登录失败"
                            } finally {
                                // Runs after success and failure alike, so the button becomes
                                // clickable again after every attempt, provided the other
                                // canSubmit conditions still hold.
                                loading = false
                            }
                        }
                    },
                )

                Spacer(Modifier.height(26.dp))
                DividerRow()
                Spacer(Modifier.height(26.dp))
                ThirdParty()
                Spacer(Modifier.height(32.dp))
                // The checkbox toggles agreed, which gates canSubmit. The two links only open the
                // matching legal page and never tick the box.
                Agreement(agreed, { agreed = !agreed },
                    onTerms = { legalPage = LegalPage.Terms },
                    onPrivacy = { legalPage = LegalPage.Privacy })
            }
        }
    }
    // Emitted after the form with its own opaque background fill. Both the page's close callback
    // and the system back button, via BackHandler composed only while a page is set, reset
    // legalPage to null.
    legalPage?.let { page ->
        BackHandler { legalPage = null }
        Box(
            Modifier
                .fillMaxSize()
                .background(MmBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            when (page) {
                LegalPage.Terms -> TermsScreen { legalPage = null }
                LegalPage.Privacy -> PrivacyScreen { legalPage = null }
            }
        }
    }
}

/**
 * Accepts either a phone-style number or an email address, and expects already normalized input.
 * The phone pattern needs 1, then a digit from 3 to 9, then nine more digits: "13800138000" passes
 * and "12800138000" fails. Both patterns are compiled again on every call, which happens on each
 * recomposition of LoginScreen.
 */
internal fun isValidLoginAccount(value: String): Boolean {
    val phoneRegex = Regex("^1[3-9]\\d{9}$")
    val emailRegex = Regex(
        "^[A-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Z0-9](?:[A-Z0-9-]{0,61}[A-Z0-9])?(?:\\.[A-Z0-9](?:[A-Z0-9-]{0,61}[A-Z0-9])?)+\$",
        RegexOption.IGNORE_CASE,
    )
    return phoneRegex.matches(value) || emailRegex.matches(value)
}

/**
 * Emits the circular badge, the title and the tagline as separate children, so it relies on the
 * caller's Column to stack and center them.
 */
@Composable
private fun Logo() {
    Box(
        Modifier
            .size(96.dp)
            .marshmallowCard(CircleShape)
            .background(MmPrimaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A white-to-transparent vertical gradient over the filled circle lightens its top half.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = 0.4f), Color.Transparent)
                    ),
                    CircleShape,
                )
        )
        Icon(
            Icons.Filled.Face,
            null,
            Modifier.size(44.dp),
            tint = MmOnPrimaryContainer,
        )
    }
    Spacer(Modifier.height(14.dp))
    Text("嗨嘻嘻", color = MmPrimary, fontSize = 44.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(6.dp))
    Text("欢迎来到你的小宇宙", color = MmOnSurfaceVariant, fontSize = 15.sp)
}

/**
 * Two equal-weight tabs mapped to false for login and true for register. Each tap reports its own
 * value even when that tab is already selected, and the highlight follows the isRegister passed
 * in, since there is no local state.
 */
@Composable
private fun ModeSwitch(isRegister: Boolean, onModeChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(MmSurfaceContainerLow)
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        listOf(false to "登录", true to "注册").forEach { (value, label) ->
            val selected = isRegister == value
            Text(
                label,
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) MmPrimaryContainer else Color.Transparent)
                    .clickable { onModeChange(value) }
                    .padding(vertical = 10.dp),
                color = if (selected) Color.White else MmOnSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A stateless single-line field: the caller owns the value and must store what onValueChange
 * delivers, or typed characters never appear.
 */
@Composable
private fun SoftField(
    label: String,
    placeholder: String,
    icon: ImageVector,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisible: (() -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            label,
            Modifier.padding(start = 16.dp, bottom = 8.dp),
            color = MmOnSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = {
                Text(placeholder, color = MmOutline.copy(alpha = 0.5f), fontSize = 15.sp)
            },
            leadingIcon = {
                Icon(icon, null, Modifier.size(18.dp), tint = MmOnSurfaceVariant)
            },
            trailingIcon = onToggleVisible?.let {
                {
                    Text(
                        if (passwordVisible) "隐藏" else "显示",
                        Modifier
                            .clickable { it() }
                            .padding(end = 14.dp),
                        color = MmPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            visualTransformation = if (isPassword && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
            singleLine = true,
            shape = RoundedCornerShape(50),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MmOnSurface,
                unfocusedTextColor = MmOnSurface,
                focusedContainerColor = MmSurfaceContainerLow,
                unfocusedContainerColor = MmSurfaceContainerLow,
                focusedBorderColor = MmPrimaryContainer,
                unfocusedBorderColor = MmOutline.copy(alpha = 0.12f),
            ),
        )
    }
}

/**
 * When disabled, the clickable modifier is left out entirely, so taps are ignored and the label
 * dims to half opacity. While loading, a spinner replaces the label; because canSubmit includes
 * !loading, the button is disabled then as well.
 */
@Composable
private fun SubmitButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(Brush.verticalGradient(listOf(MmPrimary, MmPrimaryDeep)))
            .then(
                if (enabled) Modifier.clickable { onClick() } else Modifier
            )
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(
                Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text,
                color = Color.White.copy(alpha = if (enabled) 1f else 0.5f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The two 1dp lines both have weight 1, so they split the width left over by the label equally and
 * keep the label centered.
 */
@Composable
private fun DividerRow() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(MmOutline.copy(alpha = 0.2f))
        )
        Text(
            "其他登录方式",
            Modifier.padding(horizontal = 12.dp),
            color = MmOnSurfaceVariant,
            fontSize = 12.sp,
        )
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(MmOutline.copy(alpha = 0.2f))
        )
    }
}

/**
 * Draws one 56dp circle per color in the list, each with a face icon tinted at 0.45 alpha, and a
 * caption beneath. None of these elements handles clicks.
 */
@Composable
private fun ThirdParty() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(Color(0xFF07C160), Color.Black).forEach { c ->
                Box(
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(MmSurfaceContainerLow),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Face,
                        null,
                        Modifier.size(24.dp),
                        tint = c.copy(alpha = 0.45f),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text("暂未开放", color = MmOnSurfaceVariant, fontSize = 11.sp)
    }
}

/**
 * The 24dp box acts as the checkbox, filled and showing a check mark only while agreed is true;
 * the caller owns that state and flips it through onToggle.
 */
@Composable
private fun Agreement(
    agreed: Boolean,
    onToggle: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (agreed) MmPrimary else MmSurfaceContainerLow)
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            if (agreed) {
                Icon(
                    Icons.Filled.Check,
                    null,
                    Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        val linkStyles = TextLinkStyles(style = SpanStyle(color = MmPrimary))
        Text(
            text = buildAnnotatedString {
                append("我已阅读并同意")
                // Each clickable link annotation calls only its own callback, so tapping a
                // document title opens it without toggling agreement. The tags just label the two
                // spans.
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "terms",
                        styles = linkStyles,
                        linkInteractionListener = { onTerms() },
                    )
                ) {
                    append("《用户服务协议》")
                }
                append("和")
                withLink(
                    LinkAnnotation.Clickable(
                        tag = "privacy",
                        styles = linkStyles,
                        linkInteractionListener = { onPrivacy() },
                    )
                ) {
                    append("《隐私协议》")
                }
            },
            color = MmOnSurfaceVariant,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * A single blur on the parent softens all three orbs, which are pinned to the top-left, top-right
 * and bottom-left corners of the full-screen box.
 */
@Composable
private fun AmbientOrbs() {
    Box(Modifier.fillMaxSize().blur(60.dp), contentAlignment = Alignment.TopStart) {
        Orb(MmPrimaryContainer, Modifier.align(Alignment.TopStart))
        Orb(MmSecondaryContainer, Modifier.align(Alignment.TopEnd))
        Orb(MmTertiaryContainer, Modifier.align(Alignment.BottomStart))
    }
}

/**
 * Draws a fixed 280dp circle filled with the given color, its alpha set to 0.3.
 */
@Composable
private fun Orb(color: Color, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(280.dp)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.3f)))
}
