/*
 * Tests MainActivity under Robolectric: launch state, deep links, the WebViewClient's navigation,
 * interception and error rules, file upload, the FlowlyBridge calls and UpdateProvider. The static
 * helpers launch the activity, find direct children of its root layout by type, and read back the
 * WebView shadow's last loaded URL, client and bridge. They also build fake WebResourceRequests,
 * and AppUpdaterTest and RecommendationAlertsTest reuse them. await pumps the main looper while
 * worker threads run, so results posted back to the main thread become visible. HOME is the
 * dashboard URL the activity is expected to load and treat as its own.
 */
package top.mivitix.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceMediaStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HOME = "https://workbench.example/user/";

    /**
     * setup drives create, start and resume, so the WebView has been given its first URL by the
     * time the controller returns.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(MainActivity activity, Class<T> type) {
        // Assumes the content view's first child is the layout holding the WebView and the error
        // panel as direct children; deeper views are not searched.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int index = 0; index < root.getChildCount(); index++) {
            if (type.isInstance(root.getChildAt(index))) return (T) root.getChildAt(index);
        }
        // Null when no direct child has the type, which callers would then hit as a
        // NullPointerException.
        return null;
    }

    static String loaded(MainActivity activity) {
        return shadowOf(find(activity, WebView.class)).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(find(activity, WebView.class)).getWebViewClient();
    }

    static MainActivity.FlowlyBridge bridge(MainActivity activity) {
        // Looks the bridge up by the name it is registered under for JavaScript; the cast fails if
        // some other object is registered there.
        return (MainActivity.FlowlyBridge) shadowOf(find(activity, WebView.class)).getJavascriptInterface("FlowlyBridge");
    }

    /** Runs the main looper until the condition holds, while worker threads finish. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of one looper idle and a 10 ms sleep, so a condition that never holds
        // fails after roughly ten seconds.
        for (int tries = 0; tries < 1000 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Rechecking after the loop turns a timeout into a test failure instead of a silent
        // return.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Only the URL and the main-frame and gesture flags vary; every request is a GET, not a
     * redirect, and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void launchShowsHomePageWithHiddenErrorPanel() {
        var context = RuntimeEnvironment.getApplication();
        // Using the launcher intent checks that the manifest gives this package a launcher entry.
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(start);
        MainActivity activity = launch(start).get();
        assertEquals(HOME, loaded(activity));
        // The LinearLayout is the error panel, hidden until a main-frame load fails.
        assertEquals(View.GONE, find(activity, LinearLayout.class).getVisibility());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The workbench channel exists right after launch, before any notification is posted.
        assertNotNull(manager.getNotificationChannel("workbench"));
    }

    @Test
    public void deepLinkOpensDashboardColdAndOnTop() {
        // A cold start from an http link with no trailing slash still loads the https HOME,
        // carrying over the fragment.
        var controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://workbench.example/user#orders")));
        assertEquals(HOME + "#orders", loaded(controller.get()));
        // newIntent covers a link arriving while the activity is already running; an explicit :443
        // is accepted.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workbench.example:443/user#plans")));
        assertEquals(HOME + "#plans", loaded(controller.get()));
    }

    @Test
    public void deepLinkRefusesOtherLinks() {
        // A trailing slash before the fragment is not the accepted form, so even the cold start
        // falls back to plain HOME.
        var controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://workbench.example/user/#x")));
        assertEquals(HOME, loaded(controller.get()));
        // Each link differs from the accepted form in one part: a query, a trailing slash, another
        // host or subdomain, a non-default port, user info, http with an explicit :80, or another
        // scheme. None may move the page off HOME.
        for (String link : new String[]{"https://workbench.example/user?tab=1#x", "https://workbench.example/user/#x",
                "https://other.example/user#x", "https://app.workbench.example/user#x",
                "https://workbench.example:8443/user#x", "https://me@workbench.example/user#x",
                "http://workbench.example:80/user#x", "ftp://workbench.example/user#x"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            assertEquals(link, HOME, loaded(controller.get()));
        }
        // An action other than VIEW is ignored even with a valid link.
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("https://workbench.example/user#x")));
        assertEquals(HOME, loaded(controller.get()));
    }

    @Test
    public void navigationStaysOnWorkbench() {
        MainActivity activity = launch();
        WebView view = find(activity, WebView.class);
        WebViewClient client = client(activity);
        // A main-frame load under HOME returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request(HOME + "orders", true, false)));
        // A foreign link without a user gesture is blocked and starts nothing, and a plain http
        // link stays blocked even with a gesture.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://docs.example/a", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://docs.example/a", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only an https link with a gesture is handed to a browsable activity outside the app.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://docs.example/a", true, true)));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://docs.example/a"), outside.getData());
        assertTrue(outside.hasCategory(Intent.CATEGORY_BROWSABLE));
        // checkActivities makes startActivity throw when no activity resolves the intent; the
        // activity reports that with the unavailable toast instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(view, request("https://docs.example/a", true, true));
        assertEquals(text(R.string.unavailable), ShadowToast.getTextOfLatestToast());

        // A foreign main-frame request that gets past the override gets a 403. Subresources from
        // other hosts and HOME itself return null and load normally.
        WebResourceResponse blocked = client.shouldInterceptRequest(view, request("https://docs.example/", true, false));
        assertEquals(403, blocked.getStatusCode());
        assertNull(client.shouldInterceptRequest(view, request("https://cdn.example/a.js", false, false)));
        assertNull(client.shouldInterceptRequest(view, request(HOME, true, false)));

        // A page that still starts on a foreign host raises the unsafe-navigation toast.
        client.onPageStarted(view, "https://docs.example/", null);
        assertEquals(text(R.string.unsafe_navigation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPanelShowsAndRetriesFailedPage() {
        MainActivity activity = launch();
        WebView view = find(activity, WebView.class);
        LinearLayout panel = find(activity, LinearLayout.class);
        WebViewClient client = client(activity);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        // A failing subresource leaves the panel hidden; the main-frame failure shows it.
        client.onReceivedError(view, request("https://cdn.example/a.js", false, false), error);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedError(view, request(HOME + "orders", true, false), error);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's second child is the retry button, which reloads the failed URL and hides the
        // panel again.
        Button retry = (Button) panel.getChildAt(1);
        retry.performClick();
        assertEquals(HOME + "orders", loaded(activity));
        assertEquals(View.GONE, panel.getVisibility());

        // A 404 on HOME's main frame and a 503 on a subresource both leave the panel hidden. A 502
        // on a foreign main frame shows it, and retry then loads HOME rather than the foreign
        // page.
        client.onReceivedHttpError(view, request(HOME, true, false),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedHttpError(view, request(HOME, false, false),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedHttpError(view, request("https://docs.example/", true, false),
                new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertEquals(View.VISIBLE, panel.getVisibility());
        retry.performClick();
        assertEquals(HOME, loaded(activity));

        // The one-element array lets the anonymous handler record that cancel was called.
        boolean[] cancelled = new boolean[1];
        android.net.http.SslCertificate certificate = new android.net.http.SslCertificate("docs", "ca", "", "");
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // An untrusted certificate on a foreign URL is cancelled without showing the panel, while
        // the same error on a HOME page shows it.
        client.onReceivedSslError(view, handler, new android.net.http.SslError(
                android.net.http.SslError.SSL_UNTRUSTED, certificate, "https://docs.example/"));
        assertTrue(cancelled[0]);
        assertEquals(View.GONE, panel.getVisibility());
        client.onReceivedSslError(view, handler, new android.net.http.SslError(
                android.net.http.SslError.SSL_UNTRUSTED, certificate, HOME + "plans"));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Even when the WebView could go back, pressing back finishes the activity instead of
        // walking its history.
        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uploadAnswersOnlyContentUrisOnDashboard() {
        MainActivity activity = launch();
        WebView view = find(activity, WebView.class);
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        List<Uri[]> answers = new ArrayList<>();
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");

        // On the dashboard the chooser is taken, and it starts an openable-content picker with
        // request code 1201.
        assertTrue(chrome.onShowFileChooser(view, answers::add, params));
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1201, picker.requestCode);
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // A content URI result reaches the page as a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[]{document}, answers.get(0));

        chrome.onShowFileChooser(view, answers::add, params);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A file URI result and a cancelled pick each still answer the callback, both with null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.pdf")));
        assertNull(answers.get(1));
        chrome.onShowFileChooser(view, answers::add, params);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // Away from the dashboard the chooser answers null at once and starts no picker.
        view.loadUrl(HOME + "orders");
        chrome.onShowFileChooser(view, answers::add, params);
        assertNull(answers.get(3));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Short byte payload used as the valid draft image here and as the cached file content in the
     * provider test.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a, 0, 0, 0, 13};

    @Test
    public void draftImageLandsInDownloadFlowly() throws Exception {
        // Registers the stub media store under the media authority, so the saved image lands under
        // the device's Download folder.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        MainActivity activity = launch();
        WebView view = find(activity, WebView.class);
        bridge(activity).saveDraftImage("draft-1", Base64.getEncoder().encodeToString(PNG), "image/png", "cover.png");
        // Saving finishes off the main thread; the outcome comes back as evaluated JavaScript that
        // names the request id.
        await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("draft-1"));
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // The escaped quotes show the result is a JSON string embedded inside the script.
        assertTrue(script, script.contains("flowly:draft-image-saved") && script.contains("\\\"ok\\\":true"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/Flowly/cover.png");
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void draftImageRejectionsReachThePage() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        MainActivity activity = launch();
        WebView view = find(activity, WebView.class);
        MainActivity.FlowlyBridge bridge = bridge(activity);
        String png = Base64.getEncoder().encodeToString(PNG);
        // Each case breaks one input: an id containing a space, a MIME type that does not match
        // the .png name, a path in the file name, a broken payload string, or well-formed Base64
        // of non-PNG bytes. Each reply must carry its own message and ok false.
        String[][] cases = {
                {"bad id", png, "image/png", "a.png", "保存请求编号无效。"},
                {"r2", png, "image/jpeg", "a.png", "图片格式或文件名无效"},
                {"r3", png, "image/png", "../a.png", "图片格式或文件名无效"},
                {"r4", "iVBO Rw0K", "image/png", "a.png", "图片保存失败，请核对格式与手机可用空间后重试。"},
                {"r5", Base64.getEncoder().encodeToString("GIF89a".getBytes()), "image/png", "a.png", "图片保存失败，请核对格式与手机可用空间后重试。"},
        };
        for (String[] rejected : cases) {
            bridge.saveDraftImage(rejected[0], rejected[1], rejected[2], rejected[3]);
            await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains(rejected[0]));
            assertTrue(shadowOf(view).getLastEvaluatedJavascript(), shadowOf(view).getLastEvaluatedJavascript().contains(rejected[4]));
            assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("\\\"ok\\\":false"));
        }
        // A second save issued before the first finishes is refused at once with a busy message,
        // and its file is not written.
        bridge.saveDraftImage("first", png, "image/png", "first.png");
        bridge.saveDraftImage("second", png, "image/png", "second.png");
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("已有图片正在保存，请等待完成。"));
        await(() -> shadowOf(view).getLastEvaluatedJavascript().contains("first"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/Flowly/second.png").exists());
    }

    @Test
    public void notifyPostsOnWorkbenchChannel() {
        // The permission is granted before launch so the bridge's notification is actually posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = launch();
        bridge(activity).notify("订单", "新订单已到达", "1");
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("workbench", posted.getChannelId());
        assertEquals("订单", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void versionReportsManifestVersion() throws Exception {
        // version() returns JSON carrying the manifest's versionName and its long version code,
        // which must be positive.
        JSONObject version = new JSONObject(bridge(launch()).version());
        var info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        assertEquals(info.versionName, version.getString("version"));
        assertEquals(info.getLongVersionCode(), version.getLong("code"));
        assertTrue(version.getLong("code") > 0);
    }

    @Test
    public void updateProviderServesLatestApkReadOnly() throws Exception {
        var context = RuntimeEnvironment.getApplication();
        // Registered under the same authority that the installer URI in AppUpdaterTest uses.
        Robolectric.setupContentProvider(UpdateProvider.class, "top.mivitix.user.updates");
        var resolver = context.getContentResolver();
        Uri latest = Uri.parse("content://top.mivitix.user.updates/latest.apk");
        // Before the cached file exists, a query returns no cursor.
        assertNull(resolver.query(latest, null, null, null, null));
        File file = new File(context.getCacheDir(), "updates/latest.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), PNG);
        try (var input = resolver.openInputStream(latest)) {
            assertArrayEquals(PNG, input.readAllBytes());
        }
        try (var cursor = resolver.query(latest, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 1 of the single row holds the file's size in bytes.
            assertEquals(PNG.length, cursor.getLong(1));
        }
        // Another file name, or latest.apk with any query string, is refused for both query and
        // open.
        for (String other : new String[]{"content://top.mivitix.user.updates/other.apk",
                "content://top.mivitix.user.updates/latest.apk?x=1"}) {
            assertNull(resolver.query(Uri.parse(other), null, null, null, null));
            assertThrows(Exception.class, () -> resolver.openInputStream(Uri.parse(other)));
        }
        // Every write or modify path throws, and the cached file survives the delete attempt.
        assertThrows(Exception.class, () -> resolver.openOutputStream(latest, "w"));
        assertThrows(Exception.class, () -> resolver.openFileDescriptor(latest, "rw"));
        assertThrows(Exception.class, () -> resolver.insert(latest, new ContentValues()));
        assertThrows(Exception.class, () -> resolver.update(latest, new ContentValues(), null, null));
        assertThrows(Exception.class, () -> resolver.delete(latest, null, null));
        assertTrue(file.exists());
    }
}
