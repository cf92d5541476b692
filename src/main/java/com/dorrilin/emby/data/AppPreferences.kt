/*
 * Stores the app settings as a JSON string in a DataStore, mirrored under a backup key, with the
 * device id also kept under its own key. Each read goes through recoverSettingsSnapshots, which
 * first settles a stable device id, then decodes the primary snapshot, falls back to the backup,
 * and finally to default settings carrying that id. ensureInitialized writes the recovered result
 * back to all three keys. update applies a transform and writes the same encoded string to both
 * snapshot keys, so if one key later fails to decode, the other can still be recovered.
 */
package com.dorrilin.emby.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorrilin.emby.diag.AppLog
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import androidx.datastore.preferences.preferencesDataStore

class AppPreferences(
    private val appContext: Context,
    private val json: Json,
) {
    private val settingsKey = stringPreferencesKey("settings_json")
    private val settingsBackupKey = stringPreferencesKey("settings_json_backup")
    private val deviceIdKey = stringPreferencesKey("device_id")
    /**
     * Generated once per instance and used as the device id only when no persisted id or decodable
     * snapshot supplies one; ensureInitialized then persists it.
     */
    private val bootstrapDeviceId = UUID.randomUUID().toString()
    /**
     * Emits only when the recovered settings differ from the last emission, so writes that leave
     * the decoded value unchanged don't re-emit.
     */
    val settingsFlow: Flow<AppSettings> = appContext.dataStore.data
        .map { prefs ->
            recoverSettings(prefs).settings
        }.distinctUntilChanged()

    internal fun recoverSettings(prefs: Preferences): RecoveredAppSettings {
        val primaryRaw = prefs[settingsKey]
        val backupRaw = prefs[settingsBackupKey]
        val deviceId = prefs[deviceIdKey]
        val recovered = recoverSettingsSnapshots(
            json = json,
            persistedDeviceId = deviceId,
            primaryRaw = primaryRaw,
            backupRaw = backupRaw,
            bootstrapDeviceId = bootstrapDeviceId,
            onDecodeFailure = { label, error ->
                AppLog.w("Prefs", "failed to decode $label settings snapshot", error)
            },
        )
        // Logs only when the primary had content that failed to decode; a missing primary that
        // falls back to the backup is silent.
        if (recovered.source == SettingsRecoverySource.BACKUP && !primaryRaw.isNullOrBlank()) {
            AppLog.w("Prefs", "primary settings snapshot corrupted, recovered from backup")
        }
        if (recovered.source == SettingsRecoverySource.DEFAULT && (!primaryRaw.isNullOrBlank() || !backupRaw.isNullOrBlank())) {
            AppLog.w("Prefs", "all persisted settings snapshots are invalid, falling back to defaults")
        }
        return recovered
    }

    suspend fun ensureInitialized() {
        appContext.dataStore.edit { prefs ->
            val recovered = recoverSettings(prefs)
            val normalized = recovered.settings
            val encoded = json.encodeToString(AppSettings.serializer(), normalized)
            // Each key is assigned only when its stored value differs from the normalized value,
            // so a store that is already consistent gets no assignments in this edit.
            if (prefs[deviceIdKey] != normalized.deviceId) {
                prefs[deviceIdKey] = normalized.deviceId
            }
            if (prefs[settingsKey] != encoded) {
                prefs[settingsKey] = encoded
            }
            if (prefs[settingsBackupKey] != encoded) {
                prefs[settingsBackupKey] = encoded
            }
            if (recovered.source != SettingsRecoverySource.PRIMARY) {
                AppLog.i("Prefs", "settings store repaired using ${recovered.source.name.lowercase()} snapshot")
            }
        }
    }

    suspend fun get(): AppSettings = settingsFlow.first()

    suspend fun update(transform: (AppSettings) -> AppSettings) {
        appContext.dataStore.edit { prefs ->
            val recovered = recoverSettings(prefs)
            val current = recovered.settings
            // The transform can't clear the device id: a blank or whitespace-only result falls
            // back to the current id.
            val updated = normalizeRecoveredSettings(
                settings = transform(current),
                stableDeviceId = current.deviceId,
            )
            val encoded = json.encodeToString(AppSettings.serializer(), updated)
            prefs[deviceIdKey] = updated.deviceId
            prefs[settingsKey] = encoded
            prefs[settingsBackupKey] = encoded
        }
    }
}

