/*
 * Stand-in for the device's WebView on reading a file chooser's result, which Robolectric leaves to
 * a WebView provider it does not have: RESULT_OK with data gives the picked URIs (every clip item,
 * else the data URI), anything else gives null as for a cancel. Registered in
 * robolectric.properties; the app's own checks on the URIs stay its own.
 */
package stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class DeviceFileChooser {
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] picked = new Uri[clip.getItemCount()];
            for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
            return picked;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
