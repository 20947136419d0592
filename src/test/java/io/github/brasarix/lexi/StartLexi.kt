package io.github.brasarix.lexi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity as Android would (or ProcessTextActivity with the text given in
 * -Dlexi.text), runs the steps given in -Dlexi.steps as a person would, and writes what it shows
 * to target/lexi-start.png (and target/lexi-NAME.png at each shot:NAME step). Not part of the
 * test run. Steps, separated by ";": click:TEXT (click1:TEXT, the first of several), tap:WORD (a word inside a text), type:TEXT (into
 * the Nth field with type2:TEXT), check:N (the Nth check box), desc:LABEL (an icon button),
 * clear, scroll:TEXT, back, answer:FILE (the picker or document screen the app opened returns
 * that file; a camera writes it into the app's output uri), keyboard (the host shows the soft keyboard),
 * allow (the app may install apps), wait:MILLIS (the clocks move on as much), shot:NAME,
 * tree (prints what is on screen), started (prints the activity the app started). -Dlexi.endpoint, -Dlexi.model and -Dlexi.key
 * save an AI endpoint first, as Settings does after a successful check; -Dlexi.signer=CERT.der is
 * the installed app's signing certificate.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
class StartLexi {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<LexiApplication>()
        System.getProperty("lexi.endpoint")?.let {
            app.settings.save(app.settings.draft(it, System.getProperty("lexi.model", ""), System.getProperty("lexi.key", "")))
        }
        // The installed app's signer, as Android knows it, so an update signed by it passes.
        System.getProperty("lexi.signer")?.let {
            val signing = android.content.pm.SigningInfo().also { info -> org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowSigningInfo>(info).setSignatures(arrayOf(android.content.pm.Signature(File(it).readBytes()))) }
            org.robolectric.Shadows.shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        }
        val text = System.getProperty("lexi.text")
        val intent = if (text == null) {
            Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(app, ProcessTextActivity::class.java).setAction(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, text)
        }
        ActivityScenario.launch<androidx.activity.ComponentActivity>(intent).use { scenario ->
            pause(System.getProperty("lexi.wait", "3000").toLong())
            System.getProperty("lexi.steps").orEmpty().split(';').filter { it.isNotBlank() }.forEach { step ->
                val (action, argument) = step.split(':', limit = 2).let { it[0].trim() to it.getOrElse(1) { "" } }
                println("step: $step")
                when {
                    action == "click" -> node(argument).performClick()
                    action == "click1" -> compose.onAllNodes(hasText(argument))[0].performClick()
                    action == "desc" -> compose.onAllNodes(hasContentDescription(argument))[0].performClick()
                    action == "tap" -> tapWord(argument)
                    action == "check" -> compose.onAllNodes(isToggleable())[argument.toInt() - 1].performClick()
                    action == "answer" -> scenario.onActivity { answer(it, argument) }
                    action == "started" -> scenario.onActivity {
                        val next = org.robolectric.Shadows.shadowOf(it).peekNextStartedActivity()
                        println("started: ${next?.action} ${next?.data} ${next?.component?.className} ${next?.extras?.keySet()?.associateWith { key -> next.extras?.get(key) }}; finishing: ${it.isFinishing}")
                    }
                    // In the Android settings screen the app opened, the person allows it to install apps.
                    action == "allow" -> org.robolectric.Shadows.shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    action == "keyboard" -> scenario.onActivity { keyboard(it.window.decorView) }
                    action.startsWith("type") -> compose.onAllNodes(hasSetTextAction())[action.removePrefix("type").toIntOrNull()?.minus(1) ?: 0].performTextInput(argument)
                    action == "clear" -> compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
                    action == "scroll" -> node(argument).performScrollTo()
                    action == "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    action == "wait" -> {
                        // The main looper's and Compose's clocks follow the wait, so snackbars and other timed UI end.
                        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(argument.toLong()))
                        compose.mainClock.advanceTimeBy(argument.toLong())
                        pause(argument.toLong())
                    }
                    action == "tree" -> compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, _ -> println(compose.onAllNodes(isRoot())[i].printToString()) }
                    action == "shot" -> scenario.onActivity { shot(it, "lexi-$argument.png") }
                }
                pause(500)
            }
            scenario.onActivity { shot(it, "lexi-start.png") }
        }
    }

    private fun node(text: String): SemanticsNodeInteraction {
        // The exact text first (the last one, as a dialog stands above the page), else a text that
        // holds it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val exact = compose.onAllNodes(hasText(text))
        return if (exact.fetchSemanticsNodes().isNotEmpty()) exact[exact.fetchSemanticsNodes().size - 1] else compose.onAllNodes(hasText(text, substring = true))[0]
    }

    private fun tapWord(word: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(word, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(hasText(word, substring = true))[0]
        val layouts = mutableListOf<androidx.compose.ui.text.TextLayoutResult>()
        node.fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsActions.GetTextLayoutResult].action?.invoke(layouts)
        val layout = layouts.first()
        val box = layout.getBoundingBox(layout.layoutInput.text.text.indexOf(word))
        node.performTouchInput { click(box.center) }
    }

    /** Robolectric has no picker, camera or document screens: the one the app started answers with [path]. */
    private fun answer(activity: android.app.Activity, path: String) {
        val shadow = org.robolectric.Shadows.shadowOf(activity)
        val started = shadow.nextStartedActivityForResult
        println("answering ${started.intent.action} with $path")
        // A camera writes the photo into the uri the app handed it.
        started.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, android.net.Uri::class.java)?.let { output ->
            activity.contentResolver.openOutputStream(output)!!.use { File(path).inputStream().use { input -> input.copyTo(it) } }
        }
        shadow.receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(File(path).absoluteFile)))
    }

    /** Robolectric has no soft keyboard: the window gets the insets one would take. */
    private fun keyboard(view: android.view.View) {
        val ime = androidx.core.view.WindowInsetsCompat.Type.ime()
        val insets = androidx.core.view.WindowInsetsCompat.Builder()
            .setInsets(ime, androidx.core.graphics.Insets.of(0, 0, 0, view.height / 3)).setVisible(ime, true).build()
        androidx.core.view.ViewCompat.dispatchApplyWindowInsets(view, insets)
    }

    private fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun shot(activity: android.app.Activity, name: String) {
        if (activity.isFinishing) return println("$name: the activity has finished")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Every window on screen, dialogs included, drawn in order at its place.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        views.filterIsInstance<android.view.View>().filter { it.isShown }.forEach { root ->
            // A dialog's window is centred on the screen.
            val x = if (root === view) 0 else (view.width - root.width) / 2
            val y = if (root === view) 0 else (view.height - root.height) / 2
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/$name")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
