/*
 * Reads a DCP profile completely into memory and decodes its TIFF-style header and first image
 * file directory using absolute offsets into that byte array. Two paths share the same header
 * checks. The full path, parseDcpFile then parseIFD, decodes matrices, tables and curves into
 * DcpData. The metadata path, parseMetadataFromStream then parseIFDMetadata, only records the
 * profile name, the illuminants and which features are present, and builds a DcpMetadata. The Uri
 * entry points catch every exception and return null, while the InputStream entry points let
 * exceptions reach the caller.
 */
package com.lanlavel.edit

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser for DCP (Digital Camera Profile) files
 *
 * DCP files are Adobe's TIFF-based format for storing color profile data.
 * They contain camera color matrices, tone curves, look tables, and profile metadata.
 */
object DcpParser {
    private const val TAG = "DcpParser"

    // DNG/TIFF tag IDs for color profiles
    private const val TAG_PROFILE_NAME = 50936
    private const val TAG_PROFILE_COPYRIGHT = 50942
    private const val TAG_COLOR_MATRIX_1 = 50721
    private const val TAG_COLOR_MATRIX_2 = 50722
    private const val TAG_FORWARD_MATRIX_1 = 50964
    private const val TAG_FORWARD_MATRIX_2 = 50965
    private const val TAG_CALIBRATION_ILLUMINANT_1 = 50778
    private const val TAG_CALIBRATION_ILLUMINANT_2 = 50779
    private const val TAG_PROFILE_HUE_SAT_MAP_DIMS = 50937
    private const val TAG_PROFILE_HUE_SAT_MAP_DATA_1 = 50938
    private const val TAG_PROFILE_HUE_SAT_MAP_DATA_2 = 50939
    private const val TAG_PROFILE_HUE_SAT_MAP_ENCODING = 51107
    private const val TAG_PROFILE_LOOK_TABLE_DIMS = 50981
    private const val TAG_PROFILE_LOOK_TABLE_DATA = 50982
    private const val TAG_PROFILE_LOOK_TABLE_ENCODING = 51108
    private const val TAG_PROFILE_TONE_CURVE = 50940
    /**
     * Read in parseIFD as the first value of whatever numeric array the entry holds; any further
     * values are ignored.
     */
    private const val TAG_BASELINE_EXPOSURE_OFFSET = 51109

    // TIFF data types
    private const val TIFF_BYTE = 1
    private const val TIFF_ASCII = 2
    private const val TIFF_SHORT = 3
    private const val TIFF_LONG = 4
    private const val TIFF_RATIONAL = 5
    private const val TIFF_SBYTE = 6
    private const val TIFF_UNDEFINED = 7
    private const val TIFF_SSHORT = 8
    private const val TIFF_SLONG = 9
    private const val TIFF_SRATIONAL = 10
    private const val TIFF_FLOAT = 11
    private const val TIFF_DOUBLE = 12

