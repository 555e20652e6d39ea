/*
 * Drives the Settings screen of MainActivity under Robolectric, starting each test on Home and
 * opening Settings from there. Setup clears preferences, grants the required permissions, marks
 * onboarding as seen and points the update feed at a local ReleaseFeedServer, and teardown undoes
 * all of it. The tests cover DCP and LUT folder imports, whether those imports leave the Home
 * gallery and a project's MCRAW folder alone, the update check from the screen and from AppUpdater
 * directly, and theme and other stored choices. Folder pickers are answered by handing the
 * activity a result for its next started activity.
 */
package com.lanlavel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.permission.PermissionManager
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.stubs.ReleaseFeedServer
import com.lanlavel.timeline.TimelineRepository
import com.lanlavel.ui.theme.DarkAppColorScheme
import com.lanlavel.ui.theme.LightAppColorScheme
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings through MainActivity: the app starts on Home, whose settings button opens them. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The rule is created empty because ActivityScenario launches the activity in setup, and the
     * rule only finds and drives what that activity composes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Each test instance gets its own feed server, which tearDown stops.
     */
    private val feed = ReleaseFeedServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Set in setup; the activity is captured from the scenario so its shadow can answer pickers
     * and its window can be drawn.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun openSettingsFromHome() {
        // Runs before anything reads preferences, so a value stored by an earlier test cannot
        // decide where the app starts.
        freshPreferences()
        // Grants everything PermissionManager asks for, so the app starts without showing a
        // permission request.
        shadowOf(context as Application).grantPermissions(*PermissionManager.requiredPermissions)
        // With onboarding seen, the app opens on Home, which has the Settings button clicked
        // below.
        PreferencesManager.setHasSeenOnboarding(true)
        // Update checks go to this test's server rather than to any stored URL.
        PreferencesManager.setUpdateFeedUrl(feed.feedUrl)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        rule.onNodeWithContentDescription("Settings").performClick()
        // Confirms Settings is showing before any test body runs.
        rule.onNodeWithText("Appearance").assertIsDisplayed()
    }

    @After
    fun tearDown() {
        // The activity is closed first, so nothing on screen can still be writing to preferences
        // when they are cleared below.
        scenario.close()
        feed.stop()
        freshPreferences()
        // The timeline's projects stay in its database, which outlives the test
        runBlocking { TimelineRepository(context).run { getAllProjects().forEach { deleteProject(it.id) } } }
    }

    /** PreferencesManager keeps its first prefs across tests: point it at this test's, emptied. */
    private fun freshPreferences() {
        // The file is emptied with commit, which writes at once, so the PreferencesManager.init
        // below reads no keys from earlier tests.
        context.getSharedPreferences("lanlavel_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        // The private field prefs is reached by reflection and set to null before init, which then
        // binds PreferencesManager to the emptied file.
        PreferencesManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(PreferencesManager, null)
        PreferencesManager.init(context)
    }

    /** Work off the main thread posts back to the paused main looper: idle it until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Deadline of 15 s. With a 20 ms sleep per pass, that allows roughly 750 checks before the
        // assertion fails with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            // waitForIdle runs what background work posted to the main looper; without it, a toast
            // posted from another thread would never appear.
            rule.waitForIdle()
        }
    }

    /**
     * Creates a new temporary folder for each call, so imports in one test never see files from
     * another.
     */
    private fun folderOf(vararg names: String): File {
        val folder = Files.createTempDirectory("settings").toFile()
        // Every file gets the same text, a 2-point 3D LUT with 2×2×2 = 8 rows, whatever its
        // extension. The import tests therefore count files only by their names.
        names.forEach { File(folder, it).writeText("TITLE \"$it\"\nLUT_3D_SIZE 2\n" + "0 0 0\n".repeat(8)) }
        return folder
    }

    /** Answers the folder picker the app opened with [folder], served by the stand-in. */
    private fun answerPicker(folder: File) {
        val shadow = shadowOf(activity)
        // Takes the next activity the app started for a result, which removes it from the shadow's
        // record, so each picker is answered only once.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // Returns RESULT_OK with the tree URI that FolderDocumentsProvider.register gives for the
        // folder, as a system picker would.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FolderDocumentsProvider.register(folder)))
    }

    /** Presses [button], answers the folder picker with [folder] and waits for the toast. */
    private fun pickFolder(button: String, folder: File): String {
        // Cleared first, so a toast from an earlier import cannot end the wait at once.
        ShadowToast.reset()
        rule.onNodeWithText(button).performScrollTo().performClick()
        answerPicker(folder)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun importsDcpAndLutFoldersIntoTheRepositoriesAndSaysWhenAFolderHasNone() {
        // One folder serves both imports. It holds two .cube names that differ in case, a .txt
        // file and a .dcp file whose name has a space.
        val folder = folderOf("warm.cube", "cool.CUBE", "notes.txt", "Pixel 8.dcp")
        // Only the .dcp file counts as a profile. The .cube and .txt files in the same folder are
        // not counted.
        assertEquals("Imported 1 DCP profile(s)", pickFolder("Import DCP folder", folder))
        assertEquals(listOf("Pixel 8.dcp"), DcpLutRepository.dcpFiles.value.map { it.fileName })
        assertTrue(PreferencesManager.dcpRepoEnabled.value)

        // Both "warm.cube" and "cool.CUBE" count, so the extension check ignores case, and the
        // .dcp and .txt files are left out.
        assertEquals("Imported 2 LUT(s)", pickFolder("Import LUT folder", folder))
        // The list comes back ordered by name, "cool.CUBE" before "warm.cube", whatever order the
        // files were written in.
        assertEquals(listOf("cool.CUBE", "warm.cube"), DcpLutRepository.lutFiles.value.map { it.fileName })
        // performScrollTo fails if no node has the text, so these two lines check that both LUT
        // names are listed in Settings.
        rule.onNodeWithText("cool.CUBE").performScrollTo()
        rule.onNodeWithText("warm.cube").performScrollTo()
        assertTrue(PreferencesManager.lutRepoEnabled.value)

        // A folder with no .cube file gives this toast and leaves the two LUTs already imported in
        // place (checked below).
        assertEquals("No .cube files found", pickFolder("Import LUT folder", folderOf("notes.txt")))
        assertEquals(2, DcpLutRepository.lutFiles.value.size)
    }

    @Test
    fun lutAndDcpFoldersImportedLeaveHomeAndTheTimelineOnTheirOwnFolders() {
        // Builds a new folder holding one 8×6 MCRAW clip of a single frame, under the given name.
        fun clipIn(name: String) = folderOf().also { McrawTestFile.write(File(it, name), 8, 6, listOf(McrawTestFile.frame(8, 6, 0))) }
        // A check that returns false instead of failing, so it can be polled by waitFor.
        fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
        // A saved project is needed before the Timeline list can show "Cut" later.
        runBlocking { TimelineRepository(context).createProject("Cut") }
        // The gallery chosen on Home, the timeline's MCRAW folder, then a LUT and a DCP folder in Settings
        rule.onNodeWithContentDescription("Back").performClick()
        // The Home gallery gets the folder holding "home.mcraw".
        rule.onNodeWithText("Choose folder").performClick()
        answerPicker(clipIn("home.mcraw"))
        waitFor { shown("home.mcraw") }
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onNodeWithText("Add MCRAW folder").performScrollTo().performClick()
        // The MCRAW folder is stored without a toast, so no wait follows; the two imports below
        // each wait for their own toast.
        answerPicker(clipIn("take.mcraw"))
        assertEquals("Imported 1 LUT(s)", pickFolder("Import LUT folder", folderOf("warm.cube")))
        assertEquals("Imported 1 DCP profile(s)", pickFolder("Import DCP folder", folderOf("Cam.dcp")))

        rule.onNodeWithContentDescription("Back").performClick()
        // After the LUT and DCP imports, Home still lists the clip from its own gallery folder.
        waitFor { shown("home.mcraw") }
        // A saved project opens with the MCRAW folder in its media panel
        rule.onNodeWithContentDescription("Timeline").performClick()
        waitFor { shown("Cut") }
        rule.onNodeWithText("Cut").performClick()
        // The project's media panel lists the MCRAW folder's clip, not the LUT or DCP folder
        // contents.
        waitFor { shown("take.mcraw") }
    }

    /** Presses "Check for updates" and returns the toast once the check is over. */
    private fun checkForUpdate(): String {
        ShadowToast.reset()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        // Waits for a toast and for a node reading "Check for updates" to exist, so the next press
        // in the same test can find the button.
        waitFor {
            ShadowToast.getTextOfLatestToast() != null &&
                rule.onAllNodesWithText("Check for updates").fetchSemanticsNodes().isNotEmpty()
        }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun updateCheckReportsANewerReleaseTheCurrentOneAndAFeedThatIsDown() {
        // A release tagged v9.9.9 with notes and one APK asset, which must count as newer than the
        // running build.
        feed.publish("v9.9.9", "Faster export", listOf("LanlaVel-9.9.9.apk"))
        assertEquals("Update available: v9.9.9", checkForUpdate())
        // The tag is "v" plus the app's own version name, so the comparison ignores a leading "v"
        // and treats equal versions as up to date.
        feed.publish("v${BuildConfig.VERSION_NAME}")
        assertEquals("You're up to date!", checkForUpdate())
        // With the server stopped, the check fails, and the toast only starts with the fixed text
        // because the rest of the message varies.
        feed.stop()
        assertTrue(checkForUpdate().startsWith("Update check failed"))
    }

    @Test
    fun updaterComparesVersionsAsNumbersPicksTheApkAndReportsAMissingReleaseOrFeed() = runBlocking {
        // Nothing is published yet, so the feed answers 404 and AppUpdater reports that status as
        // an Error.
        assertEquals(UpdateCheckResult.Error("Update check failed: HTTP 404"), AppUpdater.checkForUpdate(context))

        // The asset list starts with a non-APK file, and the result's downloadUrl must still point
        // at the .apk asset.
        feed.publish("1.10.0", "Notes", listOf("checksums.txt", "LanlaVel-1.10.0.apk"))
        val result = AppUpdater.checkForUpdate(context) as UpdateCheckResult.UpdateAvailable
        assertEquals("1.10.0", result.info.version)
        assertTrue(result.info.downloadUrl.endsWith("/LanlaVel-1.10.0.apk"))
        assertEquals("Notes", result.info.releaseNotes)

        // As text, "1.10.0" sorts before "1.9.3", but as numbers 10 > 9. Reporting 1.10.0 as newer
        // and v1.9.3 as up to date therefore requires a part-by-part numeric comparison.
        feed.publish("v1.9.3")
        assertEquals(UpdateCheckResult.UpToDate, AppUpdater.checkForUpdate(context))

        // With no feed URL set, the check reports an Error without any request.
        PreferencesManager.setUpdateFeedUrl(null)
        assertEquals(UpdateCheckResult.Error("No update feed set"), AppUpdater.checkForUpdate(context))
    }

    private fun backgroundPixel(): Int {
        rule.waitForIdle()
        val view = activity.window.decorView
        // Draws the whole window into a bitmap, so the result reflects what is composed at that
        // moment.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples a point 2 px from the left edge at half height, where the tests expect the
        // screen background.
        return bitmap.getPixel(2, view.height / 2)
    }

    @Test
    fun choosingDarkStoresItAndTheThemeChangesAtOnce() {
        // The freshly cleared preferences start the app in the light theme.
        assertEquals(LightAppColorScheme.background.toArgb(), backgroundPixel())
        rule.onNodeWithText("Dark").performClick()
        assertEquals(PreferencesManager.ThemeMode.DARK, PreferencesManager.theme.value)
        // Checks the raw stored value as well, under the key "theme" as the lowercase string
        // "dark".
        assertEquals("dark", context.getSharedPreferences("lanlavel_prefs", Context.MODE_PRIVATE).getString("theme", null))
        // The background changes without recreating the activity.
        assertEquals(DarkAppColorScheme.background.toArgb(), backgroundPixel())
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("No gallery folder yet").assertIsDisplayed()
        // Home, reached by Back, also draws with the dark background.
        assertEquals(DarkAppColorScheme.background.toArgb(), backgroundPixel())
    }

    @Test
    fun otherChoicesAreStored() {
        // Clicking "3" stores three grid columns.
        rule.onNodeWithText("3").performClick()
        assertEquals(3, PreferencesManager.gridColumns.value)
        rule.onNodeWithContentDescription("Blue").performClick()
        assertEquals("#29B6F6", PreferencesManager.accentColor.value)

        val shadow = shadowOf(activity)
        // The percent-encoded tree URI decodes to "primary:DCIM/Clips", which is the text used in
        // the Remove button's content description below.
        val clips = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FClips")
        rule.onNodeWithText("Add MCRAW folder").performScrollTo().performClick()
        // Answered with a bare URI and no provider behind it, since only the stored URI is
        // checked.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(clips))
        rule.waitForIdle()
        assertEquals(clips, PreferencesManager.getDefaultMcrawRepositoryUri())
        rule.onNodeWithContentDescription("Remove primary:DCIM/Clips").performScrollTo().performClick()
        // Removing the only folder leaves an empty repository list, not a list still holding a
        // default.
        assertEquals(emptyList<PreferencesManager.McrawRepositoryEntry>(), PreferencesManager.mcrawRepositories.value)

        val exports = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AExports")
        // Index 0 picks the first "Choose" button on the screen, which is the one that sets the
        // video export path.
        rule.onAllNodesWithText("Choose")[0].performScrollTo().performClick()
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(exports))
        rule.waitForIdle()
        assertEquals(exports, PreferencesManager.getVideoExportPath())

        rule.onNodeWithText("HEVC 10-bit").performScrollTo().performClick()
        rule.onNodeWithText("Maximum").performScrollTo().performClick()
        assertEquals("HEVC_10BIT", PreferencesManager.getVideoExportCodec())
        assertEquals("MAXIMUM", PreferencesManager.getVideoExportQuality())
        // The DCP filter is stored as the enum value, while codec and quality above are stored as
        // strings.
        rule.onNodeWithText("Device").performScrollTo().performClick()
        assertEquals(PreferencesManager.DcpFilterMode.DEVICE, PreferencesManager.getDcpFilter())
    }
}
