/*
 * Builds one kotlinx serializer for lists of StoredServer values, created once and shared.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.builtins.ListSerializer

internal object ListSerializerCompat {
    val storedServer = ListSerializer(StoredServer.serializer())
}
