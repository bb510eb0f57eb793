/*
 * Renders the staff sign-in form and passes the entered credentials to StaffRepository.signIn on a
 * coroutine scoped to this composition. The field text, password visibility, in-flight flag and
 * last error are held in remembered state, so they survive recomposition but reset when the screen
 * leaves composition. A notice line shows the shared account-deletion message when one is
 * published, and otherwise a stored deletion receipt read once. A failed sign-in sets one fixed
 * message, while a successful one only clears the busy flag and does nothing else here.
 */
package ca.brinevan.staff

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ca.brinevan.staff.resources.Res
import ca.brinevan.staff.resources.martin_max_logo
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
fun LoginScreen(repo: StaffRepository) {
    // collectAsState subscribes to the shared message flow, so this screen recomposes whenever a
    // new deletion message is emitted.
    val globalNotice = AccountDeletionNotice.message.collectAsState()
    // A blank stored receipt counts as no receipt.
    val receipt = remember {
        // Because this sits inside remember, the read runs only on first composition, so a receipt
        // stored afterwards appears only after the screen re-enters composition.
        readAccountDeletionReceipt("")?.takeIf { it.isNotBlank() }
    }
    // The live message takes priority over the receipt. For example, if the flow holds null and
    // the receipt is "x", "x" shows until the flow emits text, which then replaces it.
    val notice = globalNotice.value ?: receipt

    val identifier = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    // busy is set before the launch and cleared in finally, so the button stays disabled for the
    // whole call whether signIn returns or throws.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Box(
        Modifier.fillMaxSize().background(Palette.canvas).imePadding(),
        contentAlignment = Alignment.Center,
    ) {
        // The scroll modifier comes before the padding and background, so the whole card scrolls
        // as one block when imePadding shrinks the space under an open keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .background(Palette.card, RoundedCornerShape(28.dp))
                .padding(26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Image(
                painter = painterResource(Res.drawable.martin_max_logo),
                contentDescription = "Harbor Lane",
                modifier = Modifier.fillMaxWidth().height(64.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Welcome back",
                style = MaterialTheme.typography.headlineMedium,
                color = Palette.ink,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Sign in to your staff account",
                style = MaterialTheme.typography.bodyMedium,
                color = Palette.secondary
            )

            Spacer(Modifier.height(4.dp))
            OutlinedTextField(
                identifier.value,
                { identifier.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username or email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    autoCorrectEnabled = false,
                ),
            )
            OutlinedTextField(
                password.value,
                { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = {
                    TextButton(onClick = { visible.value = !visible.value }) {
                        Text(if (visible.value) "Hide" else "Show")
                    }
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false,
                ),
            )

            notice?.let { Text(it, color = Palette.secondary) }

            err.value?.let {
                // Messages beginning with "Check" take the accent colour and any other message
                // takes the error colour. The only message set on this screen begins with "Could",
                // so it renders in the error colour.
                val isWarning = it.startsWith("Check")
                val color = if (isWarning) Palette.accent else MaterialTheme.colorScheme.error
                Text(it, color = color, style = MaterialTheme.typography.bodySmall)
            }

            val genericSignInError = "Could not sign in. Check your username or email, password, and internet connection. If this continues, contact your administrator."

            Button(
                onClick = {
                    busy.value = true
                    err.value = null
                    scope.launch {
                        try {
                            repo.signIn(identifier.value, password.value)
                        } catch (e: Exception) {
                            err.value = genericSignInError
                        } finally {
                            busy.value = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !busy.value && identifier.value.isNotBlank() && password.value.isNotBlank(),
            ) { Text(if (busy.value) "Signing in…" else "Sign in", fontWeight = FontWeight.SemiBold) }

            Text(
                "Forgot your password? Contact your administrator.",
                style = MaterialTheme.typography.bodySmall,
                color = Palette.secondary
            )
            Text(
                "Staff access only · Accounts are created by administrators",
                style = MaterialTheme.typography.bodySmall,
                color = Palette.secondary
            )
        }
    }
}
