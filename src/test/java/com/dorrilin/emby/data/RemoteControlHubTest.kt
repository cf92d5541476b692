/*
 * Checks that RemoteControlHub trims command arguments before emitting them, and derives progress
 * from position and duration in its state.
 */
package com.dorrilin.emby.data

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteControlHubTest {

    @Test
    fun commandsReachCollectorsAndStateTracksPlayback() = runBlocking {
        val hub = RemoteControlHub()
        // Started undispatched, so the collector is already waiting on commands before tryEmit
        // runs.
        val next = async(start = CoroutineStart.UNDISPATCHED) { hub.commands.first() }
        hub.tryEmit(RemoteCommandType.SEEK_TO_MS, "web", arg = " 30000 ", arg2 = "  ")
        val command = next.await()
        // The arg 30000 is trimmed, and a blank arg2 becomes null.
        assertEquals(listOf(RemoteCommandType.SEEK_TO_MS, "web", "30000", null), listOf(command.type, command.source, command.arg, command.arg2))

        hub.updateNavigation("home", "首页")
        hub.updatePlayback(true, "电影", true, false, false, positionMs = 30_000, durationMs = 120_000, errorMessage = null)
        // 30,000 of 120,000 ms is 25 percent.
        assertEquals(25, hub.state.value.progressPercent)
        // Zero duration gives progress 0 although a position is set, and the error message is
        // trimmed.
        hub.updatePlayback(true, "电影", true, false, false, positionMs = 200_000, durationMs = 0, errorMessage = " x ")
        assertEquals(listOf(0, 0L, "x"), hub.state.value.let { listOf(it.progressPercent, it.durationMs, it.errorMessage) })
        hub.clearPlaybackState()
        val expected = RemoteConsoleState(route = "home", routeLabel = "首页", lastCommand = "SEEK_TO_MS")
        // clearPlaybackState keeps the navigation and the last command. lastUpdated is copied
        // because it is a timestamp.
        assertEquals(expected, hub.state.value.copy(lastUpdated = expected.lastUpdated))
    }
}
