/*
 * Ends editing of a field when it loses focus. For the "host" field it first runs
 * normalizeHostInput and discards the result. It then clears the active field id.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dorrilin.emby.data.ParsedServerAddressInput

internal class FieldFocusLostHandler(
    private val normalizeHostInput: () -> ParsedServerAddressInput,
    private val keyboardController: SoftwareKeyboardController?,
    private val activeInputFieldIdDelegate: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(fieldId: String): Unit {
        if (fieldId == "host") {
            normalizeHostInput()
        }
        activeInputFieldIdDelegate.value = null
        // With a null keyboard controller only the state is cleared.
        keyboardController?.hide()
    }
}
