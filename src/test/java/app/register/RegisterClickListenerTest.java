package app.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.sybetra.androidmonitor.MainActivity;
import org.sybetra.androidmonitor.R;

import java.nio.file.Files;
import java.nio.file.Path;

import app.core.SecretStore;
import app.net.ApiResult;
import network.ServerUrls;
import server.StubServer;

/** Registration through the register screen of the real MainActivity, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterClickListenerTest {
    private StubServer server;
    private MainActivity activity;
    private String shownWhileRegistering;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = startServer("YOUR_CLIENT_API_KEY");
    }

    private StubServer startServer(String apiKey) throws Exception {
        StubServer started = new StubServer(0, apiKey, Files.createTempFile("uploads", ".txt"));
        ApiResult.getNetworkState().getState().set(new ServerUrls("http://127.0.0.1:" + started.port()));
        return started;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Types the UID, presses Register and returns the message of the dialog it shows, or null. */
    private String register(String uid) {
        ShadowDialog.reset();
        ((EditText) activity.requireViewById(R.id.uid_input)).setText(uid);
        Button button = activity.requireViewById(R.id.button_first);
        button.performClick();
        shownWhileRegistering = button.getText().toString();
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!button.isEnabled() && System.currentTimeMillis() < end);
        assertTrue(button.isEnabled());
        assertEquals("Register", button.getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void registersAndShowsTheRecordButton() throws Exception {
        assertNull(register("123-456-786"));
        assertEquals("Registering...", shownWhileRegistering);
        assertTrue(server.device("123456786").contains("\"make\""));
        SecretStore reopened = new SecretStore(activity);
        assertEquals("123456786", reopened.readEncrypted("UID"));
        String token = reopened.readEncrypted("TOKEN");
        Path preferences = activity.getDataDir().toPath().resolve("shared_prefs/secret_store.xml");
        String stored = Files.readString(preferences);
        assertFalse(stored.contains("123456786") || stored.contains(token));
        assertEquals("Version 1.1.0.0, UID 123456786", ((TextView) activity.requireViewById(R.id.version_label)).getText());
        View record = activity.requireViewById(R.id.record_button);
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(1f, record.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, activity.requireViewById(R.id.register_form).getVisibility());

        assertNull("a registered token is not registered again", register("123456786"));
        assertEquals(token, reopened.readEncrypted("TOKEN"));
    }

    @Test
    public void rejectsMalformedUidsWithoutARequest() {
        assertEquals("UID must only contain numbers", register("12a456786"));
        assertEquals("UID must be 9 digits long", register("12345678"));
        assertEquals("UID must be 9 digits long", register(""));
        assertEquals("You entered the UID wrong, try again.", register("123456787"));
        assertNull(server.device("123456787"));
    }

    @Test
    public void unknownTokenLeadsToAFreshRegistration() {
        SecretStore.getInstance().saveEncrypted("UID", "123456786");
        SecretStore.getInstance().saveEncrypted("TOKEN", "unknown");
        assertNull(register("123456786"));
        assertNotEquals("unknown", SecretStore.getInstance().readEncrypted("TOKEN"));
    }

    @Test
    public void serverRefusalsShowTheirDialogs() throws Exception {
        String rejected = "The server rejected the registration because the uid \"123456786\" has already been assigned, is invalid or has been revoked. Please register again.";
        assertNull(register("123456786"));
        SecretStore.getInstance().saveEncrypted("TOKEN", "kept");
        SecretStore.getInstance().saveEncrypted("UID", "other");
        assertEquals("a UID assigned to another device", rejected, register("123456786"));
        assertEquals("other", SecretStore.getInstance().readEncrypted("UID"));

        server.stop();
        server = startServer("another key");
        assertEquals(rejected, register("123456786"));
        server.stop();
        assertTrue(register("123456786").startsWith("No network connection because "));
        server = startServer("YOUR_CLIENT_API_KEY");
        ApiResult.getNetworkState().getState().set(new ServerUrls("http://127.0.0.1:" + server.port() + "/log"));
        assertTrue("an answer that is not JSON", register("123456786").startsWith("The server had an error processing the request: "));
    }
}
