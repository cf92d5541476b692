package com.dorrilin.emby.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerConfigTransferTest {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    @Test
    fun exportedServersImportBack() {
        val servers = listOf(
            StoredServer(baseUrl = "http://127.0.0.1:8096/emby", name = "客厅", iconKey = "Netflix", bypassSocks5Proxy = true),
            StoredServer(baseUrl = "https://media.local/emby", overrideIp = "127.0.0.1"),
        )
        val imported = ServerConfigTransfer.importServers(json, ServerConfigTransfer.exportServersJson(json, servers))
        assertEquals(servers.map { it.copy(id = "") }, imported.map { it.copy(id = "") })
    }

    @Test
    fun importAcceptsSettingsBackupAndBareListAndDropsDuplicates() {
        val servers = listOf(
            StoredServer(baseUrl = "127.0.0.1:8096/emby/", name = "  "),
            StoredServer(baseUrl = "HTTP://127.0.0.1:8096/emby"),
            StoredServer(baseUrl = "http://127.0.0.1:8096/emby", overrideIp = "127.0.0.2"),
            StoredServer(baseUrl = " "),
        )
        val backup = json.encodeToString(AppSettings.serializer(), AppSettings(servers = servers))
        val list = json.encodeToString(ListSerializerCompat.storedServer, servers)
        for (raw in listOf(backup, list)) {
            val imported = ServerConfigTransfer.importServers(json, raw)
            assertEquals(listOf(null to null, "127.0.0.2" to null), imported.map { it.overrideIp to it.name })
            assertEquals("http://127.0.0.1:8096/emby", imported.first().baseUrl)
        }
        assertEquals(emptyList<StoredServer>(), ServerConfigTransfer.importServers(json, "not json"))
    }
}
