package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import org.sybetra.androidmonitor.KeepAliveService;

public final class AlertDialogs {

    private AlertDialogs() {
    }

    /** Shows a dialog with the title, the message and an OK button that closes it. */
    public static void show(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Starts the keep-alive service again, when the alarm or the boot broadcast arrives. */
    public static void onAutoBoot(Context context) {
        context.startService(new Intent(context, KeepAliveService.class));
    }
}
