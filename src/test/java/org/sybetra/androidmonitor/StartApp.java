package org.sybetra.androidmonitor;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.StubServer;

/**
 * Starts the app as the launcher does: the server stand-in on the address of R.string.server_url,
 * then MainActivity under Robolectric, and prints what the screen shows. With -Duid=..., types
 * that UID and presses Register. Run by the README's start command; surefire skips it otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Path uploads = Paths.get("target/server-uploads.txt");
        Files.deleteIfExists(uploads);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int port = Uri.parse(activity.getString(R.string.server_url)).getPort();
        StubServer server = new StubServer(port, "YOUR_CLIENT_API_KEY", uploads);
        try {
            print(activity);
            String uid = System.getProperty("uid");
            if (uid != null) {
                System.out.println("> typing " + uid + " and pressing Register");
                EditText input = activity.requireViewById(R.id.uid_input);
                input.setText(uid);
                Button register = activity.requireViewById(R.id.button_first);
                register.performClick();
                while (!register.isEnabled()) {
                    ShadowLooper.idleMainLooper();
                }
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage());
                }
                print(activity);
            }
            MainActivity.getUploader().wakeSignal.release();
            Thread.sleep(2000);
            if (Files.exists(uploads)) {
                System.out.println("The server stand-in received these logs:\n" + Files.readString(uploads));
            }
        } finally {
            server.stop();
        }
    }

    private static void print(MainActivity activity) {
        TextView label = activity.requireViewById(R.id.version_label);
        EditText input = activity.requireViewById(R.id.uid_input);
        Button register = activity.requireViewById(R.id.button_first);
        View record = activity.requireViewById(R.id.record_button);
        System.out.println("=== " + activity.getString(R.string.app_name) + " ===");
        System.out.println("[" + label.getText() + "]");
        System.out.println("UID field: \"" + input.getText() + "\" (hint: " + input.getHint() + ")");
        System.out.println("Button: " + register.getText() + (register.isEnabled() ? "" : " (disabled)"));
        System.out.println("Record button: " + (record.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
