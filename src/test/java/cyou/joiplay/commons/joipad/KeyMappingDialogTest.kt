/*
 * Robolectric tests for KeyMappingDialog.showControllerRemapDialog. Fake external controllers are
 * registered with the shadow InputManager, the dialog is opened, and its single ListView is read
 * back as KeyMap rows. The first test remaps a row, waits for keymap.json to appear in the game
 * folder, then reopens the dialog to check that the new key is loaded. The second test checks that
 * default rows come only from real controllers, and that a saved file for a game outside external
 * storage is read up to a malformed entry.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.hardware.input.InputManager
import android.os.Environment
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_BUTTON_B
import android.view.KeyEvent.KEYCODE_BUTTON_X
import android.view.KeyEvent.KEYCODE_BUTTON_Y
import android.view.KeyEvent.KEYCODE_CHANNEL_DOWN
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.KeyEvent.KEYCODE_SPACE
import android.widget.LinearLayout
import android.widget.ListView

import cyou.joiplay.commons.R
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.KeyMap

import java.io.File

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class KeyMappingDialogTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Built during construction, so each test method gets a fresh activity.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * The dialog is expected to build one default row for each key that a device reports.
   */
  private fun addController(id: Int, name: String, vararg keys: Int) {
    val inputManager = shadowOf(activity.getSystemService(InputManager::class.java))
    inputManager.addInputDevice(InputDevice.Builder().setId(id).setName(name).setExternal(true).build())
    inputManager.addInputDeviceKeys(id, keys)
  }

  /**
   * The id "g1" matches the JoiPlay/games/g1 path used by the second test.
   */
  private fun game(folder: String) = Game().apply {
    id = "g1"
    this.folder = folder
  }

  /** Opens the dialog and returns its rows. */
  private fun open(game: Game): Pair<AlertDialog, ListView> {
    KeyMappingDialog.showControllerRemapDialog(activity, game) {}
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    // single() fails unless the dialog holds exactly one ListView.
    return dialog to descendants(dialog.window!!.decorView).filterIsInstance<ListView>().single()
  }

  /**
   * Rows are read in adapter order, so the first assertion also checks their order.
   */
  private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) as KeyMap }

  @Test
  fun aRemappedRowIsSavedToKeymapJsonAndShownAgain() {
    addController(7, "Test Pad", KEYCODE_BUTTON_A, KEYCODE_BUTTON_B)
    // Under external storage, so keymap.json is expected inside game.folder itself.
    val game = game(File(Environment.getExternalStorageDirectory(), "games/demo").path)
    val (dialog, list) = open(game)
    assertEquals(
      listOf(KeyMap(KEYCODE_BUTTON_A, KEYCODE_ENTER, "Test Pad"), KeyMap(KEYCODE_BUTTON_B, KEYCODE_BUTTON_B, "Test Pad")),
      rows(list))

    // Row 1 is the BUTTON_B row; clicking its container opens a list of key names.
    list.adapter.getView(1, null, list).findViewById<LinearLayout>(R.id.card_catalog_big_home_item_container).performClick()
    val keys = activity.resources.getStringArray(R.array.key_array)
    // The list positions follow R.array.key_array, so the index of "SPACE" picks the space key.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(keys.indexOf("SPACE"))
    // Confirming the outer dialog is what triggers the save.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()

    val file = File(game.folder, "keymap.json")
    // The file is written on Dispatchers.IO after the dialog has closed.
    val deadline = System.currentTimeMillis() + 10_000
    // Retries until the whole file parses, or for up to 10 s; a missing or half-written file both
    // count as failures.
    while (runCatching { JSONArray(file.readText()) }.isFailure && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // Index 1 relies on the file keeping the row order shown in the dialog.
    val saved = JSONArray(file.readText()).getJSONObject(1)
    assertEquals(KEYCODE_BUTTON_B, saved.getInt("button"))
    assertEquals(KEYCODE_SPACE, saved.getInt("keycode"))

    // A second dialog on the same game must read the saved SPACE back.
    assertEquals(KEYCODE_SPACE, rows(open(game).second)[1].keycode)
  }

  @Test
  fun defaultsSkipVirtualDevicesAndKeepSavedRowsBeforeABadEntry() {
    // CHANNEL_DOWN is not a gamepad button, yet it is still expected as a default row mapped to
    // ESCAPE.
    addController(8, "Arcade Stick", KEYCODE_BUTTON_A, KEYCODE_BUTTON_X, KEYCODE_CHANNEL_DOWN)
    // Every key of this device must be left out of the rows.
    addController(9, "Virtual Keys", KEYCODE_BUTTON_Y)
    // A temp folder lies outside external storage, so the saved map is taken from
    // JoiPlay/games/<id> instead.
    val outside = game(folder.root.path)
    val saved = File(Environment.getExternalStorageDirectory(), "JoiPlay/games/g1/keymap.json")
    saved.parentFile!!.mkdirs()
    // The first entry replaces the default BUTTON_A row, device name included; the second entry
    // has a non-numeric button and no keycode.
    saved.writeText("""[{"button": $KEYCODE_BUTTON_A, "keycode": $KEYCODE_SPACE, "device": "Old Pad"}, {"button": "bad"}]""")

    val rows = rows(open(outside).second)
    // Sorted because row order is not part of this check.
    assertEquals(
      listOf(
        KeyMap(KEYCODE_BUTTON_A, KEYCODE_SPACE, "Old Pad"),
        KeyMap(KEYCODE_BUTTON_X, KEYCODE_ESCAPE, "Arcade Stick"),
        KeyMap(KEYCODE_CHANNEL_DOWN, KEYCODE_ESCAPE, "Arcade Stick")),
      rows.sortedBy { it.button })
    assertTrue(rows.none { it.button == KEYCODE_BUTTON_Y })
  }
}
