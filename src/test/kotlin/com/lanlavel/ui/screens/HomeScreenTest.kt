package com.lanlavel.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.MainActivity
import com.lanlavel.McrawTestFile
import com.lanlavel.PreferencesManager
import com.lanlavel.PreferencesManager.SortBy
import com.lanlavel.PreferencesManager.SortOrder
import com.lanlavel.PreferencesManager.ViewMode
import com.lanlavel.ThumbnailCache
import com.lanlavel.data.GalleryVideo
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.returningUserWithGallery
import com.lanlavel.stubs.FolderDocumentsProvider
import java.io.File
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Home through MainActivity, on a folder holding a 4-frame clip, a 6-frame burst and a DNG that
 * the native stand-in extracted from the clip.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    // Effects resume on the test's main thread, as on a device, not on the thread that finished
    // their IO (the rule's default dispatcher is unconfined, and layout then runs off the main thread)
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var folder: File
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val names = listOf("home-burst.mcraw", "home-clip.mcraw", "home-photo.dng")

    private fun frames(count: Int) = List(count) { McrawTestFile.frame(8, 6, it) }

    @Before
    fun startOnHome() {
        folder = tmp.newFolder("Clips")
        val clip = McrawTestFile.write(File(folder, "home-clip.mcraw"), 8, 6, frames(4), fps = 2.0)
        McrawTestFile.write(File(folder, "home-burst.mcraw"), 8, 6, frames(6), flags = 1)
        val decoder = NativeDecoder()
        ParcelFileDescriptor.open(clip, ParcelFileDescriptor.MODE_READ_ONLY).use { pfd ->
            assertTrue(decoder.openFd(pfd.fd))
            val mode = ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY
            ParcelFileDescriptor.open(File(folder, "home-photo.dng"), mode).use { assertTrue(decoder.extractFrameToDng(0, it.fd)) }
        }
        decoder.close()

        returningUserWithGallery(folder)
        PreferencesManager.setSortBy(SortBy.NAME)
        PreferencesManager.setSortOrder(SortOrder.ASCENDING)
        PreferencesManager.setViewMode(ViewMode.GRID)
        PreferencesManager.setGridColumns(3)
        PreferencesManager.favoriteVideos.value.forEach { PreferencesManager.removeFavorite(it) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) {
            names.all { rule.onAllNodesWithContentDescription("Thumbnail of $it").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @After
    fun leaveHome() {
        scenario.close()
        PreferencesManager.setHasSeenOnboarding(false)
        PreferencesManager.clearGalleryFolder()
    }

    /** What PreferencesManager wrote (its preferences are the first ones the run opened). */
    private fun stored(key: String): Any? {
        val field = PreferencesManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }
        return (field.get(PreferencesManager) as SharedPreferences).all[key]
    }

    /** The shown file names, row by row. */
    private fun shownOrder() = names
        .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .map { it to rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot }
        .sortedWith(compareBy({ it.second.y }, { it.second.x }))
        .map { it.first }

    private fun longPress(name: String, action: String) {
        rule.onNodeWithText(name).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
        rule.waitForIdle()
    }

    @Test
    fun browseShowsDurationsFiltersAndStoresSortAndView() {
        val dngSize = File(folder, "home-photo.dng").length()
        rule.onNodeWithText("8x6 · 00:02 · 532 B").assertExists()
        rule.onNodeWithText("8x6 · 6 frames · 724 B").assertExists()
        rule.onNodeWithText("8x6 · $dngSize B").assertExists()
        // Three stored grid columns: one row, by name
        assertEquals(names, shownOrder())
        assertEquals(1, names.map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }.distinct().size)

        rule.onNodeWithText("Burst").performClick()
        rule.waitForIdle()
        assertEquals(listOf("home-burst.mcraw"), shownOrder())
        rule.onNodeWithText("All").performClick()

        val bySize = names.sortedBy { File(folder, it).length() }
        rule.onNodeWithContentDescription("Sort").performClick()
        rule.onNodeWithText("Size").performClick()
        rule.waitForIdle()
        assertEquals("size", stored("sort_by"))
        assertEquals(bySize, shownOrder())
        rule.onNodeWithContentDescription("Sort").performClick()
        rule.onNodeWithText("Ascending").performClick()
        rule.waitForIdle()
        assertEquals("desc", stored("sort_order"))
        assertEquals(bySize.reversed(), shownOrder())

        rule.onNodeWithContentDescription("View").performClick()
        rule.onNodeWithText("List").performClick()
        rule.waitForIdle()
        assertEquals("list", stored("view_mode"))
        assertEquals(3, names.map { rule.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }.distinct().size)
    }

    @Test
    fun actionsFavouriteShowInfoAndDeleteOnceConfirmed() {
        val clipUri = FolderDocumentsProvider.documentUri(PreferencesManager.getGalleryFolder().first!!, "home-clip.mcraw")
        longPress("home-clip.mcraw", "Add to favourites")
        assertTrue(PreferencesManager.isFavorite(clipUri.toString()))
        assertEquals(clipUri.toString(), JSONArray(stored("favorite_videos") as String).getString(0))
        rule.onNodeWithContentDescription("Favourite").assertExists()

        longPress("home-clip.mcraw", "Info")
        rule.onNodeWithText("Frames: 4").assertExists()
        rule.onNodeWithText("Duration: 00:02").assertExists()
        rule.onNodeWithText("Close").performClick()

        longPress("home-burst.mcraw", "Delete")
        rule.onNodeWithText("Cancel").performClick()
        rule.waitForIdle()
        assertTrue(File(folder, "home-burst.mcraw").exists())
        longPress("home-burst.mcraw", "Delete")
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("home-burst.mcraw").fetchSemanticsNodes().isEmpty() }
        assertFalse(File(folder, "home-burst.mcraw").exists())
        assertEquals(listOf("home-clip.mcraw", "home-photo.dng"), shownOrder())
    }
}

