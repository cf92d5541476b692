/*
 * Unit-tests the pure rules behind the home screen, with no UI or network. These rules are the
 * text form of focus restore targets, the per-library round-robin for hero entries, slide wrapping
 * and idle-based auto-rotation, which rows can take focus, and the merge of resumable and played
 * items.
 */
package com.dorrilin.emby.ui

import com.dorrilin.emby.data.CachedHeroItems
import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.UserItemDataDto
import com.dorrilin.emby.ui.screens.HomeFocusRestoreTarget
import com.dorrilin.emby.ui.screens.RowState
import com.dorrilin.emby.ui.screens.buildHomeHeroEntries
import com.dorrilin.emby.ui.screens.canAutoRotateHomeHero
import com.dorrilin.emby.ui.screens.decodeHomeFocusRestoreTarget
import com.dorrilin.emby.ui.screens.encodeHomeFocusRestoreTarget
import com.dorrilin.emby.ui.screens.firstViewIndexWithFocusableRow
import com.dorrilin.emby.ui.screens.mergeRecentPlaybackItems
import com.dorrilin.emby.ui.screens.nextViewIndexWithFocusableRow
import com.dorrilin.emby.ui.screens.prevViewIndexWithFocusableRow
import com.dorrilin.emby.ui.screens.resolveNextHomeHeroSlideIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules home rests on: focus restore targets, hero entries and slides, rows and resume. */
class HomeScreenRulesTest {

    /**
     * Each flag sets an image tag, so the hero rules can be tested for backdrop, poster-only and
     * imageless items.
     */
    private fun item(id: String, backdrop: Boolean = false, primary: Boolean = false) = BaseItemDto(
        id = id,
        name = id,
        backdropImageTags = if (backdrop) listOf("b") else null,
        primaryImageTag = if (primary) "p" else null,
    )

    @Test
    fun focusRestoreTargetsSurviveTheirEncoding() {
        listOf(
            HomeFocusRestoreTarget.HeroPlay,
            HomeFocusRestoreTarget.HeroDetails,
            HomeFocusRestoreTarget.ResumeRow,
            HomeFocusRestoreTarget.LibraryRow("v1"),
            HomeFocusRestoreTarget.ContentRow("v2"),
        ).forEach { assertEquals(it, decodeHomeFocusRestoreTarget(encodeHomeFocusRestoreTarget(it))) }
        // A null target encodes to an empty string, which decodes back to null.
        assertEquals("", encodeHomeFocusRestoreTarget(null))
        // Blank, unknown and id-less values mean no target; ids are trimmed.
        listOf(null, "", "  ", "hero:other", "library:", "row:  ").forEach { assertNull(decodeHomeFocusRestoreTarget(it)) }
        // Whitespace around the whole value and around the id is trimmed.
        assertEquals(HomeFocusRestoreTarget.ContentRow("v3"), decodeHomeFocusRestoreTarget(" row: v3 "))
    }

    @Test
    fun heroEntriesTakeOneUsableItemPerLibraryInTurn() {
        val a = BaseItemDto(id = "A")
        val b = BaseItemDto(id = "B")
        val c = BaseItemDto(id = "C")
        val cache = mapOf(
            // Items with a backdrop come before those with only a poster; items with neither are
            // not shown, and an item seen in an earlier library is not repeated.
            "A" to CachedHeroItems(items = listOf(item("a1", primary = true), item("a2", backdrop = true), item("none"))),
            "B" to CachedHeroItems(items = listOf(item("b1", backdrop = true), item("a2", backdrop = true))),
        )

        val entries = buildHomeHeroEntries(listOf(a, b, c), cache, maxEntries = 6)

        // Round one takes A's backdrop item a2, then B's b1, because a2 was already used. Round
        // two takes A's poster-only a1. "none" is never taken, and C has no cache entry.
        assertEquals(listOf("A:a2", "B:b1", "A:a1"), entries.map { "${it.view.id}:${it.item?.id}" })
        // maxEntries caps the result even when more items are left.
        assertEquals(2, buildHomeHeroEntries(listOf(a, b), cache, maxEntries = 2).size)
        // A library with no cache entry gives no entries.
        assertTrue(buildHomeHeroEntries(listOf(c), cache, maxEntries = 6).isEmpty())
    }

