/*
 * Checks that AppPreferences keeps settings across instances, and how recoverSettings picks a
 * source from a raw preferences snapshot. The order is the primary JSON, then the backup, then
 * defaults, and the separately stored device id fills in wherever a snapshot lacks one.
 * Robolectric supplies the application context that AppPreferences is built on.
 */
package com.dorrilin.emby.data

import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppPreferencesTest {

    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    @Test
    fun settingsAreSavedAndReadBack() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val prefs = AppPreferences(context, json)
        // ensureInitialized runs before the first get. The device id read here must survive the
        // later update.
        prefs.ensureInitialized()
        val deviceId = prefs.get().deviceId
        // update transforms the current settings, so fields not named in copy keep their values.
        prefs.update { it.copy(maxCacheMb = 512, remoteControlToken = "abc") }

        val saved = prefs.get()
        assertEquals(512, saved.maxCacheMb)
        assertEquals("abc", saved.remoteControlToken)
        assertEquals(deviceId, saved.deviceId)

        // A fresh instance, as after a restart, reads the same settings and device id.
        val restarted = AppPreferences(context, json)
        restarted.ensureInitialized()
        assertEquals(saved, restarted.get())
    }

    @Test
    fun corruptPrimaryRecoversFromBackupAndDeviceIdStaysStable() {
        val prefs = AppPreferences(RuntimeEnvironment.getApplication(), json)
        val primary = stringPreferencesKey("settings_json")
        val backup = stringPreferencesKey("settings_json_backup")
        val deviceId = stringPreferencesKey("device_id")
        val backupSettings = AppSettings(deviceId = "dev-1", maxCacheMb = 128)
        val backupRaw = json.encodeToString(AppSettings.serializer(), backupSettings)

        // The primary is not valid JSON, so the backup is decoded and reported as the source.
        val fromBackup = prefs.recoverSettings(mutablePreferencesOf(primary to "{broken", backup to backupRaw))
        assertEquals(SettingsRecoverySource.BACKUP, fromBackup.source)
        assertEquals(backupSettings, fromBackup.settings)

        // Both snapshots lost: defaults, but the persisted device id survives.
        val lost = prefs.recoverSettings(mutablePreferencesOf(primary to "[]", backup to "x", deviceId to " dev-2 "))
        // [] parses as JSON but not as settings, and x does not parse at all. The stored id is
        // trimmed, and every other field keeps its default, as maxCacheMb 256 shows.
        assertEquals(SettingsRecoverySource.DEFAULT, lost.source)
        assertEquals("dev-2", lost.settings.deviceId)
        assertEquals(256, lost.settings.maxCacheMb)

        // A snapshot with a blank id takes the persisted one.
        val blankId = json.encodeToString(AppSettings.serializer(), AppSettings(deviceId = " "))
        // The primary decodes, so it stays the source, and only its blank id is replaced.
        val repaired = prefs.recoverSettings(mutablePreferencesOf(primary to blankId, deviceId to "dev-3"))
        assertEquals(SettingsRecoverySource.PRIMARY, repaired.source)
        assertEquals("dev-3", repaired.settings.deviceId)
    }
}