/** The type filter and the sort orders that home's list rests on. */
@RunWith(RobolectricTestRunner::class)
class HomeEntryRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun sameNamedClipsInTwoFoldersKeepTheirOwnSizes() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        ThumbnailCache.init(app)
        val clips = listOf(8 to 6, 16 to 8).mapIndexed { i, (w, h) ->
            Uri.fromFile(McrawTestFile.write(File(tmp.newFolder("folder$i"), "same.mcraw"), w, h, listOf(McrawTestFile.frame(w, h, 0))))
        }
        runBlocking { clips.forEach { ThumbnailCache.getThumbnail(app, it) } }
        assertEquals(listOf(8, 16), clips.map { ThumbnailCache.getMetadata(it)!!.width })
    }

    @Test
    fun typeFilterAndSortRules() {
        fun entry(name: String, modified: Long, durationMs: Long, burst: Boolean = false, timelapse: Boolean = false) =
            HomeEntry(
                GalleryFile(Uri.parse("content://x/$name"), name),
                GalleryVideo(Uri.parse("content://x/$name"), name, 0, modified, durationMs = durationMs, isTimelapse = timelapse),
                burst
            )
        val entries = listOf(
            entry("a.mcraw", 3, 500), entry("b.mcraw", 1, 200, burst = true),
            entry("c.mcraw", 2, 900, timelapse = true), entry("d.dng", 4, 0)
        )
        fun names(list: List<HomeEntry>) = list.map { it.file.name }
        // A video is a clip that is neither a burst nor a timelapse; a DNG is none of the three
        assertEquals(listOf("a.mcraw"), names(entries.shownAs(VideoTypeFilter.VIDEO, SortBy.NAME, SortOrder.ASCENDING)))
        assertEquals(listOf("c.mcraw"), names(entries.shownAs(VideoTypeFilter.TIMELAPSE, SortBy.NAME, SortOrder.ASCENDING)))
        assertEquals(listOf("d.dng", "a.mcraw", "c.mcraw", "b.mcraw"), names(entries.shownAs(VideoTypeFilter.ALL, SortBy.DATE, SortOrder.DESCENDING)))
        assertEquals(listOf("d.dng", "b.mcraw", "a.mcraw", "c.mcraw"), names(entries.shownAs(VideoTypeFilter.ALL, SortBy.DURATION, SortOrder.ASCENDING)))
    }
}
