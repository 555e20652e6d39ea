/*
 * Edits bitmaps in software on the CPU. applyEdits reads all pixels into an int array, turns each
 * channel into a 0–1 float and runs a fixed chain of tone, colour, toning, vignette and grain
 * steps. The result is packed into a new ARGB_8888 bitmap. Channels may leave 0–1 between steps
 * and are clamped only where a step needs it and when packed. applySharpen is a separate
 * four-neighbour kernel pass, and it returns source itself when amount is not positive.
 */
package com.lanlavel.export

import android.graphics.Bitmap
import com.lanlavel.edit.CurvePoints
import com.lanlavel.edit.EditParameters
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

object ImageProcessor {
    
    fun applyEdits(source: Bitmap, params: EditParameters): Bitmap {
        // Default parameters skip the loop but still return a new copy rather than source itself.
        if (params.isDefault()) {
            return source.copy(Bitmap.Config.ARGB_8888, false)
        }
        
        val width = source.width
        val height = source.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        // Rows are packed with stride width, so index i maps to x = i % width and y = i / width,
        // which the vignette step relies on.
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Brightness works in stops: 1 doubles every channel and -1 halves it.
        val brightnessFactor = 2.0.pow(params.brightness.toDouble()).toFloat()
        // Contrast 0 gives factor 1, while 0.5 gives 1.5 / 0.75 = 2, stretching values away from
        // mid grey.
        val contrastFactor = (1.0f + params.contrast) / (1.0f - params.contrast * 0.5f)
        val satFactor = 1.0f + params.saturation
        // Temperature 1 scales red by 1.1 and blue by 0.9, and tint 1 lifts green by 5% and cuts
        // red and blue by 5%.
        val warmthFactor = 1.0f + params.temperature * 0.1f
        val coolFactor = 1.0f - params.temperature * 0.1f
        val tintGreenFactor = 1.0f + params.tint * 0.05f
        val tintMagentaFactor = 1.0f - params.tint * 0.05f
        // Gamma 0 keeps exponent 1 and skips the step; gamma 1 gives exponent 0.5, so 0.25 becomes
        // 0.5.
        val gammaValue = if (params.gamma != 0f) 1.0f / (1.0f + params.gamma) else 1.0f
        val shadows = params.shadows
        val highlights = params.highlights
        val whites = params.whites
        val blacks = params.blacks
        val centerX = width / 2f
        val centerY = height / 2f
        // Centre-to-corner distance, used to normalise vignette distance so corners reach 1.
        val maxDist = sqrt(centerX * centerX + centerY * centerY)
        val vignetteStrength = params.vignetteAmount
        val vignetteOffset = params.vignetteFalloff
        
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val a = (pixel shr 24) and 0xFF
            var r = ((pixel shr 16) and 0xFF) / 255f
            var g = ((pixel shr 8) and 0xFF) / 255f
            var b = (pixel and 0xFF) / 255f
            
            r *= brightnessFactor
            g *= brightnessFactor
            b *= brightnessFactor
            
            r = (r - 0.5f) * contrastFactor + 0.5f
            g = (g - 0.5f) * contrastFactor + 0.5f
            b = (b - 0.5f) * contrastFactor + 0.5f
            
            // Rec. 709 luma weights; greys equal their luminance, so saturation leaves them
            // unchanged.
            val luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b
            r = luminance + (r - luminance) * satFactor
            g = luminance + (g - luminance) * satFactor
            b = luminance + (b - luminance) * satFactor
            
            r *= warmthFactor
            b *= coolFactor
            g *= tintGreenFactor
            r *= tintMagentaFactor
            b *= tintMagentaFactor
            
            // Luminance is taken once after white balance, and this single value drives all later
            // masks even though those steps change r, g and b.
            val lum = 0.2126f * r + 0.7152f * g + 0.0722f * b
            
            if (lum < 0.5f && shadows != 0f) {
                // The boost is full at black and fades to zero at lum 0.5; lum 0.25 with shadows 1
                // gives 0.5 × 0.5 = 0.25, a 25% lift.
                val shadowBoost = (1.0f - lum * 2.0f) * shadows * 0.5f
                r *= (1.0f + shadowBoost)
                g *= (1.0f + shadowBoost)
                b *= (1.0f + shadowBoost)
            }
            
            if (lum > 0.5f && highlights != 0f) {
                // Mirrors the shadow mask: lum 0.75 with highlights 1 scales by 1.25, and negative
                // values darken.
                val highlightAdjust = (lum - 0.5f) * 2.0f * highlights * 0.5f
                r *= (1.0f + highlightAdjust)
                g *= (1.0f + highlightAdjust)
                b *= (1.0f + highlightAdjust)
            }
            
            // Apply whites and blacks levels
            if (blacks != 0f) {
                // Lum is clamped because earlier steps can push it outside 0–1; blacks adds up to
                // 0.1 per unit at black and nothing at white.
                val blackAdjust = (1.0f - lum.coerceIn(0f, 1f)) * blacks * 0.1f
                r += blackAdjust
                g += blackAdjust
                b += blackAdjust
            }
            
            if (whites != 0f) {
                val whiteAdjust = lum.coerceIn(0f, 1f) * whites * 0.1f
                r += whiteAdjust
                g += whiteAdjust
                b += whiteAdjust
            }
            
            // Apply gamma
            if (gammaValue != 1.0f) {
                // Clamping first keeps pow defined for negative channel values from earlier steps.
                r = r.coerceIn(0f, 1f).pow(gammaValue)
                g = g.coerceIn(0f, 1f).pow(gammaValue)
                b = b.coerceIn(0f, 1f).pow(gammaValue)
            }
            
            // Apply split toning
            val shadowIntensity = (1.0f - lum).coerceIn(0f, 1f)
            // Midtone weight peaks at lum 0.5 and falls to 0 at 0 and 1, while the shadow and
            // highlight weights fall linearly toward opposite ends.
            val midIntensity = (1.0f - abs(lum - 0.5f) * 2.0f).coerceIn(0f, 1f)
            val highlightIntensity = lum.coerceIn(0f, 1f)
            
            // Toning adds run for every pixel, so only zero intensity or zero colour channels make
            // them a no-op; each adds at most 0.3 × channel × intensity.
            val shadowColor = params.shadowsColor
            val midtoneColor = params.midtonesColor
            val highlightColor = params.highlightsColor
            
            // Shadows color
            r += shadowColor.red * shadowColor.intensity * shadowIntensity * 0.3f
            g += shadowColor.green * shadowColor.intensity * shadowIntensity * 0.3f
            b += shadowColor.blue * shadowColor.intensity * shadowIntensity * 0.3f
            
            // Midtones color
            r += midtoneColor.red * midtoneColor.intensity * midIntensity * 0.3f
            g += midtoneColor.green * midtoneColor.intensity * midIntensity * 0.3f
            b += midtoneColor.blue * midtoneColor.intensity * midIntensity * 0.3f
            
            // Highlights color
            r += highlightColor.red * highlightColor.intensity * highlightIntensity * 0.3f
            g += highlightColor.green * highlightColor.intensity * highlightIntensity * 0.3f
            b += highlightColor.blue * highlightColor.intensity * highlightIntensity * 0.3f
            
            if (vignetteStrength > 0f) {
                val x = i % width
                val y = i / width
                val dx = x - centerX
                val dy = y - centerY
                // 0 at the centre and 1 at the corners.
                val dist = sqrt(dx * dx + dy * dy) / maxDist
                // Pixels closer than vignetteFalloff are untouched, and corners darken by the full
                // amount, so an amount of 0.5 leaves a corner at half brightness.
                val vig = 1.0f - smoothstep(vignetteOffset, 1.0f, dist) * vignetteStrength
                r *= vig
                g *= vig
                b *= vig
            }
            
            if (params.grainAmount > 0f) {
                // Math.random is drawn per pixel, so repeated calls give different output; the
                // same offset goes to all three channels, giving monochrome noise within ±0.05 ×
                // grainAmount.
                val noise = (Math.random().toFloat() - 0.5f) * params.grainAmount * 0.1f
                r += noise
                g += noise
                b += noise
            }
            
            // Truncation rather than rounding, so 0.999 becomes 254.
            val newR = (r.coerceIn(0f, 1f) * 255).toInt()
            val newG = (g.coerceIn(0f, 1f) * 255).toInt()
            val newB = (b.coerceIn(0f, 1f) * 255).toInt()
            
            pixels[i] = (a shl 24) or (newR shl 16) or (newG shl 8) or newB
        }
        
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        
        return output
    }
    
    /**
     * Finds the last sorted point with x <= value and interpolates toward the next one. Values
     * below the first point extrapolate along the first segment, and values at or past the last
     * point return its y. With fewer than two points, value is returned unchanged.
     */
    private fun applyCurve(value: Float, curvePoints: CurvePoints): Float {
        val sortedPoints = curvePoints.points.sortedBy { it.x }
        if (sortedPoints.size < 2) return value
        
        var idx = 0
        for (i in sortedPoints.indices) {
            if (sortedPoints[i].x <= value) idx = i
        }
        
        val nextIdx = (idx + 1).coerceAtMost(sortedPoints.size - 1)
        if (idx == nextIdx) return sortedPoints[idx].y
        
        val t = (value - sortedPoints[idx].x) / (sortedPoints[nextIdx].x - sortedPoints[idx].x)
        return lerp(sortedPoints[idx].y, sortedPoints[nextIdx].y, t)
    }
    
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
    
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // Clamped cubic ramp: halfway between the edges, t = 0.5 gives 0.25 × 2 = 0.5.
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
    
    fun applySharpen(source: Bitmap, amount: Float): Bitmap {
        // Returns source itself, not a copy, unlike applyEdits with default parameters.
        if (amount <= 0f) return source
        
        val width = source.width
        val height = source.height
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // A separate buffer, so every neighbour is read from unsharpened pixels.
        val result = IntArray(width * height)
        
        // Weights sum to 1 (1 + 4a − 4a), so flat areas keep their value; amount 0.5 gives a
        // centre weight of 3 and neighbour weights of −0.5.
        val centerWeight = 1.0f + amount * 4.0f
        val edgeWeight = -amount
        
        // Only interior pixels are processed, since each one reads four neighbours; images
        // narrower or shorter than 3 pixels skip this loop.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                val idx = y * width + x
                val center = pixels[idx]
                val top = pixels[idx - width]
                val bottom = pixels[idx + width]
                val left = pixels[idx - 1]
                val right = pixels[idx + 1]
                
                val a = (center shr 24) and 0xFF
                val r = ((center shr 16) and 0xFF) * centerWeight +
                        ((top shr 16) and 0xFF) * edgeWeight +
                        ((bottom shr 16) and 0xFF) * edgeWeight +
                        ((left shr 16) and 0xFF) * edgeWeight +
                        ((right shr 16) and 0xFF) * edgeWeight
                
                val g = ((center shr 8) and 0xFF) * centerWeight +
                        ((top shr 8) and 0xFF) * edgeWeight +
                        ((bottom shr 8) and 0xFF) * edgeWeight +
                        ((left shr 8) and 0xFF) * edgeWeight +
                        ((right shr 8) and 0xFF) * edgeWeight
                
                val b = (center and 0xFF) * centerWeight +
                        (top and 0xFF) * edgeWeight +
                        (bottom and 0xFF) * edgeWeight +
                        (left and 0xFF) * edgeWeight +
                        (right and 0xFF) * edgeWeight
                
                // toInt truncates toward zero before clamping, so negative sums become 0 and
                // overshoots become 255.
                result[idx] = (a shl 24) or 
                              (r.toInt().coerceIn(0, 255) shl 16) or
                              (g.toInt().coerceIn(0, 255) shl 8) or
                              b.toInt().coerceIn(0, 255)
            }
        }
        
        // Border pixels keep their original values
        for (x in 0 until width) {
            // Border rows and columns are copied from the source so the output has no zeroed
            // frame.
            result[x] = pixels[x]
            result[(height - 1) * width + x] = pixels[(height - 1) * width + x]
        }
        for (y in 0 until height) {
            result[y * width] = pixels[y * width]
            result[y * width + width - 1] = pixels[y * width + width - 1]
        }
        
        output.setPixels(result, 0, width, 0, 0, width, height)
        return output
    }
}
