/*
 * Shows a layout, starts a background report upload for the game named in the "game" extra, and
 * closes itself after three seconds.
 */
package cyou.joiplay.knine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_logactivity);

        Intent intent = this.getIntent();
        if (intent != null) {
            // The report is built and sent off the main thread with the application context, so it
            // can go on after the activity finishes; the upload result is ignored.
            new Thread(() -> {
                String game = intent.getStringExtra("game");
                LogGenerator generator = new LogGenerator(getApplicationContext(), game);
                generator.upload();
            }).start();
        }

        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 3000);

    }
}
