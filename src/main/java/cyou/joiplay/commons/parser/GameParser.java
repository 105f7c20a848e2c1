package cyou.joiplay.commons.parser;

import cyou.joiplay.commons.models.Game;

import org.json.JSONException;
import org.json.JSONObject;

public class GameParser {

    /**
     * Fills the game from JSON whose keys are its field names; a key that is absent leaves its
     * field as it was. Throws when the string is not a JSON object.
     */
    public static void parse(Game game, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // A key that is present overwrites the field. A non-string value is taken as its text
        // form.
        game.id = object.optString("id", game.id);
        game.title = object.optString("title", game.title);
        game.type = object.optString("type", game.type);
        game.execFile = object.optString("execFile", game.execFile);
        game.folder = object.optString("folder", game.folder);
    }
}
