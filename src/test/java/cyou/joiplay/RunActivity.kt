package cyou.joiplay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import cyou.joiplay.commons.joipad.touch

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Not a test: the host that starts one activity as Android would, with Robolectric as the device.
 * -Dactivity=<class> -Dgame=<game JSON file> [-Dout=<folder>] [-Dseconds=<run time>]
 * [-Dqualifiers=<screen>] [-Dtouches=<steps>] [-Drestart=true]. Touch steps, split by ';', go to the
 * dialog on top or else the screen: "x,y" taps, "x,y,ms" holds for ms, "x,y>x2,y2" drags, "back"
 * closes the dialog. Then restart stops the activity and starts it anew. It saves out/screen.png,
 * out/dialog.png while a dialog shows, and copies the app's external files (mkxp.json) into out.
 */
@RunWith(RobolectricTestRunner::class)
class RunActivity {

  @Test
  fun run() {
    // By default the screen is a 640 by 360 dp landscape.
    RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w640dp-h360dp-land"))
    // A class that is not an Activity throws here.
    val activityClass = Class.forName(System.getProperty("activity")).asSubclass(Activity::class.java)
    val context = RuntimeEnvironment.getApplication()
    // The whole file goes in as the "game" extra that MainActivity parses.
    val intent = Intent(context, activityClass).putExtra("game", File(System.getProperty("game")).readText())
    var controller = Robolectric.buildActivity(activityClass, intent).setup()
    val out = File(System.getProperty("out", "run")).apply { mkdirs() }

    for (step in System.getProperty("touches", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      // Only a dialog still showing takes touches. A dismissed one falls back to the activity
      // window.
      val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
      val target = (dialog?.window ?: controller.get().window).decorView
      // "x,y>x2,y2" gives four numbers. "back" gives none and uses none.
      val numbers = step.split(",", ">").mapNotNull { it.trim().toFloatOrNull() }
      when {
        step == "back" -> dialog?.dismiss()
        ">" in step -> {
          touch(target, MotionEvent.ACTION_DOWN, numbers[0], numbers[1])
          // This moves in fifths, so from x 100 to 200 it sends 120, 140, 160, 180 and 200.
          for (i in 1..5) {
            touch(target, MotionEvent.ACTION_MOVE, numbers[0] + (numbers[2] - numbers[0]) * i / 5, numbers[1] + (numbers[3] - numbers[1]) * i / 5)
          }
          touch(target, MotionEvent.ACTION_UP, numbers[2], numbers[3])
        }
        else -> {
          touch(target, MotionEvent.ACTION_DOWN, numbers[0], numbers[1])
          // A plain tap holds for 50 ms, below the long-press timeout. Advancing the clock lets a
          // longer hold fire it.
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(numbers.getOrElse(2) { 50f }.toLong()))
          touch(target, MotionEvent.ACTION_UP, numbers[0], numbers[1])
        }
      }
      // Idling after each step lets posted work run and dialogs appear before the next one.
      shadowOf(Looper.getMainLooper()).idle()
    }
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { save(it.window!!.decorView, File(out, "dialog.png")) }
    if (System.getProperty("restart") == "true") {
      // The same intent starts a fresh activity. Saved preferences persist within the run.
      controller.pause().stop().destroy()
      controller = Robolectric.buildActivity(activityClass, intent).setup()
    }
    val activity = controller.get()
    save(activity.window.decorView, File(out, "screen.png"))

    // Lets the activity run, its main thread and its own threads alike.
    val steps = (System.getProperty("seconds", "4").toDouble() * 10).toInt()
    repeat(steps) {
      // The real sleep lets other threads work while the main looper's clock advances by the same
      // amount.
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    context.getExternalFilesDir(null)?.listFiles()?.forEach { it.copyTo(File(out, it.name), true) }
    println("${activityClass.simpleName}: finished=${activity.isFinishing}; wrote ${out.list()?.sorted()} to $out")
  }

  private fun save(view: View, file: File) {
    // A view with zero width or height makes this throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
