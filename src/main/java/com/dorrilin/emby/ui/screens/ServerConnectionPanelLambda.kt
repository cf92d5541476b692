/*
 * Renders the server connection form as a composable invoked like a function, with every value and
 * change callback supplied through the constructor and nothing stored here. Data flows one way:
 * the screen passes current values in, and the nested section objects (server fields, credentials,
 * actions) read them and report edits back through the on* callbacks. Each section object is built
 * and invoked immediately inside its Surface's content lambda. Shared inputs such as
 * activeInputFieldId, operationInFlight and compact go to several sections, so they all see the
 * same editing and busy state. Sizes arrive as plain Float values and become dp only where used.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorrilin.emby.ui.UiState

// Content of the server connection panel: a title row, then the server fields on the left
// and the credentials and actions stacked on the right.
internal class ServerConnectionPanelLambda(
    private val panelPad: Float,
    private val layoutGap: Float,
    private val compact: Boolean,
    private val sectionShape: RoundedCornerShape,
    private val sectionPad: Float,
    private val rowGap: Float,
    private val host: String,
    private val onHost: (String) -> kotlin.Unit,
    private val activeInputFieldId: String,
    private val onRequestInputEdit: (String) -> kotlin.Unit,
    private val onFinishInputEdit: (String) -> kotlin.Unit,
    private val firstFocus: FocusRequester,
    private val operationInFlight: Boolean,
    private val fieldMinHeight: Float,
    private val path: String,
    private val onPath: (String) -> kotlin.Unit,
    private val displayName: String,
    private val onDisplayName: (String) -> kotlin.Unit,
    private val scheme: String,
    private val onScheme: (String) -> kotlin.Unit,
    private val chipPad: Float,
    private val port: String,
    private val onPort: (String) -> kotlin.Unit,
    private val username: String,
    private val onUsername: (String) -> kotlin.Unit,
    private val password: String,
    private val onPassword: (String) -> kotlin.Unit,
    private val onTest: () -> kotlin.Unit,
    private val actionPad: Float,
    private val onSave: () -> kotlin.Unit,
    private val mergedMessage: String,
    private val testState: UiState<String>,
    private val saveLabel: String
) {
    /**
     * Because this is an operator, callers write ServerConnectionPanelLambda(...)() to emit the
     * panel, and that call has to happen inside a composition.
     */
    @Composable
    operator fun invoke() {
        // The outer column applies panelPad around everything and uses layoutGap to separate the
        // header row from the body row.
        Column(
            modifier = Modifier.fillMaxSize().padding(panelPad.dp),
            verticalArrangement = Arrangement.spacedBy(layoutGap.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween places the title at the start and the hint at the end of the same line.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The compact flag picks titleMedium instead of titleLarge here, and the same flag
                // is also passed to the fields and actions sections.
                Text(
                    text = "服务器信息",
                    style = if (compact) {
                        MaterialTheme.typography.titleMedium
                    } else {
                        MaterialTheme.typography.titleLarge
                    }
                )
                // The hint is drawn at 72% opacity of onSurface and limited to one line, so a
                // narrow width ends it with an ellipsis instead of wrapping it.
                Text(
                    text = "OK 编辑，返回结束输入",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The body fills the remaining space, and the weights 1.5 and 0.8 split the width left
            // after one layoutGap. For example, with 1000dp available and a 16dp gap, 984dp
            // remains, giving about 642dp to the fields and about 342dp to the right column.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(layoutGap.dp)
            ) {
                // Only the fields section receives firstFocus, so that requester can target only a
                // field in this section.
                Surface(
                    modifier = Modifier.weight(1.5f),
                    shape = sectionShape,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f),
                    tonalElevation = 0.dp,
                    content = {
                        ServerConnectionFieldsContent(sectionPad, rowGap, host, onHost, activeInputFieldId, onRequestInputEdit, onFinishInputEdit, firstFocus, operationInFlight, fieldMinHeight, path, onPath, compact, displayName, onDisplayName, scheme, onScheme, chipPad, port, onPort)()
                    }
                )
                // The right column stacks credentials above actions using the same layoutGap
                // spacing as the outer layout.
                Column(
                    modifier = Modifier.weight(0.8f),
                    verticalArrangement = Arrangement.spacedBy(layoutGap.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The credentials section gets the same activeInputFieldId and request and
                    // finish edit callbacks as the fields section, so both share one editing
                    // state.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = sectionShape,
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f),
                        tonalElevation = 0.dp,
                        content = {
                            ServerConnectionCredentialsContent(sectionPad, rowGap, username, onUsername, activeInputFieldId, onRequestInputEdit, onFinishInputEdit, operationInFlight, fieldMinHeight, password, onPassword)()
                        }
                    )
                    // The actions section receives the test and save callbacks along with
                    // testState, mergedMessage and saveLabel, so it can reflect the current test
                    // result and save wording.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = sectionShape,
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.45f),
                        tonalElevation = 0.dp,
                        content = {
                            ServerConnectionActionsContent(
                                sectionPad,
                                rowGap,
                                onTest,
                                operationInFlight,
                                actionPad,
                                onSave,
                                mergedMessage,
                                testState,
                                compact,
                                saveLabel
                            )()
                        }
                    )
                }
            }
        }
    }
}
