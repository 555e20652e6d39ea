/*
 * Walks a first launch through MainActivity: the onboarding pages, the folder picker, the
 * don't-show-again switch and the media permission request, ending on Home. Robolectric launches
 * neither the picker nor a permission dialog, so the test reads each recorded request from the
 * activity shadow and delivers the result itself.
 */
package com.lanlavel

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingPicksFolderAndDontShowAgainLeadsThroughPermissionToHome() {
        rule.onNodeWithText("Welcome to LanlaVel").assertIsDisplayed()
        assertFalse(PreferencesManager.hasSeenOnboarding())
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Grade every frame").assertIsDisplayed()
        rule.onNodeWithText("Next").performClick()
        rule.onNodeWithText("Next").performClick()

        // The folder page: the picked folder becomes the gallery folder and the default repository
        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("Choose folder").performClick()
        // The picker intent is only recorded; receiveResult then feeds a tree URI back as if the
        // user had chosen that folder.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FClips")
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(folder))
        rule.waitForIdle()
        assertEquals(folder, PreferencesManager.getGalleryFolder().first)
        assertEquals(folder, PreferencesManager.getDefaultMcrawRepositoryUri())

        // onNode needs a single match, so the don't-show-again switch must be the page's only
        // toggleable node.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Get started").performClick()
        rule.waitForIdle()
        assertTrue(PreferencesManager.hasSeenOnboarding())

        // The permission screen asks for media access; once granted, home opens on that folder
        rule.onNodeWithText("Grant access").performClick()
        val request = activity.lastRequestedPermission
        // Permissions are granted on the shadow first so later permission checks pass; the
        // callback is then invoked by hand with every result set to granted.
        shadowOf(rule.activity.application).grantPermissions(*request.requestedPermissions)
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        rule.waitForIdle()
        // The empty-folder message names the folder by the display name stored as the pair's
        // second value.
        rule.onNodeWithText("No .mcraw or .dng files in ${PreferencesManager.getGalleryFolder().second}")
            .assertIsDisplayed()
    }
}
