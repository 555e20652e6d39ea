package com.lanlavel

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.permission.PermissionManager
import com.lanlavel.stubs.FolderDocumentsProvider
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Sets the app up, before MainActivity starts, as a returning user who chose [folder] as the
 * gallery during onboarding (served by the documents-provider stand-in) and granted media access,
 * so that the app opens on Home. Returns the folder's tree URI.
 */
fun returningUserWithGallery(folder: File): Uri {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val uri = FolderDocumentsProvider.register(folder)
    PreferencesManager.init(app)
    PreferencesManager.saveGalleryFolder(uri, folder.name)
    PreferencesManager.addMcrawRepository(uri, folder.name)
    PreferencesManager.setDefaultMcrawRepository(uri)
    PreferencesManager.setHasSeenOnboarding(true)
    shadowOf(app).grantPermissions(*PermissionManager.requiredPermissions)
    return uri
}
