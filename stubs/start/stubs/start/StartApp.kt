/*
 * The app's start here (README): starts the backend stand-in on ApiClient's default address and opens
 * the app under Robolectric, its host here, from the launcher activity that the manifest names, as
 * Android would. It prints the texts of the screen the user lands on and writes a screenshot of it to
 * target/screenshots/start.png. Run: mvn -q test -Dtest=StartApp
 */
package stubs.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer().start()
        try {
            val app = RuntimeEnvironment.getApplication()
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var activity: Activity? = null
            // As on Android: an activity that finishes in onCreate is not resumed; the one it started is.
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val controller = Robolectric.buildActivity(type, intent).create()
                activity = controller.get()
                println("[start] ${type.simpleName} created")
                if (!activity.isFinishing) {
                    controller.start().postCreate(null).resume().visible()
                    break
                }
                intent = shadowOf(activity).nextStartedActivity
            }
            shadowOf(Looper.getMainLooper()).idle()
            val root = activity!!.window.decorView
            println("[start] ${activity.javaClass.simpleName} shows:")
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] screenshot: ${out.absolutePath}")
        } finally {
            backend.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is EditText) println("  [field] ${view.hint ?: ""} ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
