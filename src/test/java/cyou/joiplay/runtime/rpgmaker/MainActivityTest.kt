/*
 * Launches MainActivity with a game JSON and checks the mkxp.json it writes to the external files
 * dir. gameFolder must come from the intent and every other key must equal the Config() defaults.
 * SE.sourceCount and midi.soundFont are checked on their own, and the gamepad view must be the
 * first child of the content frame.
 */
package cyou.joiplay.runtime.rpgmaker

import android.content.Intent
import android.view.ViewGroup

import cyou.joiplay.commons.joipad.VirtualGamepadView

import java.io.File

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun startWritesMkxpJsonWithTheGameFolderAndShowsTheGamepad() {
    val game = JSONObject()
      .put("id", "g1")
      .put("title", "Test Game")
      .put("type", "rpgmxp")
      .put("execFile", "Game.exe")
      .put("folder", folder.root.path)
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
      .putExtra("game", game.toString())
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // Present once setup() returns, so the file is written during activity startup.
    val written = JSONObject(File(activity.getExternalFilesDir(null), "mkxp.json").readText())
    assertEquals(folder.root.path, written.getString("gameFolder"))
    val defaults = Config().toJSONObject()
    for (key in defaults.keys()) {
      // Compared as strings, so a number read back as another numeric type still matches; the key
      // name labels any failure.
      if (key != "gameFolder") assertEquals(key, defaults.get(key).toString(), written.get(key).toString())
    }
    assertEquals(6, written.getInt("SE.sourceCount"))
    assertTrue(written.has("midi.soundFont"))
    val content = activity.findViewById<ViewGroup>(android.R.id.content)
    assertTrue(content.getChildAt(0) is VirtualGamepadView)
  }
}
