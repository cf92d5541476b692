package com.dorrilin.emby.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.json.Json

private val Context.dataStore by preferencesDataStore(name = "tvx_emby")

internal fun normalizeRecoveredSettings(
    settings: AppSettings,
    stableDeviceId: String,
): AppSettings {
    // A blank or whitespace-only id becomes the stable id; otherwise the id is kept trimmed.
    val recovered = settings.deviceId.trim().ifBlank { stableDeviceId }
    // Returns the same instance when nothing changed.
    return if (recovered == settings.deviceId) settings else settings.copy(deviceId = recovered)
}

internal fun decodeSettingsSnapshot(
    json: Json,
    raw: String?,
    stableDeviceId: String,
    label: String? = null,
    onDecodeFailure: ((String, Throwable) -> Unit)? = null,
): AppSettings? {
    // Null, empty or whitespace-only input yields null without reporting a failure.
    val payload = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return payload
        .runCatching { json.decodeFromString(AppSettings.serializer(), this) }
        .map { normalizeRecoveredSettings(it, stableDeviceId) }
        .onFailure { error ->
            val normalizedLabel = label?.trim()?.ifBlank { null }
            // Failures are reported only for a non-blank label, so unlabeled calls from
            // resolveStableDeviceId stay silent.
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
    // Resolved first so either snapshot, or the default, carries the same device id.
    val stableDeviceId = resolveStableDeviceId(
        json = json,
        persistedDeviceId = persistedDeviceId,
        primaryRaw = primaryRaw,
        backupRaw = backupRaw,
        bootstrapDeviceId = bootstrapDeviceId,
    )
    // The primary snapshot wins; the backup is decoded only when the primary is missing or
    // undecodable.
    decodeSettingsSnapshot(json, primaryRaw, stableDeviceId, "primary", onDecodeFailure)?.let {
        return RecoveredAppSettings(it, SettingsRecoverySource.PRIMARY)
    }
    decodeSettingsSnapshot(json, backupRaw, stableDeviceId, "backup", onDecodeFailure)?.let {
        return RecoveredAppSettings(it, SettingsRecoverySource.BACKUP)
    }
    // With both snapshots lost, fresh settings still keep the stable device id.
    return RecoveredAppSettings(
        settings = AppSettings(deviceId = stableDeviceId),
        source = SettingsRecoverySource.DEFAULT,
    )
}
