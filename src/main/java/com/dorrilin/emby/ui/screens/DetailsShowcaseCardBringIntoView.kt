/*
 * Wraps a BringIntoViewRequester as a suspend block that launch can take, swallowing any exception
 * the bring-into-view request throws.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
internal class DetailsShowcaseCardBringIntoView(
    private val requester: BringIntoViewRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { requester.bringIntoView() }
    }
}
