/*
 * Holds launch settings as package-private fields with defaults, turns them into one flat JSON
 * object, and writes it to mkxp.json in the app's external files directory. Callers set fields
 * directly and then call save, which calls toJSONObject; nothing is read back from disk here.
 * Scalars map to keys of the same name except the midi_ and SE_ ones, and each list becomes a JSON
 * array of its strings.
 */
package cyou.joiplay.runtime.rpgmaker;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * A field reaches mkxp.json only if toJSONObject has a put for it, so a new setting needs both
     * a field and a put.
     */
    int rgssVersion = 0;

    boolean debugMode = false;
    boolean cheats = false;
    boolean enablePostloadScripts = true;

    boolean useMiniz = false;

    boolean hideMKXP = false;
    boolean printFPS = false;

    boolean winResizable = false;

    boolean fullscreen = false;
    boolean fixedAspectRatio = true;
    boolean smoothScaling = true;

    boolean vsync = false;

    int defScreenW = 0;
    int defScreenH = 0;

    String windowTitle = "";

    int fixedFramerate = 0;

    boolean fastForward = false;
    int fastForwardSpeed = 1;

    boolean frameSkip = false;
    boolean syncToRefreshrate = false;

    boolean animateAutotiles = false;

    String verticalScreenAlign = "center";

    boolean integerScalingActive = false;
    boolean integerScalingLastMile = false;

    /**
     * Written as a JSON number; a NaN or infinite value makes toJSONObject throw JSONException,
     * since org.json rejects those.
     */
    double fontScale = 0.7;

    String customFont = "";
    boolean solidFonts = false;

    boolean subImageFix = true;
    boolean enableBlitting = true;
    int maxTextureSize = 0;
    String gameFolder = ".";

    boolean copyText = false;
    boolean anyAltToggleFS = false;
    boolean enableReset = true;
    boolean allowSymlinks = false;

    String dataPathOrg = "";
    String dataPathApp = "";

    String iconPath = "";
    String execName = "Game";
    String titleLanguage = "";

    /**
     * Java names can't hold dots, so the underscore in these and in SE_sourceCount becomes a dot
     * in the key, e.g. midi_soundFont is written as midi.soundFont.
     */
    String midi_soundFont = "";
    boolean midi_chorus = false;
    boolean midi_reverb = false;

    int SE_sourceCount = 6;

    boolean pathCache = true;
    boolean prebuiltPathCache = true;
    boolean fastPathEnum = true;

    boolean useUnpackedScripts = true;
    String customScript = "";
    boolean useScriptNames = false;

    /**
     * Lists default to empty and are then written as [] rather than left out; element order is
     * kept.
     */
    ArrayList<String> preloadScripts = new ArrayList<>();
    ArrayList<String> postloadScripts = new ArrayList<>();
    ArrayList<String> rtps = new ArrayList<>();
    ArrayList<String> patches = new ArrayList<>();

    ArrayList<String> fontSubs = new ArrayList<>();
    ArrayList<String> SDLControllerMappings = new ArrayList<>();
    ArrayList<String> rubyLoadpaths = new ArrayList<>();

    /**
     * Builds a fresh object on each call, so later field changes do not show in an object already
     * returned.
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject map = new JSONObject();
        map.put("rgssVersion", rgssVersion);
        map.put("debugMode", debugMode);
        map.put("cheats", cheats);
        map.put("enablePostloadScripts", enablePostloadScripts);
        map.put("hideMKXP", hideMKXP);
        map.put("printFPS", printFPS);
        map.put("winResizable", winResizable);
        map.put("fullscreen", fullscreen);
        map.put("fixedAspectRatio", fixedAspectRatio);
        map.put("smoothScaling", smoothScaling);
        map.put("vsync", vsync);
        map.put("defScreenW", defScreenW);
        map.put("defScreenH", defScreenH);
        map.put("windowTitle", windowTitle);
        map.put("fixedFramerate", fixedFramerate);
        map.put("fastForward", fastForward);
        map.put("fastForwardSpeed", fastForwardSpeed);
        map.put("frameSkip", frameSkip);
        map.put("syncToRefreshrate", syncToRefreshrate);
        map.put("animateAutotiles", animateAutotiles);
        map.put("verticalScreenAlign", verticalScreenAlign);
        map.put("integerScalingActive", integerScalingActive);
        map.put("integerScalingLastMile", integerScalingLastMile);
        map.put("fontScale", fontScale);
        map.put("customFont", customFont);
        map.put("solidFonts", solidFonts);
        map.put("subImageFix", subImageFix);
        map.put("enableBlitting", enableBlitting);
        map.put("maxTextureSize", maxTextureSize);
        map.put("gameFolder", gameFolder);
        map.put("copyText", copyText);
        map.put("anyAltToggleFS", anyAltToggleFS);
        map.put("enableReset", enableReset);
        map.put("allowSymlinks", allowSymlinks);
        map.put("dataPathOrg", dataPathOrg);
        map.put("dataPathApp", dataPathApp);
        map.put("iconPath", iconPath);
        map.put("execName", execName);
        map.put("titleLanguage", titleLanguage);
        map.put("midi.soundFont", midi_soundFont);
        map.put("midi.chorus", midi_chorus);
        map.put("midi.reverb", midi_reverb);
        map.put("SE.sourceCount", SE_sourceCount);
        map.put("pathCache", pathCache);
        map.put("prebuiltPathCache", prebuiltPathCache);
        map.put("fastPathEnum", fastPathEnum);
        map.put("useUnpackedScripts", useUnpackedScripts);
        map.put("customScript", customScript);
        map.put("useScriptNames", useScriptNames);
        map.put("useMiniz", useMiniz);

        // The variable is reassigned for each list so every key gets its own array rather than a
        // shared one.
        JSONArray array = new JSONArray();
        for (String value: preloadScripts) {
            array.put(value);
        }
        map.put("preloadScripts", array);

        array = new JSONArray();
        for (String value: postloadScripts) {
            array.put(value);
        }
        map.put("postloadScripts", array);

        array = new JSONArray();
        for (String value: rtps) {
            array.put(value);
        }
        map.put("rtps", array);

        array = new JSONArray();
        for (String value: patches) {
            array.put(value);
        }
        map.put("patches", array);

        array = new JSONArray();
        for (String value: fontSubs) {
            array.put(value);
        }
        map.put("fontSubs", array);

        array = new JSONArray();
        for (String value: SDLControllerMappings) {
            array.put(value);
        }
        map.put("SDLControllerMappings", array);

        array = new JSONArray();
        for (String value: rubyLoadpaths) {
            array.put(value);
        }
        map.put("rubyLoadpaths", array);

        return map;
    }

    void save(Context context) throws IOException, JSONException {
        // Each save replaces the whole file at this fixed path.
        File folder = context.getExternalFilesDir(null);
        String path = folder.getAbsolutePath() + "/mkxp.json";

        File file = new File(path);
        // The old file is deleted and an empty one created before writing, so a failed write
        // leaves no old settings behind.
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        file.deleteOnExit();

        // The stream is closed even if the write throws; the file may then be left partly written.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // The JSON is written as one compact UTF-8 line with no trailing newline.
            fos.write(this.toJSONObject().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
