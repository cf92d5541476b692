/*
 * Exercises ServerConfigTransfer: exporting a server list to JSON and importing it back, tolerant
 * import of two JSON shapes, and the helpers that build a base URL from form fields, normalise an
 * override IP and seed a LAN draft from a stored server. Round-trip comparisons blank the id on
 * both sides, so ids play no part in the result.
 */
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
        // The same four servers are encoded both as a full AppSettings backup and as a bare list,
        // and import must give an identical result for each.
        val backup = json.encodeToString(AppSettings.serializer(), AppSettings(servers = servers))
        val list = json.encodeToString(ListSerializerCompat.storedServer, servers)
        for (raw in listOf(backup, list)) {
            val imported = ServerConfigTransfer.importServers(json, raw)
            assertEquals(listOf(null to null, "127.0.0.2" to null), imported.map { it.overrideIp to it.name })
            assertEquals("http://127.0.0.1:8096/emby", imported.first().baseUrl)
        }
        // Text that is not JSON yields an empty list instead of an exception.
        assertEquals(emptyList<StoredServer>(), ServerConfigTransfer.importServers(json, "not json"))
    }

    @Test
    fun formFieldsBuildUrlsAndServersSeedDrafts() {
        // The scheme is lower-cased, the host trimmed and the path given a leading slash without
        // its trailing one. Port 0 makes the builder return null.
        assertEquals("https://127.0.0.1:8920/emby", ServerConfigTransfer.buildBaseUrlOrNull("HTTPS", " 127.0.0.1 ", "8920", "emby/").toString())
        assertEquals(null, ServerConfigTransfer.buildBaseUrlOrNull("http", "127.0.0.1", "0", "/emby"))
        // Override IPs come back in canonical form: zero-padded IPv4 is compacted and bracketed
        // IPv6 expanded. An octet of 256 or a hostname gives null.
        assertEquals(
            listOf("127.0.0.1", "0:0:0:0:0:0:0:1", null, null),
            listOf("127.000.0.001", "[::1]", "256.0.0.1", "media.local").map(ServerConfigTransfer::normalizeOverrideIpOrNull),
        )
        // An https URL without a port seeds port 443 in the draft, the path and bypass flag carry
        // over, and the catalog URL argument is trimmed.
        val server = StoredServer(baseUrl = "https://127.0.0.1/jf", name = "书房", iconKey = "https://x/y.png", bypassSocks5Proxy = true)
        assertEquals(
            LanServerDraft(displayName = "书房", scheme = "https", host = "127.0.0.1", port = 443, path = "/jf", iconCatalogUrl = "http://127.0.0.1/c.json", bypassProxy = true),
            ServerConfigTransfer.parseDraftFromServer(server, " http://127.0.0.1/c.json "),
        )
    }
}
