package com.lanlavel

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.edit.DcpLutRepository
import com.lanlavel.edit.EditStateManager
import com.lanlavel.export.ExportQueueManager
import com.lanlavel.export.ExportStatus
import com.lanlavel.permission.PermissionManager
import com.lanlavel.stubs.FolderDocumentsProvider
import com.lanlavel.stubs.MediaStoreProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The rules the editor's DCP job rests on. */
@RunWith(RobolectricTestRunner::class)
class EditorPiecesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun dcpFileIsFoundByNameInAPickedFolderOnly() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val folder = tmp.newFolder("profiles")
        File(folder, "Camera.dcp").writeBytes(ByteArray(8))
        val tree = FolderDocumentsProvider.register(folder)
        val uri = com.lanlavel.ui.screens.getDcpFileUri(app, tree, "Camera.dcp")!!
        app.contentResolver.openInputStream(uri)!!.use { assertEquals(8, it.readBytes().size) }
        assertEquals(null, com.lanlavel.ui.screens.getDcpFileUri(app, tree, "Other.dcp"))
    }
}
