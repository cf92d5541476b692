package com.dorrilin.emby

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import androidx.test.platform.app.InstrumentationRegistry
import com.dorrilin.emby.diag.AppLog
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The host's part of a run, not a test: Robolectric starts the real TvxApp and MainActivity from
 * the manifest on a 1920x1080 TV screen with native graphics, plays the remote's steps, saves a PNG
 * of the window after each, keeps the main looper turning for `-Dhost.seconds` seconds (so the LAN
 * portals answer from this machine), then prints the app's log files. Started by the README's run
 * command; `mvn test` leaves it out.
 *
 * Steps, one a line, from `-Dhost.steps=FILE` (lines appended while it runs are played too, so
 * `cat >> FILE` in another shell relays standard input): `up`, `down`, `left`, `right`, `ok`,
 * `back`, `text <s>` (typed into the focused field, as the on-screen keyboard would), `wait <ms>`,
 * `shot [name]`; `#` starts a comment. PNGs go to `-Dhost.shots` (default target/host-shots).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    private val keys = mapOf(
        "up" to KeyEvent.KEYCODE_DPAD_UP,
        "down" to KeyEvent.KEYCODE_DPAD_DOWN,
        "left" to KeyEvent.KEYCODE_DPAD_LEFT,
        "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "ok" to KeyEvent.KEYCODE_DPAD_CENTER,
        "back" to KeyEvent.KEYCODE_BACK,
    )

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication() as TvxApp
        val settleMs = (System.getProperty("host.stepMs") ?: "600").toLong()
        val shots = File(System.getProperty("host.shots") ?: "target/host-shots").apply { mkdirs() }
        val steps = readSteps(System.getProperty("host.steps"))

        // A TV has no touch screen: its window is never in touch mode, so the first layout gives the
        // view tree (Compose's host view) the focus; the window then gains input focus as on a device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        println("AppHost: window focus ${activity.hasWindowFocus()}, touch mode ${activity.window.decorView.isInTouchMode}, focused view ${activity.currentFocus?.javaClass?.simpleName}")
        println("AppHost: ${app.javaClass.name} and ${activity.javaClass.name} started; shots in ${shots.absolutePath}")
        var portal = app.container.remotePortalState.value
        println("AppHost: remote-control portal ${portal.status} ${portal.landingUrl.orEmpty()}")
        // Counted from here: loading the classes of a first start can take a while.
        val endAt = System.currentTimeMillis() + (System.getProperty("host.seconds") ?: "20").toLong() * 1000

        // The windows as the window manager stacks them: the activity's, then a dialog's over it. As
        // on a device, the top one that takes keys has the input focus, and the keys go to it; and
        // each window draws when its view root traverses (Robolectric's view root lays out but does
        // not draw, and Compose measures and places its content in its draw pass).
        fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }
        val screen = activity.window.decorView.let { Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)) }
        val drawing = mutableSetOf<View>()
        var keyWindow: View = activity.window.decorView
        fun followWindows() {
            val all = windows()
            all.filter { drawing.add(it) }.forEach { window -> window.viewTreeObserver.addOnPreDrawListener { window.draw(screen); true } }
            val top = all.lastOrNull {
                (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
            } ?: activity.window.decorView
            if (top === keyWindow) return
            keyWindow.viewRootImpl?.windowFocusChanged(false)
            top.viewRootImpl?.windowFocusChanged(true)
            keyWindow = top
        }

        // The main looper's clock follows the wall clock, so the app's delays and animations run
        // as on a device while its other threads serve and fetch.
        fun turn(ms: Long) {
            val until = System.currentTimeMillis() + ms
            do {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                followWindows()
                Thread.sleep(20)
                // This host has no screen for an activity the app starts (导出日志's share sheet, say): it prints it.
                shadowOf(app).nextStartedActivity?.let { started ->
                    val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    println("AppHost: the app starts ${started.action} ${inner?.action.orEmpty()} ${inner?.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java).orEmpty()}")
                }
                val now = app.container.remotePortalState.value
                if (now != portal) {
                    portal = now
                    println("AppHost: remote-control portal ${now.status} ${now.landingUrl.orEmpty()}")
                }
            } while (System.currentTimeMillis() < until)
        }

        var count = 0
        fun shot(label: String) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            // Each window over the activity's, where the window manager placed it, dimming what is behind.
            val place = Rect()
            windows().filter { it !== root }.forEach { window ->
                val params = window.layoutParams as WindowManager.LayoutParams
                if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    canvas.drawColor((params.dimAmount * 255).toInt() shl 24)
                }
                Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, root.width, root.height), params.x, params.y, place)
                canvas.save()
                canvas.translate(place.left.toFloat(), place.top.toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            val name = "%03d-%s.png".format(count++, label.replace(Regex("[^A-Za-z0-9_.-]+"), "_").take(40))
            File(shots, name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("AppHost: saved $name")
        }

        // From a TV remote: its keys come from a real (not virtual) D-pad and keyboard device, which
        // each event names (text fields move focus on D-pad keys only then). Robolectric's events
        // carry their device as it is set on them.
        val source = InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD
        val remote = InputDevice.Builder().setId(7).setName("TV remote").setSources(source).setExternal(true)
            .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
            .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
        fun press(code: Int) {
            val down = SystemClock.uptimeMillis()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                if (action == KeyEvent.ACTION_UP) turn(40)
                val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, remote.id, 0, 0, source)
                shadowOf(event).setDevice(remote)
                keyWindow.viewRootImpl.dispatchInputEvent(event)
            }
        }

        // As the keyboard does: commit the text through the focused view's input connection, or
        // type it key by key when no field has opened one.
        fun type(text: String) {
            val focused = keyWindow.findFocus()
            val connection = focused?.onCreateInputConnection(EditorInfo())
            if (connection != null) {
                connection.beginBatchEdit()
                connection.commitText(text, 1)
                connection.endBatchEdit()
            } else {
                val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
                if (events == null) println("AppHost: no field takes text and no keys type \"$text\"")
                events?.forEach { keyWindow.viewRootImpl.dispatchInputEvent(it) }
            }
        }

        turn(2_000)
        shot("start")
        while (System.currentTimeMillis() < endAt) {
            val line = steps.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                turn(20)
                continue
            }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("AppHost: step $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when {
                word in keys -> press(keys.getValue(word))
                word == "text" -> type(rest)
                word == "wait" -> turn(rest.trim().toLongOrNull() ?: 0)
                word == "shot" -> Unit
                else -> println("AppHost: unknown step \"$line\"")
            }
            turn(settleMs)
            shot(if (word == "shot" && rest.isNotBlank()) rest else line)
        }
        shot("end")
        AppLog.listFiles().forEach { println("==== ${it.name}\n${it.readText()}") }
    }

    /**
     * Lines of the steps file as they come, following it like `tail -f`: Surefire keeps the test
     * JVM's standard input for itself, so typed steps reach the host through the file
     * (`cat >> steps.txt` in another shell).
     */
    private fun readSteps(source: String?): LinkedBlockingQueue<String> {
        val queue = LinkedBlockingQueue<String>()
        if (source.isNullOrBlank()) return queue
        Thread {
            File(source).bufferedReader().use { reader ->
                while (true) {
                    val line = reader.readLine()
                    if (line == null) Thread.sleep(200) else queue.put(line)
                }
            }
        }.apply { isDaemon = true }.start()
        return queue
    }
}
