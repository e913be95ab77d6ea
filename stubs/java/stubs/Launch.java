/*
 * Start example, the host's part only: Robolectric plays the device, starts the manifest's
 * LAUNCHER activity and prints what the screen holds. Run: see README.md.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Registers the in-memory keystore before the launcher activity is taken through setup, then
 * prints each child of the content view's first child and each notification channel that exists
 * once the activity is set up.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        DeviceKeyStore.register();
        var context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int index = 0; index < root.getChildCount(); index++) {
            View view = root.getChildAt(index);
            String shown = view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
            if (view instanceof WebView web) {
                System.out.println("WebView " + shown + ", loaded " + shadowOf(web).getLastLoadedUrl());
            } else {
                System.out.println(view.getClass().getSimpleName() + " " + shown);
            }
        }
        for (NotificationChannel channel
                : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel " + channel.getId() + ": " + channel.getName());
        }
    }
}
