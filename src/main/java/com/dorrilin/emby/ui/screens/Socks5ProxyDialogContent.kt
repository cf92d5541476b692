/*
 * Renders a form for editing a SOCKS5 proxy's host, port, username and password. Every field reads
 * and writes a MutableState held by the caller, so the caller keeps the entered text and can see
 * it. The apply button parses and range-checks the port, sets or clears a message in the shared
 * error state, and passes trimmed values to onSave only when the port is valid. Cancel and
 * disable-and-clear only invoke their callbacks, so any reset of the fields is up to the caller.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.dorrilin.emby.ui.components.FocusCard

/**
 * The class keeps no state of its own, and all editable values live in the passed MutableState
 * objects. The caller must keep those objects alive across recompositions, for example with
 * remember, or typed input is lost.
 */
internal class Socks5ProxyDialogContent(
    private val enabled: Boolean,
    private val editHost: MutableState<String>,
    private val editPort: MutableState<String>,
    private val editUser: MutableState<String>,
    private val editPass: MutableState<String>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSave: (String, Int, String, String) -> Unit,
    private val onDisableAndClear: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "SOCKS5 代理参数",
                style = MaterialTheme.typography.headlineSmall,
            )
            // enabled only picks this status text. It does not disable the fields or any of the
            // buttons.
            Text(
                text = if (enabled) "当前全局代理已启用" else "当前全局代理未启用",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Host is never validated here, so a blank host reaches onSave as an empty string
            // after trimming.
            OutlinedTextField(
                value = editHost.value,
                onValueChange = { editHost.value = it },
                label = { Text("Host") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The Number keyboard is only a hint, so pasted or typed non-digit text still lands in
            // editPort and is caught later by toIntOrNull.
            OutlinedTextField(
                value = editPort.value,
                onValueChange = { editPort.value = it },
                label = { Text("Port") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = editUser.value,
                onValueChange = { editUser.value = it },
                label = { Text("Username（可选）") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            // The masking only changes how the text is displayed. editPass still holds the raw
            // text, and onSave receives it trimmed.
            OutlinedTextField(
                value = editPass.value,
                onValueChange = { editPass.value = it },
                label = { Text("Password（可选）") },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Reading error.value during composition subscribes this content to it, so the apply
            // handler setting or clearing it redraws the message.
            val errorText = error.value
            if (errorText != null) {
                Text(
                    text = errorText,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each card uses weight(1f), so the three buttons split the row width equally.
                FocusCard(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(999.dp),
                    contentPadding = 12.dp,
                    focusedBorderWidth = 0.dp,
                ) {
                    Text(text = "取消")
                }
                // For example, " 1080 " trims to 1080, passes the check and is saved. "0", "70000"
                // or "abc" fail the 1..65535 check, which sets the error message instead.
                FocusCard(
                    onClick = {
                        val port = editPort.value.trim().toIntOrNull()
                        if (port == null || port !in 1..65535) {
                            error.value = "Port 非法（1-65535）"
                            // Returning from the lambda label skips both clearing the error and
                            // calling onSave, so invalid input never reaches the caller.
                            return@FocusCard
                        }
                        error.value = null
                        onSave(
                            editHost.value.trim(),
                            port,
                            editUser.value.trim(),
                            editPass.value.trim(),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(999.dp),
                    contentPadding = 12.dp,
                    containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.24f),
                    focusedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.36f),
                    focusedBorderWidth = 0.dp,
                ) {
                    Text(text = "应用")
                }
                // onDisableAndClear receives none of the field values. The fields keep their text
                // unless the caller resets the states.
                FocusCard(
                    onClick = onDisableAndClear,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(999.dp),
                    contentPadding = 12.dp,
                    containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.38f),
                    focusedContainerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.56f),
                    focusedBorderWidth = 0.dp,
                ) {
                    Text(text = "关闭并清空")
                }
            }
        }
    }
}
