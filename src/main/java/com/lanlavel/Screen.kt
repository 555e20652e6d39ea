/*
 * Defines the app's navigation destinations as a closed set of route strings, with builder
 * functions that fill the placeholders for screens that take arguments. Path-style screens
 * percent-encode the content URI fully and the file name with Uri.encode, so each value stays in a
 * single segment. Timeline instead carries its arguments as optional query parameters. Each
 * builder's output must match its route pattern's placeholders in count and order.
 */
package com.lanlavel

import android.net.Uri
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

sealed class Screen(val route: String) {
    data object Onboarding : Screen("onboarding")
    data object Permission : Screen("permission")
    data object Home       : Screen("home")
    data object Settings   : Screen("settings")
    data object Player     : Screen("player/{uri}/{fileName}") {
        fun createRoute(uri: String, fileName: String): String {
            // URLEncoder escapes '/' as %2F, so a content URI fills exactly the one {uri} path
            // segment instead of splitting the route. Uri.encode writes a name's space as %20,
            // which Navigation decodes back, where URLEncoder's '+' would stay a '+'.
            val encodedUri = URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())
            val encodedName = Uri.encode(fileName)
            return "player/$encodedUri/$encodedName"
        }
    }
    /**
     * Same encoding as Player; only the leading segment differs.
     */
    data object Edit       : Screen("edit/{uri}/{fileName}") {
        fun createRoute(uri: String, fileName: String): String {
            val encodedUri = URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())
            val encodedName = Uri.encode(fileName)
            return "edit/$encodedUri/$encodedName"
        }
    }
    data object BurstStack : Screen("burst_stack/{uri}/{fileName}") {
        fun createRoute(uri: String, fileName: String): String {
            val encodedUri = URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())
            val encodedName = Uri.encode(fileName)
            return "burst_stack/$encodedUri/$encodedName"
        }
    }
    data object FramePicker : Screen("frame_picker/{uri}/{fileName}") {
        fun createRoute(uri: String, fileName: String): String {
            val encodedUri = URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())
            val encodedName = Uri.encode(fileName)
            return "frame_picker/$encodedUri/$encodedName"
        }
    }
    /**
     * frameIndex is written as a plain decimal, so 3 gives photo_edit/<uri>/<name>/3 with no
     * encoding needed.
     */
    data object PhotoEdit : Screen("photo_edit/{uri}/{fileName}/{frameIndex}") {
        fun createRoute(uri: String, fileName: String, frameIndex: Int): String {
            val encodedUri = URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())
            val encodedName = Uri.encode(fileName)
            return "photo_edit/$encodedUri/$encodedName/$frameIndex"
        }
    }
    data object ExportQueue : Screen("export_queue")
    data object TimelineProjects : Screen("timeline_projects")
    /**
     * All three arguments sit in the query string, so any of them may be left out of a built
     * route.
     */
    data object Timeline   : Screen("timeline?projectId={projectId}&uri={uri}&fileName={fileName}") {
        fun createRoute(projectId: String? = null, uri: String? = null, fileName: String? = null): String {
            val params = mutableListOf<String>()
            if (projectId != null) params.add("projectId=${URLEncoder.encode(projectId, StandardCharsets.UTF_8.toString())}")
            if (uri != null) params.add("uri=${URLEncoder.encode(uri, StandardCharsets.UTF_8.toString())}")
            // The name uses Uri.encode here too, matching the path routes.
            if (fileName != null) params.add("fileName=${Uri.encode(fileName)}")

            val baseRoute = "timeline"
            // With no arguments the result is the bare "timeline"; projectId "p 1" alone gives
            // timeline?projectId=p+1, since URLEncoder writes a space as '+'.
            return if (params.isNotEmpty()) "$baseRoute?${params.joinToString("&")}" else baseRoute
        }
    }
}