    @Test
    fun heroSlidesWrapAndRotateOnlyWhenTheUserIsAway() {
        // Indices wrap both ways: 0 − 1 in 3 gives 2, and 2 + 1 gives 0. With no items there is no
        // index.
        assertEquals(2, resolveNextHomeHeroSlideIndex(currentIndex = 0, itemCount = 3, delta = -1))
        assertEquals(0, resolveNextHomeHeroSlideIndex(currentIndex = 2, itemCount = 3, delta = 1))
        assertNull(resolveNextHomeHeroSlideIndex(currentIndex = 0, itemCount = 0, delta = 1))

        fun canRotate(heroFocused: Boolean = false, lastInteraction: Long = 0L) = canAutoRotateHomeHero(
            autoRotateEnabled = true,
            heroChromeHasFocus = heroFocused,
            libraryRowHasFocus = false,
            resumeRowHasFocus = false,
            resumeFirstItemHasFocus = false,
            contentRowsHaveFocus = false,
            lastUserInteractionAtMs = lastInteraction,
            nowMs = 100_000L,
        )
        assertTrue(canRotate())
        assertFalse(canRotate(heroFocused = true))
        // With 5,000 ms since the last interaction rotation is refused, and with 8,000 ms it is
        // allowed, so the idle limit lies in between.
        assertFalse(canRotate(lastInteraction = 95_000L))
        assertTrue(canRotate(lastInteraction = 92_000L))
    }

    @Test
    fun rowsTakeFocusWhileLoadingOrWithItemsButNotWhenLoadedEmpty() {
        val views = listOf(BaseItemDto(id = "v1"), BaseItemDto(id = "v2"), BaseItemDto(id = "v3"), BaseItemDto(id = "v4"))
        val rows = mapOf(
            "v1" to RowState(),
            "v2" to RowState(loading = true),
            "v3" to RowState(items = listOf(item("m"))),
        )

        // v1 is loaded with no items, so it cannot take focus; v2, still loading, is the first row
        // that can.
        assertEquals(1, firstViewIndexWithFocusableRow(views, rows))
        assertEquals(2, nextViewIndexWithFocusableRow(views, rows, 1))
        // A row not loaded yet shows its placeholders.
        assertEquals(3, nextViewIndexWithFocusableRow(views, rows, 2))
        // Only v1 lies before v2, and it is loaded empty, so there is no previous row.
        assertNull(prevViewIndexWithFocusableRow(views, rows, 1))
    }

    @Test
    fun continueWatchingKeepsTheLatestEpisodeOfASeries() {
        fun episode(id: String, played: String?) = BaseItemDto(
            id = id, type = "Episode", seriesId = "s1", userData = UserItemDataDto(lastPlayedDate = played),
        )
        // e1 and e2 share series s1. The movie has no series and stays as it is.
        val resumable = ItemsResult(listOf(episode("e1", "2026-12-01T10:00:00Z"), BaseItemDto(id = "m1", type = "Movie")))
        val played = ItemsResult(listOf(episode("e2", "2026-12-02T10:00:00+08:00"), BaseItemDto(id = "f", type = "Folder")))

        val merged = mergeRecentPlaybackItems(resumable, played)

        // e2 replaces e1 because its last-played time is the later one. The folder is dropped, and
        // the episode comes before the movie.
        assertEquals(listOf("e2", "m1"), merged.items.map { it.id })
        // The total counts the merged items, not the sum of both inputs.
        assertEquals(2, merged.totalRecordCount)
    }
}
