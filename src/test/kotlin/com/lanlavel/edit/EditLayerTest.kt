/*
 * Covers the editing layer below the UI: .cube LUT parsing, DCP colour profile parsing and matrix
 * interpolation, EditParameters JSON persistence and saved edit state, the editor's on-disk
 * preview cache, and the LUT repository's folder import. cube() and dcp() build LUTs and DCPs in
 * memory, so each assertion traces back to the exact values written. DcpLutRepository is an object
 * shared across tests, so its test initializes and empties it before importing. The preview cache
 * test runs two sessions on one file to show that frames generated by the first are found on disk
 * by the second.
 */
package com.lanlavel.edit

import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.McrawTestFile
import com.lanlavel.cache.EditorPreviewCache
import com.lanlavel.decoder.NativeDecoder
import com.lanlavel.stubs.FolderDocumentsProvider
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditLayerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** A 2x2x2 cube whose corner (r, g, b) holds (r, g, b) scaled by [scale]. */
    private fun cube(title: String, scale: Float, header: String = "LUT_3D_SIZE 2") = buildString {
        append("# comment\nTITLE \"$title\"\n$header\n")
        // Blue is the outer loop and red the inner one, so red changes fastest: eight rows, the
        // first two being (0, 0, 0) and (scale, 0, 0).
        for (b in 0..1) for (g in 0..1) for (r in 0..1) append("${r * scale} ${g * scale} ${b * scale}\n")
    }

    @Test
    fun cubeLutParsesThreeDimensionalTableAndRejectsWrongSize() {
        val lut = CubeLutParser.parseString(cube("Warm", 1f))!!
        assertEquals(2, lut.size)
        assertEquals("Warm", lut.title)
        // The first two rows flattened into six floats: black, then full red.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f), lut.data.copyOf(6), 0f)
        // Eight rows of three channels give 24 floats.
        assertEquals(24, lut.data.size)
        // Samples are normalized into the declared domain
        val wide = CubeLutParser.parseString(cube("Wide", 2f, "LUT_3D_SIZE 2\nDOMAIN_MAX 2 2 2"))!!
        assertArrayEquals(lut.data, wide.data, 1e-6f)
        // Eight samples where the size line promises 27
        assertNull(CubeLutParser.parseString(cube("Bad", 1f, "LUT_3D_SIZE 3")))
        // Without a LUT_3D_SIZE line the bare rows are not accepted as a table.
        assertNull(CubeLutParser.parseString("0 0 0\n1 1 1\n"))
    }

    /** A little-endian DCP (magic "RC") with two colour matrices, their illuminants and a name. */
    private fun dcp(m1: FloatArray, m2: FloatArray): ByteArray {
        val entries = 5
        // 8 header bytes, a 2-byte entry count, 12 bytes per entry and a 4-byte next-directory
        // offset: 8 + 2 + 60 + 4 = 74, where the matrix data begins.
        val dataStart = 8 + 2 + entries * 12 + 4
        // Two matrices of nine 8-byte rationals take 72 bytes each, and 16 more bytes hold the
        // nine-byte name with room to spare: 74 + 144 + 16 = 234 bytes.
        val buffer = ByteBuffer.allocate(dataStart + 2 * 72 + 16).order(ByteOrder.LITTLE_ENDIAN)
        // Written little-endian, 0x4352 lands as bytes 0x52 0x43, the "RC" magic in place of
        // TIFF's 42; the directory starts at offset 8, right after this header.
        buffer.put("II".toByteArray()).putShort(0x4352).putInt(8).putShort(entries.toShort())
        fun entry(tag: Int, type: Int, count: Int, value: Int) {
            buffer.putShort(tag.toShort()).putShort(type.toShort()).putInt(count).putInt(value)
        }
        // DNG tags: 50721 and 50722 are ColorMatrix1 and ColorMatrix2 as nine SRATIONALs (type
        // 10), 50778 and 50779 are the calibration illuminants as one SHORT (type 3), and 50936 is
        // the profile name as nine ASCII bytes (type 2).
        entry(50721, 10, 9, dataStart)
        entry(50722, 10, 9, dataStart + 72)
        // A single SHORT fits in the 4-byte value field; putInt puts it in the low two bytes,
        // which come first in little-endian order.
        entry(50778, 3, 1, DcpData.ILLUMINANT_STANDARD_A)
        entry(50779, 3, 1, DcpData.ILLUMINANT_D65)
        entry(50936, 2, 9, dataStart + 144)
        // A zero next-directory offset ends the chain after this one directory.
        buffer.putInt(0)
        // Each coefficient is stored as v * 10000 over 10000, for example 0.7 as 7000 / 10000, so
        // parsing recovers it within the 1e-4 tolerance.
        for (v in m1 + m2) buffer.putInt((v * 10000).toInt()).putInt(10000)
        // Nine bytes including the terminating NUL, matching the count of 9 in the name entry.
        buffer.put("Test Cam\u0000".toByteArray())
        return buffer.array()
    }

    @Test
    fun dcpParsesMatricesAndIlluminantsAndInterpolatesBetweenThem() {
        val m1 = floatArrayOf(1f, 0.1f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        val m2 = floatArrayOf(0.5f, 0f, 0f, 0f, 0.7f, 0.2f, 0f, 0f, 0.9f)
        val data = DcpParser.parseDcpFile(ByteArrayInputStream(dcp(m1, m2)), "Test Cam.dcp")!!
        assertEquals("Test Cam", data.name)
        assertEquals("Test Cam", data.profileName)
        assertEquals(DcpData.ILLUMINANT_STANDARD_A, data.illuminant1)
        assertEquals(DcpData.ILLUMINANT_D65, data.illuminant2)
        // Standard illuminant A and D65 map to 2856 K and 6500 K.
        assertEquals(2856f, data.temperature1)
        assertEquals(6500f, data.temperature2)
        assertArrayEquals(m1, data.colorMatrix1, 1e-4f)
        assertArrayEquals(m2, data.colorMatrix2, 1e-4f)
        assertTrue(data.hasDualIlluminant())

        // At each calibration temperature its own matrix; halfway in 1/T, the mean of the two
        val at1 = data.interpolateMatrixToProPhoto(2856f)!!
        val at2 = data.interpolateMatrixToProPhoto(6500f)!!
        // With an override, the temperature argument of 0 does not select the matrix; each
        // override gives the same result as its own calibration temperature.
        assertArrayEquals(data.interpolateMatrixToProPhoto(0f, DcpIlluminantOverride.ILLUMINANT_1), at1, 1e-5f)
        assertArrayEquals(data.interpolateMatrixToProPhoto(0f, DcpIlluminantOverride.ILLUMINANT_2), at2, 1e-5f)
        // The harmonic mean of 2856 and 6500, about 3968 K, lies halfway between them in 1/T, so
        // the interpolation weight is one half.
        val halfway = 2f / (1f / 2856f + 1f / 6500f)
        val mean = FloatArray(9) { (at1[it] + at2[it]) / 2 }
        assertArrayEquals(mean, data.interpolateMatrixToProPhoto(halfway)!!, 1e-4f)
        // Beyond a calibration point the matrix stays that point's
        assertArrayEquals(at1, data.interpolateMatrixToProPhoto(2000f)!!, 1e-5f)

        // Reads a fresh stream of the same bytes; only the illuminants and the dual flag are
        // checked here.
        val meta = DcpParser.parseMetadataOnly(ByteArrayInputStream(dcp(m1, m2)), "Test Cam.dcp")!!
        assertEquals(DcpData.ILLUMINANT_STANDARD_A, meta.illuminant1)
        assertTrue(meta.hasDualIlluminant)
    }

    @Test
    fun editParametersSurviveJsonRoundTripWithCurvesAndPreset() {
        // Fields not overridden here, such as vignetteAmount, keep the CINEMATIC preset's values,
        // so the round trip covers preset values as well as curves and enums.
        val params = EditPresets.CINEMATIC.copy(
            curveMaster = CurvePoints(listOf(CurvePoint(0f, 0.1f), CurvePoint(0.5f, 0.6f), CurvePoint(1f, 0.9f))),
            curveRed = CurvePoints(listOf(CurvePoint(0f, 0f), CurvePoint(1f, 0.8f))),
            toneMapMethod = ToneMapMethod.FILMIC,
            transferFunction = TransferFunction.HLG,
            blackWhiteLevelPreset = BlackWhiteLevelPreset.STATIC,
            customBlackLevel = 70,
            lutName = "warm.cube"
        )
        val restored = EditParameters.fromJson(params.toJson())
        assertEquals(params, restored)
        // The copy does not set 0.3, so this value can only come from CINEMATIC, carried through
        // the JSON.
        assertEquals(0.3f, restored.vignetteAmount)
        // 0.5 is the middle control point of the master curve, so sampling there returns its
        // stored 0.6.
        assertEquals(0.6f, restored.curveMaster.sample(0.5f), 1e-6f)
        // With the STATIC preset the custom level 70 wins over the 64 passed in. No custom white
        // level is set, so the white level stays at the 1023 passed in.
        assertEquals(70, restored.getEffectiveBlackLevel(64))
        assertEquals(1023, restored.getEffectiveWhiteLevel(1023))
        // Text that is not JSON yields the defaults rather than an exception.
        assertEquals(EditParameters.DEFAULT, EditParameters.fromJson("not json"))
        // A save without the tone-map strength reads its default; temporal denoise alone leaves the fast export
        assertEquals(0f, EditParameters.fromJson("{}").toneMapStrength)
        assertFalse(EditParameters.DEFAULT.copy(temporalDenoise = 0.5f).isFastExportCompatible())

        // The edit state saved for a file comes back with its parameters
        EditStateManager.saveState(context, EditStateManager.SavedState("content://clip", "clip.mcraw", params))
        // loadState takes only the context, so it returns the last state saved; stateMatchesSource
        // compares that state's source URI with the one given.
        assertEquals(params, EditStateManager.loadState(context)!!.editParameters)
        assertTrue(EditStateManager.stateMatchesSource(context, "content://clip"))
    }

    @Test
    fun previewCacheFoundOnDiskReportsTheSizeItsFramesWereDecodedAt() {
        // Two frames of an even 32x16 size.
        val file = McrawTestFile.write(tmp.newFile("cached.mcraw"), 32, 16, List(2) { McrawTestFile.frame(32, 16, it) })
        val decoder = NativeDecoder()
        // Uses cacheOpenFd rather than openFd. The descriptor closes right after it returns, while
        // generation below still reads frames through this decoder.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { assertTrue(decoder.cacheOpenFd(it.fd)) }
        // Odd sizes decode one smaller; the second session finds the first one's frames on disk
        repeat(2) {
            val cache = EditorPreviewCache(context)
            // Asks for 33x17 for two frames; each odd side decodes one smaller, giving 32x16.
            cache.initialize(file.path, file.length(), 2, 33, 17)
            val job = cache.startGeneration(decoder, CoroutineScope(Dispatchers.IO))!!
            // Generation runs on Dispatchers.IO. The main looper is drained on each pass so any
            // work the job posts there can run and the job can finish.
            while (job.isActive) shadowOf(Looper.getMainLooper()).idle()
            // In the second pass the frames come from the first pass's files, so the reported size
            // must be the one they were decoded at.
            assertEquals(32 to 16, cache.getCachedDimensions())
        }
        decoder.close()
    }

    @Test
    fun lutRepositoryImportsFolderListsAndParses() {
        val folder = tmp.newFolder("luts")
        folder.resolve("b.cube").writeText(cube("B", 0.5f))
        folder.resolve("a.cube").writeText(cube("A", 1f))
        folder.resolve("notes.txt").writeText("not a LUT")
        DcpLutRepository.initialize(context)
        // The repository outlives a single test, so it is emptied first, and the count and listing
        // start from nothing.
        DcpLutRepository.clearLutRepo()

        // The folder holds three files, and notes.txt is not counted, leaving the two .cube files;
        // the folder is reached through FolderDocumentsProvider.
        assertEquals(2, DcpLutRepository.importLutFolder(context, FolderDocumentsProvider.register(folder)))
        // Listed by file name, even though b.cube was written first.
        assertEquals(listOf("a.cube", "b.cube"), DcpLutRepository.lutFiles.value.map { it.fileName })
        val b = DcpLutRepository.parseLut(context, "b.cube")!!
        assertEquals("B", b.title)
        // Index 3 is the red value of the second row, (1, 0, 0) scaled by 0.5.
        assertEquals(0.5f, b.data[3])
        // A name containing ".." gives null.
        assertNull(DcpLutRepository.parseLut(context, "../notes.txt"))
    }
}
