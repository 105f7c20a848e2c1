/*
 * Tests crash-report upload against a local HttpServer whose URL is passed through the
 * "knine.endpoint" system property. The handler queues every request body and answers with the
 * current status. The first test builds a game folder, launches LogActivity, reads the "log" field
 * of the posted JSON, then checks that the activity finishes at 3 s of looper time. The second
 * test calls LogUploader.upload directly with a 500 answer and with no server.
 */
package cyou.joiplay.knine

import android.content.Intent
import android.os.Looper

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * A blocking queue because the handler runs on a server thread while the test thread waits.
   */
  private val bodies = LinkedBlockingQueue<String>()
  private var status = 200
  /**
   * Port 0 takes any free port, and backlog 0 uses the default queue length.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      bodies += exchange.requestBody.readBytes().decodeToString()
      // Length −1 means the response has no body.
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    }
    start()
    // Set once the port is known; the "/" context accepts the /knine.php path.
    System.setProperty("knine.endpoint", "http://127.0.0.1:${address.port}/knine.php")
  }

  @After
  fun stopServer() {
    server.stop(0)
    // Cleared so that the endpoint does not leak into other tests.
    System.clearProperty("knine.endpoint")
  }

  @Test
  fun reportWithTheGameFilesIsPostedAndTheActivityClosesAfterThreeSeconds() {
    File(folder.root, "Game.exe").writeText("MZ")
    File(folder.root, "log.txt").writeText("Error at line 3\n")
    File(folder.root, "Game.ini").writeText("[Game]\nTitle=Demo Quest\n")
    // Shares the .txt extension, but its text must stay out of the report.
    File(folder.root, "notes.txt").writeText("not a log\n")
    File(folder.root, "trace.txt").mkdir() // a log-named entry that can't be read is left out
    // Non-ASCII title checks that the text survives encoding on its way to the server.
    val game = JSONObject().put("title", "Démo Quest 日本").put("type", "rpgmxp").put("folder", folder.root.path)
    val intent = Intent(RuntimeEnvironment.getApplication(), LogActivity::class.java).putExtra("game", game.toString())
    val activity = Robolectric.buildActivity(LogActivity::class.java, intent).setup().get()

    // Waits up to 20 s; a timeout gives null, and !! then fails the test.
    val report = JSONObject(bodies.poll(20, TimeUnit.SECONDS)!!).getString("log")
    for (part in listOf(
      "======App Info======", "Version: 1.22.00-patreon", "======Device Info======", "Title: Démo Quest 日本",
      "EXE files: Game.exe;", "------log.txt------\nError at line 3", "------Game.ini------\n[Game]\nTitle=Demo Quest")) {
      assertTrue(part, report.contains(part))
    }
    assertFalse(report.contains("not a log"))

    // The report is posted by now, but the activity must still be open at 2900 ms and finishing at
    // 3000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
    assertFalse(activity.isFinishing)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun uploadFailsWhenTheServerAnswersOtherThan200OrCannotBeReached() {
    status = 500
    assertFalse(LogUploader.upload("report"))
    // The body is still delivered even though the answer is 500.
    assertTrue(bodies.poll()!!.contains("report"))
    server.stop(0)
    // With the server stopped the connection fails, and upload must return false rather than
    // throw.
    assertFalse(LogUploader.upload("report"))
  }
}
