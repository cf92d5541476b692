package com.dorrilin.emby.data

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
        prefs.ensureInitialized()
        val deviceId = prefs.get().deviceId
        prefs.update { it.copy(maxCacheMb = 512, remoteControlToken = "abc") }

        val saved = prefs.get()
        assertEquals(512, saved.maxCacheMb)
        assertEquals("abc", saved.remoteControlToken)
        assertEquals(deviceId, saved.deviceId)
    }
}
