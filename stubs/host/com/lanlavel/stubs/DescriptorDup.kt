package com.lanlavel.stubs

import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Stand-in for a device's `ParcelFileDescriptor.dup()`, which gives an independent descriptor on
 * the same open file: closing one leaves the other open. Robolectric's ParcelFileDescriptor shadow
 * doesn't for a descriptor that came through a ContentResolver (a wrapper over the provider's
 * descriptor, with no file of its own): its dup is another wrapper over the same descriptor. This
 * is that shadow with a dup that opens the descriptor's file anew through /proc/self/fd, with the
 * descriptor's access mode (the permissions of its /proc/self/fd link). Registered by the tests and
 * the start (robolectric.properties), never by the app.
 */
@Implements(ParcelFileDescriptor::class)
class DescriptorDup : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    override fun dup(): ParcelFileDescriptor {
        val link = File("/proc/self/fd/${descriptor.fd}")
        val access = Files.getPosixFilePermissions(link.toPath(), LinkOption.NOFOLLOW_LINKS)
        val mode = when {
            PosixFilePermission.OWNER_WRITE !in access -> ParcelFileDescriptor.MODE_READ_ONLY
            PosixFilePermission.OWNER_READ !in access -> ParcelFileDescriptor.MODE_WRITE_ONLY
            else -> ParcelFileDescriptor.MODE_READ_WRITE
        }
        return ParcelFileDescriptor.open(link, mode)
    }
}