    /**
     * Parse a DCP file from URI
     * @param context Context for content resolver
     * @param uri URI of the DCP file
     * @param fileName Original filename
     * @return Parsed DCP data or null if parsing failed
     */
    fun parse(context: Context, uri: Uri, fileName: String): DcpData? {
        // openInputStream can return null, and the safe call then makes the result null; use
        // closes the stream even when parsing throws. Any exception is caught and logged with its
        // stack trace, and the caller sees null in both cases.
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                parseDcpFile(inputStream, fileName)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse DCP file: ${e.message}", e)
            null
        }
    }

    /**
     * Parse metadata only from a DCP file
     * Only reads metadata tags and feature flags, not data arrays
     * @param context Context for content resolver
     * @param uri URI of the DCP file
     * @param fileName Original filename
     * @return Extracted metadata or null if parsing failed
     */
    fun parseMetadataOnly(context: Context, uri: Uri, fileName: String): DcpMetadata? {
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                parseMetadataFromStream(inputStream, fileName)
            }
        } catch (e: Exception) {
            // Unlike parse, only the message is logged here, not the throwable.
            Log.e(TAG, "Failed to parse DCP metadata: ${e.message}")
            null
        }
    }

    /**
     * Parse metadata only from an InputStream
     * @param inputStream Direct input stream of the DCP file
     * @param fileName Original filename
     * @return Extracted metadata or null if parsing failed
     */
    fun parseMetadataOnly(inputStream: InputStream, fileName: String): DcpMetadata? {
        // There is no try/catch on this path, so an IOException from reading the stream, or an
        // index exception from an out-of-range read in the directory, reaches the caller.
        return parseMetadataFromStream(inputStream, fileName)
    }

    /**
     * Internal method to parse metadata from stream
     * Only reads lightweight tags without decoding data arrays
     */
    private fun parseMetadataFromStream(inputStream: InputStream, fileName: String): DcpMetadata? {
        // The whole stream is loaded into memory because every offset in the file is absolute from
        // byte 0. Eight bytes is the smallest valid header: 2 for byte order, 2 for the magic
        // number and 4 for the first directory offset.
        val bytes = inputStream.readBytes()
        if (bytes.size < 8) return null

        val buffer = ByteBuffer.wrap(bytes)

        // Read TIFF header
        val byteOrder = buffer.get(0).toInt() and 0xFF
        // Both bytes must match, so "II" selects little-endian and "MM" selects big-endian.
        // Anything else makes the whole function return null.
        val isLittleEndian = when {
            byteOrder == 0x49 && (buffer.get(1).toInt() and 0xFF) == 0x49 -> true
            byteOrder == 0x4D && (buffer.get(1).toInt() and 0xFF) == 0x4D -> false
            else -> return null
        }

        // The byte order must be set before the magic number and the offset are read, because both
        // are multi-byte values.
        buffer.order(if (isLittleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

        val magic = buffer.getShort(2).toInt() and 0xFFFF
        // Byte order is applied before this comparison, so a little-endian file with bytes 0x52
        // 0x43 at offsets 2 and 3 reads as 0x4352 and is accepted.
        if (magic != 42 && magic != 0x4352) return null

        val ifdOffset = buffer.getInt(4)
        // getInt is signed, so an offset whose top bit is set comes out negative and fails the
        // first test. The offset must point past the 8-byte header and inside the file.
        if (ifdOffset < 8 || ifdOffset >= bytes.size) return null

        return parseIFDMetadata(buffer, ifdOffset, fileName)
    }

    /**
     * Parse Image File Directory for metadata only
     * Only reads lightweight tags to check feature presence
     */
    private fun parseIFDMetadata(buffer: ByteBuffer, offset: Int, fileName: String): DcpMetadata? {
        // The 2-byte entry count must fit inside the buffer.
        if (offset + 2 > buffer.capacity()) return null

        // The count is unsigned, so it ranges from 0 to 65535. The 12-byte entries begin right
        // after it.
        val numEntries = buffer.getShort(offset).toInt() and 0xFFFF

        // What we need to extract
        var profileName: String? = null
        // These are the same defaults parseIFD uses, and they are reported when the file has no
        // illuminant tags.
        var calibrationIlluminant1 = 21
        var calibrationIlluminant2 = 17

        // Feature presence flags
        var hasColorMatrix1 = false
        var hasColorMatrix2 = false
        var hasForwardMatrix1 = false
        var hasForwardMatrix2 = false
        var hasHueSatMap = false
        var hasLookTable = false
        var hasToneCurve = false

        for (i in 0 until numEntries) {
            val entryOffset = offset + 2 + (i * 12)
            // A directory cut short by the end of the file stops the loop. Values found in earlier
            // entries are kept.
            if (entryOffset + 12 > buffer.capacity()) break

            val tag = buffer.getShort(entryOffset).toInt() and 0xFFFF
            val type = buffer.getShort(entryOffset + 2).toInt() and 0xFFFF
            val count = buffer.getInt(entryOffset + 4)

            // Check metadata tags and feature flags only
            when (tag) {
                TAG_PROFILE_NAME -> {
                    // A value is stored inline in the entry's last 4 bytes when its total size
                    // fits in them. For example, an ASCII count of 4 is read at entryOffset + 8,
                    // while a count of 20 makes those 4 bytes a pointer to the string.
                    val valueOffset = if (typeSize(type) * count <= 4) entryOffset + 8
                    else buffer.getInt(entryOffset + 8)
                    profileName = readString(buffer, valueOffset, count)
                }
                TAG_COLOR_MATRIX_1 -> hasColorMatrix1 = true
                TAG_COLOR_MATRIX_2 -> hasColorMatrix2 = true
                TAG_FORWARD_MATRIX_1 -> hasForwardMatrix1 = true
                TAG_FORWARD_MATRIX_2 -> hasForwardMatrix2 = true
                // The illuminant is always read as a SHORT straight from the value field. This
                // works in both byte orders because an inline short occupies the first two bytes
                // of that field.
                TAG_CALIBRATION_ILLUMINANT_1 -> calibrationIlluminant1 = readShort(buffer, entryOffset + 8)
                TAG_CALIBRATION_ILLUMINANT_2 -> calibrationIlluminant2 = readShort(buffer, entryOffset + 8)
                // The dims tag alone sets the flag. The data tags themselves are never examined
                // here.
                TAG_PROFILE_HUE_SAT_MAP_DIMS -> hasHueSatMap = true
                TAG_PROFILE_LOOK_TABLE_DIMS -> hasLookTable = true
                // A tone curve tag counts only when it holds at least 4 values; a shorter one
                // clears the flag, even if an earlier entry had set it.
                TAG_PROFILE_TONE_CURVE -> hasToneCurve = count >= 4
                // Skip all data arrays - just check counts/metadata
            }
        }

        // Device model comes from the file name, not from the file's contents.
        return DcpMetadata(
            fileName = fileName,
            profileName = profileName,
            deviceModel = DcpMetadata.extractDeviceModel(fileName),
            hasDualIlluminant = (hasColorMatrix1 || hasForwardMatrix1) && (hasColorMatrix2 || hasForwardMatrix2),
            hasHueSatMap = hasHueSatMap,
            hasLookTable = hasLookTable,
            hasToneCurve = hasToneCurve,
            illuminant1 = calibrationIlluminant1,
            illuminant2 = calibrationIlluminant2
        )
    }

    /**
     * Performs the same header checks as parseMetadataFromStream but logs the reason for each
     * rejection. Exceptions are not caught here; only parse wraps this call.
     */
    @Throws(IOException::class)
    fun parseDcpFile(inputStream: InputStream, fileName: String): DcpData? {
        val bytes = inputStream.readBytes()
        if (bytes.size < 8) {
            Log.e(TAG, "File too small to be a valid TIFF")
            return null
        }

        val buffer = ByteBuffer.wrap(bytes)

        // Read TIFF header
        val byteOrder = buffer.get(0).toInt() and 0xFF
        val isLittleEndian = when {
            byteOrder == 0x49 && (buffer.get(1).toInt() and 0xFF) == 0x49 -> true  // "II"
            byteOrder == 0x4D && (buffer.get(1).toInt() and 0xFF) == 0x4D -> false // "MM"
            else -> {
                Log.e(TAG, "Invalid TIFF magic: $byteOrder ${buffer.get(1).toInt() and 0xFF}")
                return null
            }
        }

        buffer.order(if (isLittleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)

        val magic = buffer.getShort(2).toInt() and 0xFFFF
        if (magic != 42 && magic != 0x4352) { // 42 = TIFF, 0x4352 = DCP ("CR")
            Log.e(TAG, "Invalid TIFF/DCP magic: $magic (expected 42 or 0x4352)")
            return null
        }

        Log.d(TAG, "DCP magic: 0x${magic.toString(16).uppercase()}")

        // Get first IFD offset
        val ifdOffset = buffer.getInt(4)
        if (ifdOffset < 8 || ifdOffset >= bytes.size) {
            Log.e(TAG, "Invalid IFD offset: $ifdOffset")
            return null
        }

        return parseIFD(buffer, ifdOffset, fileName)
    }

    /**
     * Decodes every recognized entry of the first directory and does not follow the next-directory
     * offset. If a tag appears twice, the later entry overwrites the earlier value, except for
     * BaselineExposureOffset when the later array cannot be read.
     */
    private fun parseIFD(buffer: ByteBuffer, offset: Int, fileName: String): DcpData? {
        if (offset + 2 > buffer.capacity()) return null

        val numEntries = buffer.getShort(offset).toInt() and 0xFFFF
        Log.d(TAG, "IFD at offset $offset has $numEntries entries")

        // Variables to collect parsed data
        var profileName: String? = null
        var profileCopyright: String? = null
        var calibrationIlluminant1 = 21 // Default: D65
        var calibrationIlluminant2 = 17 // Default: Standard Light A
        var colorMatrix1: FloatArray? = null
        var colorMatrix2: FloatArray? = null
        var forwardMatrix1: FloatArray? = null
        var forwardMatrix2: FloatArray? = null
        var hueSatMapDims: IntArray? = null
        var hueSatMapData1: FloatArray? = null
        var hueSatMapData2: FloatArray? = null
        // The two encodings stay 0 when their tags are absent, or when readLong gets a type other
        // than SHORT or LONG.
        var hueSatMapEncoding = 0
        var lookTableDims: IntArray? = null
        var lookTableData: FloatArray? = null
        var lookTableEncoding = 0
        var toneCurve: FloatArray? = null
        // Stays 0 when the tag is absent or its array cannot be read.
        var baselineExposureOffset = 0f

        // Parse each IFD entry
        for (i in 0 until numEntries) {
            val entryOffset = offset + 2 + (i * 12)
            if (entryOffset + 12 > buffer.capacity()) break

            val tag = buffer.getShort(entryOffset).toInt() and 0xFFFF
            val type = buffer.getShort(entryOffset + 2).toInt() and 0xFFFF
            val count = buffer.getInt(entryOffset + 4)
            val valueOffset = entryOffset + 8

            // Computed for every entry, including unrecognized ones. FLOAT with count 1 is 4 bytes
            // and stays inline at valueOffset. SRATIONAL with count 9 is 72 bytes, so the value
            // field is read as a pointer. The illuminant and encoding tags ignore this and read
            // valueOffset directly.
            val dataOffset = if (typeSize(type) * count <= 4) valueOffset else buffer.getInt(valueOffset)

            when (tag) {
                TAG_PROFILE_NAME -> {
                    profileName = readString(buffer, dataOffset, count)
                    Log.d(TAG, "Profile name: $profileName")
                }
                TAG_PROFILE_COPYRIGHT -> {
                    profileCopyright = readString(buffer, dataOffset, count)
                    Log.d(TAG, "Copyright: $profileCopyright")
                }
                TAG_CALIBRATION_ILLUMINANT_1 -> {
                    calibrationIlluminant1 = readShort(buffer, valueOffset)
                    Log.d(TAG, "Illuminant 1: $calibrationIlluminant1")
                }
                TAG_CALIBRATION_ILLUMINANT_2 -> {
                    calibrationIlluminant2 = readShort(buffer, valueOffset)
                    Log.d(TAG, "Illuminant 2: $calibrationIlluminant2")
                }
                TAG_COLOR_MATRIX_1 -> {
                    colorMatrix1 = readMatrix(buffer, dataOffset, count, type)
                    Log.d(TAG, "ColorMatrix1: ${colorMatrix1?.joinToString()}")
                }
                TAG_COLOR_MATRIX_2 -> {
                    colorMatrix2 = readMatrix(buffer, dataOffset, count, type)
                    Log.d(TAG, "ColorMatrix2: ${colorMatrix2?.joinToString()}")
                }
                TAG_FORWARD_MATRIX_1 -> {
                    forwardMatrix1 = readMatrix(buffer, dataOffset, count, type)
                    Log.d(TAG, "ForwardMatrix1: ${forwardMatrix1?.joinToString()}")
                }
                TAG_FORWARD_MATRIX_2 -> {
                    forwardMatrix2 = readMatrix(buffer, dataOffset, count, type)
                    Log.d(TAG, "ForwardMatrix2: ${forwardMatrix2?.joinToString()}")
                }
                TAG_PROFILE_HUE_SAT_MAP_DIMS -> {
                    hueSatMapDims = readIntArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "HueSatMapDims: ${hueSatMapDims?.joinToString()}")
                }
                TAG_PROFILE_HUE_SAT_MAP_DATA_1 -> {
                    hueSatMapData1 = readFloatArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "HueSatMapData1: ${hueSatMapData1?.size} floats")
                }
                TAG_PROFILE_HUE_SAT_MAP_DATA_2 -> {
                    hueSatMapData2 = readFloatArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "HueSatMapData2: ${hueSatMapData2?.size} floats")
                }
                TAG_PROFILE_HUE_SAT_MAP_ENCODING -> {
                    // Only SHORT and LONG types are decoded; any other type yields 0.
                    hueSatMapEncoding = readLong(buffer, valueOffset, type)
                    Log.d(TAG, "HueSatMapEncoding: $hueSatMapEncoding")
                }
                TAG_PROFILE_LOOK_TABLE_DIMS -> {
                    lookTableDims = readIntArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "LookTableDims: ${lookTableDims?.joinToString()}")
                }
                TAG_PROFILE_LOOK_TABLE_DATA -> {
                    lookTableData = readFloatArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "LookTableData: ${lookTableData?.size} floats")
                }
                TAG_PROFILE_LOOK_TABLE_ENCODING -> {
                    lookTableEncoding = readLong(buffer, valueOffset, type)
                    Log.d(TAG, "LookTableEncoding: $lookTableEncoding")
                }
                TAG_PROFILE_TONE_CURVE -> {
                    toneCurve = readFloatArray(buffer, dataOffset, count, type)
                    Log.d(TAG, "ToneCurve: ${toneCurve?.size} floats")
                }
                TAG_BASELINE_EXPOSURE_OFFSET -> {
                    // Only the first value is kept. When the read returns null, the previous
                    // value, normally 0, remains.
                    readFloatArray(buffer, dataOffset, count, type)?.firstOrNull()?.let { baselineExposureOffset = it }
                    Log.d(TAG, "BaselineExposureOffset: $baselineExposureOffset")
                }
            }
        }

        // Create the DcpData object
        val temperature1 = DcpData.illuminantToTemperature(calibrationIlluminant1)
        val temperature2 = DcpData.illuminantToTemperature(calibrationIlluminant2)

        // Only the exact suffixes ".dcp" and ".DCP" are stripped. "Cam.dcp" becomes "Cam", while
        // "Cam.Dcp" stays unchanged.
        return DcpData(
            name = fileName.removeSuffix(".dcp").removeSuffix(".DCP"),
            profileName = profileName,
            copyright = profileCopyright,
            illuminant1 = calibrationIlluminant1,
            illuminant2 = calibrationIlluminant2,
            temperature1 = temperature1,
            temperature2 = temperature2,
            colorMatrix1 = colorMatrix1,
            colorMatrix2 = colorMatrix2,
            forwardMatrix1 = forwardMatrix1,
            forwardMatrix2 = forwardMatrix2,
            hueSatMapDims = hueSatMapDims,
            hueSatMapData1 = hueSatMapData1,
            hueSatMapData2 = hueSatMapData2,
            hueSatMapEncoding = hueSatMapEncoding,
            lookTableDims = lookTableDims,
            lookTableData = lookTableData,
            lookTableEncoding = lookTableEncoding,
            toneCurve = toneCurve,
            baselineExposureOffset = baselineExposureOffset
        )
    }

    /**
     * Unknown type codes count as 1 byte, so any of them with a count of at most 4 is treated as
     * inline. ASCII also falls into this branch, which matches its one byte per character.
     */
    private fun typeSize(type: Int): Int = when (type) {
        TIFF_BYTE, TIFF_SBYTE, TIFF_UNDEFINED -> 1
        TIFF_SHORT, TIFF_SSHORT -> 2
        TIFF_LONG, TIFF_SLONG, TIFF_FLOAT -> 4
        TIFF_RATIONAL, TIFF_SRATIONAL, TIFF_DOUBLE -> 8
        else -> 1
    }

    private fun readString(buffer: ByteBuffer, offset: Int, count: Int): String? {
        // Writing the bound as capacity - offset avoids the int overflow that offset + count could
        // cause. An offset past the end makes the right side negative, so the call returns null.
        if (offset < 0 || count < 0 || count > buffer.capacity() - offset) return null
        val bytes = ByteArray(count)
        for (i in 0 until count) {
            bytes[i] = buffer.get(offset + i)
        }
        // Remove null terminator if present
        val nullIndex = bytes.indexOf(0)
        return if (nullIndex >= 0) {
            String(bytes, 0, nullIndex, Charsets.US_ASCII)
        } else {
            String(bytes, Charsets.US_ASCII)
        }
    }

    /**
     * Read as unsigned, so the result ranges from 0 to 65535.
     */
    private fun readShort(buffer: ByteBuffer, offset: Int): Int {
        return buffer.getShort(offset).toInt() and 0xFFFF
    }

    /**
     * Despite its name this returns an Int. A LONG is read as signed, so values of 2^31 and above
     * come out negative.
     */
    private fun readLong(buffer: ByteBuffer, offset: Int, type: Int): Int {
        return when (type) {
            TIFF_SHORT -> buffer.getShort(offset).toInt() and 0xFFFF
            TIFF_LONG -> buffer.getInt(offset)
            else -> 0
        }
    }

    private fun readIntArray(buffer: ByteBuffer, offset: Int, count: Int, type: Int): IntArray? {
        // Zero, negative or out-of-range requests return null rather than an empty array. The size
        // check is done in Long arithmetic; for example, 3 SHORTs need 6 bytes from offset.
        if (offset < 0 || count <= 0) return null
        if (count.toLong() * typeSize(type) > (buffer.capacity() - offset).toLong()) return null
        val result = IntArray(count)
        for (i in 0 until count) {
            val pos = offset + (i * typeSize(type))
            if (pos + typeSize(type) > buffer.capacity()) break

            // BYTE and SBYTE are both read here as 0–255. Float, rational, double and ASCII types
            // still advance by their size but store 0.
            result[i] = when (type) {
                TIFF_BYTE, TIFF_SBYTE -> buffer.get(pos).toInt() and 0xFF
                TIFF_SHORT -> buffer.getShort(pos).toInt() and 0xFFFF
                TIFF_LONG -> buffer.getInt(pos)
                TIFF_SSHORT -> buffer.getShort(pos).toInt()
                TIFF_SLONG -> buffer.getInt(pos)
                else -> 0
            }
        }
        return result
    }

    /**
     * A count other than 9 only logs a warning. The array is returned with whatever length the
     * entry declares.
     */
    private fun readMatrix(buffer: ByteBuffer, offset: Int, count: Int, type: Int): FloatArray? {
        // Matrices should be 9 values (3x3)
        if (count != 9) {
            Log.w(TAG, "Expected 9 matrix values, got $count")
        }
        return readFloatArray(buffer, offset, count, type)
    }

    private fun readFloatArray(buffer: ByteBuffer, offset: Int, count: Int, type: Int): FloatArray? {
        if (offset < 0 || count <= 0) return null
        // This is the same overflow-safe bounds check as readIntArray, so an array either fits the
        // buffer entirely or is rejected as a whole.
        if (count.toLong() * typeSize(type) > (buffer.capacity() - offset).toLong()) return null
        val result = FloatArray(count)
        for (i in 0 until count) {
            val pos = offset + (i * typeSize(type))
            if (pos + typeSize(type) > buffer.capacity()) break

            // Every numeric TIFF type is converted to Float, with integer types following their
            // signedness. For example, RATIONAL 1/2 gives 0.5 and SRATIONAL -3/4 gives -0.75. A
            // DOUBLE loses precision when it is narrowed.
            result[i] = when (type) {
                TIFF_BYTE -> (buffer.get(pos).toInt() and 0xFF).toFloat()
                TIFF_SBYTE -> buffer.get(pos).toFloat()
                TIFF_SHORT -> (buffer.getShort(pos).toInt() and 0xFFFF).toFloat()
                TIFF_LONG -> buffer.getInt(pos).toFloat()
                TIFF_SSHORT -> buffer.getShort(pos).toFloat()
                TIFF_SLONG -> buffer.getInt(pos).toFloat()
                TIFF_FLOAT -> buffer.getFloat(pos)
                TIFF_DOUBLE -> buffer.getDouble(pos).toFloat()
                TIFF_RATIONAL -> {
                    val num = buffer.getInt(pos)
                    val den = buffer.getInt(pos + 4)
                    // A zero denominator yields 0 instead of Infinity or NaN.
                    if (den != 0) num.toFloat() / den.toFloat() else 0f
                }
                TIFF_SRATIONAL -> {
                    val num = buffer.getInt(pos)
                    val den = buffer.getInt(pos + 4)
                    if (den != 0) num.toFloat() / den.toFloat() else 0f
                }
                else -> 0f
            }
        }
        return result
    }
}
