package com.lanlavel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.lanlavel.stubs.ReleaseFeedServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): launches MainActivity under Robolectric, draws its window into
 * a PNG (-Dscreenshot=path, default target/screenshots/start.png) and prints the texts shown.
 * With -Dgallery=DIR it starts as a returning user who chose DIR as the gallery, on Home; the
 * update check reads the release-feed stand-in, which serves -Drelease=TAG as the latest release.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.getProperty("gallery")?.let { returningUserWithGallery(File(it).absoluteFile) }
            // The update check reads the loopback release-feed stand-in, serving -Drelease=TAG
            val feed = ReleaseFeedServer()
            System.getProperty("release")?.let { feed.publish(it) }
            PreferencesManager.init(ApplicationProvider.getApplicationContext())
            PreferencesManager.setUpdateFeedUrl(feed.feedUrl)
        }
    }).around(rule)

    @Test
    fun start() {
        rule.waitForIdle()
        val png = File(System.getProperty("screenshot") ?: "target/screenshots/start.png").absoluteFile
        png.parentFile.mkdirs()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Screenshot: $png")
        println("Texts shown:")
        texts.forEach { println("  $it") }
    }
}