private val Context.dataStore by preferencesDataStore(name = "tvx_emby")

internal fun normalizeRecoveredSettings(
    settings: AppSettings,
    stableDeviceId: String,
): AppSettings {
    // Example: " abc " trims to "abc", which differs from the input, so a copy holding "abc" is
    // returned; "  " becomes stableDeviceId.
    val recovered = settings.deviceId.trim().ifBlank { stableDeviceId }
    return if (recovered == settings.deviceId) settings else settings.copy(deviceId = recovered)
}

internal fun decodeSettingsSnapshot(
    json: Json,
    raw: String?,
    stableDeviceId: String,
    label: String? = null,
    onDecodeFailure: ((String, Throwable) -> Unit)? = null,
): AppSettings? {
    // Null, empty or whitespace-only input returns null without calling onDecodeFailure.
    val payload = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return payload
        .runCatching { json.decodeFromString(AppSettings.serializer(), this) }
        .map { normalizeRecoveredSettings(it, stableDeviceId) }
        .onFailure { error ->
            val normalizedLabel = label?.trim()?.ifBlank { null }
            // Failures are reported only for a non-blank label, so the unlabeled decodes in
            // resolveStableDeviceId stay quiet and only recoverSettingsSnapshots logs.
            if (normalizedLabel != null) {
                onDecodeFailure?.invoke(normalizedLabel, error)
            }
        }
        .getOrNull()
}

// Prefers the persisted id, then the id stored in the primary or backup snapshot, then the bootstrap id.
internal fun resolveStableDeviceId(
    json: Json,
    persistedDeviceId: String?,
    primaryRaw: String?,
    backupRaw: String?,
    bootstrapDeviceId: String,
): String {
    // A blank persisted id is skipped. A primary that decodes with a blank deviceId normalizes to
    // bootstrapDeviceId and stops the chain, so the backup's id is read only when the primary is
    // absent or fails to decode.
    return persistedDeviceId?.trim()?.takeIf { it.isNotBlank() }
        ?: decodeSettingsSnapshot(json, primaryRaw, bootstrapDeviceId)?.deviceId?.trim()?.takeIf { it.isNotBlank() }
        ?: decodeSettingsSnapshot(json, backupRaw, bootstrapDeviceId)?.deviceId?.trim()?.takeIf { it.isNotBlank() }
        ?: bootstrapDeviceId
}

internal fun recoverSettingsSnapshots(
    json: Json,
    persistedDeviceId: String?,
    primaryRaw: String?,
    backupRaw: String?,
    bootstrapDeviceId: String,
    onDecodeFailure: ((String, Throwable) -> Unit)? = null,
): RecoveredAppSettings {
    // The id is resolved before any decode so that both snapshots normalize a blank id to the same
    // value.
    val stableDeviceId = resolveStableDeviceId(
        json = json,
        persistedDeviceId = persistedDeviceId,
        primaryRaw = primaryRaw,
        backupRaw = backupRaw,
        bootstrapDeviceId = bootstrapDeviceId,
    )
    // The primary wins whenever it decodes, even if the backup holds different settings.
    decodeSettingsSnapshot(json, primaryRaw, stableDeviceId, "primary", onDecodeFailure)?.let {
        return RecoveredAppSettings(it, SettingsRecoverySource.PRIMARY)
    }
    decodeSettingsSnapshot(json, backupRaw, stableDeviceId, "backup", onDecodeFailure)?.let {
        return RecoveredAppSettings(it, SettingsRecoverySource.BACKUP)
    }
    return RecoveredAppSettings(
        settings = AppSettings(deviceId = stableDeviceId),
        source = SettingsRecoverySource.DEFAULT,
    )
}
