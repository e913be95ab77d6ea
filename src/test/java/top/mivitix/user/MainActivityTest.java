package top.mivitix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(MainActivity activity, Class<T> type) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int index = 0; index < root.getChildCount(); index++) {
            if (type.isInstance(root.getChildAt(index))) return (T) root.getChildAt(index);
        }
        return null;
    }

    @Test
    public void launchShowsHomePageWithHiddenErrorPanel() {
        var context = RuntimeEnvironment.getApplication();
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(start);
        MainActivity activity = launch(start).get();
        assertEquals("https://workbench.example/user/", shadowOf(find(activity, WebView.class)).getLastLoadedUrl());
        assertEquals(View.GONE, find(activity, android.widget.LinearLayout.class).getVisibility());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("workbench"));
    }
}
