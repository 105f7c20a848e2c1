package cyou.joiplay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: the host that starts one activity as Android would, with Robolectric as the device.
 * -Dactivity=<class> -Dgame=<game JSON file> [-Dout=<folder>] [-Dseconds=<run time>]
 * [-Dqualifiers=<screen>]. It saves out/screen.png and copies the app's external files (mkxp.json)
 * into out.
 */
@RunWith(RobolectricTestRunner::class)
class RunActivity {

  @Test
  fun run() {
    RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w640dp-h360dp-land"))
    val activityClass = Class.forName(System.getProperty("activity")).asSubclass(Activity::class.java)
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(context, activityClass).putExtra("game", File(System.getProperty("game")).readText())
    val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
    val out = File(System.getProperty("out", "run")).apply { mkdirs() }

    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

    // Lets the activity run, its main thread and its own threads alike.
    val steps = (System.getProperty("seconds", "4").toDouble() * 10).toInt()
    repeat(steps) {
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    context.getExternalFilesDir(null)?.listFiles()?.forEach { it.copyTo(File(out, it.name), true) }
    println("${activityClass.simpleName}: finished=${activity.isFinishing}; wrote ${out.list()?.sorted()} to $out")
  }
}
