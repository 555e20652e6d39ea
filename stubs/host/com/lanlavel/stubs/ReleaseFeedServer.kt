package com.lanlavel.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Stand-in for the release feed that AppUpdater reads (GitHub's "latest release" API, which can't
 * be reached here): a plain JDK HTTP server on loopback. [publish] gives it a release; it then
 * answers GET [feedUrl] with that release as JSON (tag_name, body, assets with name and
 * browser_download_url). With no release published it answers 404, as the real feed does. [stop] takes it down: connections to
 * its address are then refused. Tests (and the start) point PreferencesManager.setUpdateFeedUrl
 * at [feedUrl]; the app's own code never does.
 */
class ReleaseFeedServer {
    private class Release(val tag: String, val notes: String, val assets: List<String>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"
    @Volatile private var latest: Release? = null

    /** The address of the latest-release feed. */
    val feedUrl = "$base/releases/latest"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Makes [tag] the latest release, with its notes and the file names of its assets. */
    fun publish(tag: String, notes: String = "", assets: List<String> = emptyList()) {
        latest = Release(tag, notes, assets)
    }

    fun stop() = server.stop(0)

    private fun downloadUrl(tag: String, name: String) = "$base/download/$tag/$name"

    private fun answer(exchange: HttpExchange) {
        val release = latest
        if (release != null && "$base${exchange.requestURI.path}" == feedUrl) {
            val json = mapOf(
                "tag_name" to release.tag,
                "body" to release.notes,
                "assets" to release.assets.map { mapOf("name" to it, "browser_download_url" to downloadUrl(release.tag, it)) }
            )
            send(exchange, 200, Gson().toJson(json).toByteArray())
        } else {
            send(exchange, 404, """{"message":"Not Found"}""".toByteArray())
        }
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
