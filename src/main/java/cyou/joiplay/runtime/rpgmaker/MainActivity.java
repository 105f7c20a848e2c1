/*
 * Fills a Game from the "game" intent extra, hands its folder to a Config that it saves, then
 * makes the virtual gamepad the whole content and has its layout loaded. On a configuration change
 * it passes the same view to an OrientationLoader.
 */
package cyou.joiplay.runtime.rpgmaker;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import cyou.joiplay.commons.joipad.GamepadLayoutLoader;
import cyou.joiplay.commons.joipad.OrientationLoader;
import cyou.joiplay.commons.joipad.VirtualGamepadView;
import cyou.joiplay.commons.models.Game;
import cyou.joiplay.commons.parser.GameParser;

/**
 * Writes mkxp.json for the native engine from the launcher's game and shows the virtual gamepad,
 * whose keys reach this activity's key dispatch.
 */
public class MainActivity extends Activity {

    private VirtualGamepadView gamepadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Game game = new Game();
        try {
            // An absent or malformed extra throws and is ignored, so the game's fields stay null.
            GameParser.parse(game, getIntent().getStringExtra("game"));
        } catch (Exception e) {
            // Ignore
        }

        Config config = new Config();
        // Only a parsed folder replaces the value Config starts with.
        if (game.folder != null) {
            config.gameFolder = game.folder;
        }
        try {
            // A failed save is printed and startup goes on.
            config.save(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built with this activity as context, so the view's key events reach this activity's
        // dispatchKeyEvent.
        gamepadView = new VirtualGamepadView(this);
        setContentView(gamepadView);
        new GamepadLayoutLoader(gamepadView).load();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity declares it handles; for other changes
        // it recreates the activity and onCreate runs again.
        new OrientationLoader(gamepadView).load();
    }
}
