/*
 * Builds a dialog for remapping the buttons of attached external controllers to other key codes
 * for one game, and stores the mapping as JSON. The KeyMappingAdapter constructor first loads any
 * saved keymap.json into its list. It then adds an entry for each known button that a connected
 * external, non-virtual device reports. The list view shows one row per entry, and tapping a row
 * opens a picker that replaces that entry and re-sorts the list. Saving serializes the whole list
 * and writes it on an IO coroutine, so the onSaved callback can run before the file is on disk.
 */
package cyou.joiplay.commons.joipad

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Environment
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import cyou.joiplay.commons.R
import cyou.joiplay.commons.models.Game
import cyou.joiplay.commons.models.KeyMap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object KeyMappingDialog {

    /**
     * Edits live only in the adapter's list, so Cancel discards them: nothing is written until the
     * positive button calls saveConfig.
     */
    public fun showControllerRemapDialog(context: Context, item: Game, onSaved: () -> Unit) {
        val adapter = KeyMappingAdapter(context, item)
        val listView = ListView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            this.adapter = adapter

            // setPadding takes pixels, so this vertical padding does not scale with screen
            // density.
            setPadding(0, 16, 0, 16)
        }

        val dialog = AlertDialog.Builder(context)
            .setView(listView)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.save) { dialog, _ ->
                adapter.saveConfig()
                // saveConfig only launches the write and returns, and it logs its own failures, so
                // onSaved runs even when the file is not (yet) written.
                onSaved()
                dialog.dismiss()
            }
            .create()

        // Row taps are handled by the click listener that getView sets on each row's container.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, l -> }
        dialog.show()
    }

    public class KeyMappingAdapter(private val context: Context, private val game: Game) :
        BaseAdapter() {
        /**
         * Holds loaded entries first, then scanned ones, kept sorted by button code after
         * construction.
         */
        private val list: MutableList<KeyMap> = mutableListOf()
        /**
         * Buttons probed on every qualifying device; any button a device lacks gets no row.
         */
        private val knownKeys =
            listOf(
                KeyEvent.KEYCODE_DPAD_CENTER,

                KeyEvent.KEYCODE_CHANNEL_UP,
                KeyEvent.KEYCODE_CHANNEL_DOWN,

                KeyEvent.KEYCODE_BUTTON_A,
                KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_C,
                KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_Z,

                KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_R2,
                KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_L2,

                KeyEvent.KEYCODE_BUTTON_START,
                KeyEvent.KEYCODE_BUTTON_SELECT,

                KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_THUMBR
            )

        /**
         * loadConfig must run before the device scan so that saved entries suppress duplicates
         * from the scan.
         */
        init {
            loadConfig()
            for (deviceId in InputDevice.getDeviceIds()) {
                val device = InputDevice.getDevice(deviceId)
                if (device == null) {
                    continue
                }

                // Built-in input devices are skipped, as are devices whose external status cannot
                // be determined (see isExternal).
                if (!isExternal(device)) {
                    continue
                }

                val name = device.name
                // Case-insensitive substring match, e.g. a device named "Virtual-Pad" lowercases
                // to "virtual-pad" and is skipped.
                if (name.lowercase().contains("virt")) {
                    continue
                }

                for (k in knownKeys) {
                    // hasKeys returns one boolean per queried key code, so first() is the answer
                    // for k alone.
                    if (device.hasKeys(k).first()) {
                        // A button already present, from the saved file or from an earlier device,
                        // is not added again, so with two pads that both have BUTTON_A only the
                        // first one's name is kept.
                        var contains = false
                        for (keymap in list) {
                            if (keymap.button == k) {
                                contains = true
                            }
                        }

                        if (!contains) {
                            // No entry for k exists at this point, so getDefaultMapping falls
                            // through to its built-in table.
                            list.add(KeyMap(k, getDefaultMapping(k), name))
                        }
                    }
                }
            }

            if (list.size > 1) {
                // Orders rows by button code so the list layout does not depend on device
                // enumeration order.
                list.sortWith(SpecialSortBy())
            }
        }

        public fun saveConfig() {
            Log.d("KeyMappingAdapter", "Saving keymap")
            try {
                // When the game folder lies under the external storage root, the keymap is stored
                // beside the game; otherwise it goes under JoiPlay/games/<id> at that root.
                var fn = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                    game.folder + "/keymap.json"
                } else {
                    Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/games/" + game.id + "/keymap.json"
                }
                val file = File(fn)
                if (!file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }

                // The JSON is built synchronously from the current list, so later edits do not
                // change what this write stores.
                val jsonArray = JSONArray()

                for (keymap in list) {
                    val jsonObject = JSONObject()
                    jsonObject.put("button", keymap.button)
                    jsonObject.put("keycode", keymap.keycode)
                    jsonObject.put("device", keymap.device)
                    jsonArray.put(jsonObject)
                }

                // The write runs off the main thread; its errors are only printed, while the outer
                // catch covers only path and JSON construction.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        file.writeText(jsonArray.toString(4))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            } catch (e: Exception) {
                Log.d("KeyMappingDialog", Log.getStackTraceString(e))
            }
        }

        private fun loadConfig() {
            Log.d("KeyMappingAdapter", "Loading keymap")
            try {
                // Must resolve the same path as saveConfig, or saved mappings will not be found.
                var fn = if (game.folder.startsWith(Environment.getExternalStorageDirectory().absolutePath)) {
                    game.folder + "/keymap.json"
                } else {
                    Environment.getExternalStorageDirectory().absolutePath + "/JoiPlay/games/" + game.id + "/keymap.json"
                }

                var file = File(fn)
                // A missing file leaves the list empty; a malformed file throws here, is logged,
                // and keeps whatever entries were parsed before the bad one.
                if (file.exists()) {
                    val fileContent = file.readText()

                    val jsonArray = JSONArray(fileContent)
                    for (i in 0..<jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // Every object must carry integer button and keycode fields and a string
                        // device field.
                        val button = jsonObject.getInt("button")
                        val keycode = jsonObject.getInt("keycode")
                        val device = jsonObject.getString("device")

                        list.add(KeyMap(button, keycode, device))
                    }

                    for (keymap in list) {
                        Log.d("KeyMappingAdapter", "${KeyEvent.keyCodeToString(keymap.button)} -> ${KeyEvent.keyCodeToString(keymap.keycode)}")
                    }
                }

            } catch (e: Exception) {
                Log.d("KeyMappingDialog", Log.getStackTraceString(e))
            }
        }

        /**
         * Returns the saved target for key if one is listed, otherwise a built-in default.
         */
        private fun getDefaultMapping(key: Int): Int {
        for (keymap in list) {
                if (keymap.button == key) {
                    return keymap.keycode
                }
            }

            // For example, BUTTON_A maps to ENTER, BUTTON_X to ESCAPE, and an unlisted button such
            // as BUTTON_B maps to itself.
            return when (key) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A -> KeyEvent.KEYCODE_ENTER
                KeyEvent.KEYCODE_BUTTON_X -> KeyEvent.KEYCODE_ESCAPE
                KeyEvent.KEYCODE_CHANNEL_UP -> KeyEvent.KEYCODE_ENTER
                KeyEvent.KEYCODE_CHANNEL_DOWN -> KeyEvent.KEYCODE_ESCAPE
                else -> key
            }
        }

        fun isExternal(inputDevice: InputDevice): Boolean {
            // Greater than P means Android Q or later, where isExternal is public.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                return inputDevice.isExternal
            } else {
                // Not public API before Q, so it is called through reflection
                try {
                    val method = InputDevice::class.java.getMethod("isExternal")
                    // Any reflection failure returns false, which makes the scan treat the device
                    // as built-in.
                    return method.invoke(inputDevice) as Boolean
                }
                catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        /**
         * The id is the position, so ids are not stable across re-sorting.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView

            val item = list[position]

            // Inflates only when there is no recycled row to reuse.
            if (rowView == null) {
                val inflater = LayoutInflater.from(context)
                rowView = inflater.inflate(R.layout.card_keymapping_item, parent, false)
            }

            val button = rowView.findViewById<TextView>(R.id.card_keymapping_item_button_text)
            val keycode = rowView.findViewById<TextView>(R.id.card_keymapping_item_keycode_text)
            val device = rowView.findViewById<TextView>(R.id.card_keymapping_item_device_text)

            // For example, KEYCODE_BUTTON_A is shown as BUTTON_A.
            button.text = keyCodeToShortString(item.button)
            keycode.text = keyCodeToShortString(item.keycode)
            device.text = item.device

            // The listener is reinstalled on each bind so that a recycled row captures its current
            // item.
            rowView.findViewById<LinearLayout>(R.id.card_catalog_big_home_item_container).setOnClickListener {
                val keyList = context.resources.getStringArray(R.array.key_array)

                AlertDialog.Builder(context)
                    .setSingleChoiceItems(keyList, 0) { dialog, which ->
                        list.remove(item)
                        // The old entry is replaced with a new one that keeps its button and
                        // device; the key_array entries must be KeyEvent names without the
                        // KEYCODE_ prefix.
                        list.add(KeyMap(item.button, this.shortStringToKeyCode(keyList[which]), item.device))
                        if (list.size > 1) {
                            // Re-sorting puts the replaced entry back at its button's position,
                            // since add appended it at the end.
                            list.sortWith(ViewSortBy())
                        }
                        dialog.dismiss()
                        // Refreshes the rows; nothing is persisted until saveConfig runs.
                        notifyDataSetChanged()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }

            return rowView
        }

        public fun keyCodeToShortString(keyCode: Int): String {
            val str = KeyEvent.keyCodeToString(keyCode)
            return str.removePrefix("KEYCODE_")
        }

        /**
         * Inverse of keyCodeToShortString, e.g. "ENTER" becomes KEYCODE_ENTER.
         */
        public fun shortStringToKeyCode(string: String): Int {
            return KeyEvent.keyCodeFromString("KEYCODE_$string")
        }

        private class SpecialSortBy : Comparator<KeyMap> {
            /**
             * Ascending by button code; ViewSortBy below gives the same order.
             */
            override fun compare(a: KeyMap, b: KeyMap) = compareValuesBy(a, b, KeyMap::button)
        }

        private class ViewSortBy : Comparator<KeyMap> {
            override fun compare(a: KeyMap, b: KeyMap) = compareValuesBy(a, b, KeyMap::button)
        }
    }
}
