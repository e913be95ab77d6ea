/*
 * Hosts a web dashboard in a full-screen WebView and links it to native features: file upload,
 * draft image saving, notifications, app updates and recommendation alerts. Navigation stays on
 * the workbench host. Other HTTPS links open in an outside app only after a user tap, and
 * main-frame loads elsewhere are blocked. Each page start bumps a document counter and closes the
 * alert port, so an upload, save or alert channel begun on an earlier page is cancelled or
 * ignored. Image saves decode and write on worker threads and finish through finishDraftImageSave
 * on the UI thread, and a process-wide flag allows one save at a time.
 */
package top.mivitix.user;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOST = "workbench.example";
    private static final String DASHBOARD_PATH = "/user";
    private static final String HOME_PAGE = "https://workbench.example/user/";
    private static final Uri WORKBENCH_ORIGIN = Uri.parse("https://workbench.example");
    /**
     * Request codes shared by onActivityResult and onRequestPermissionsResult; they only need to
     * differ from one another.
     */
    private static final int RECOMMENDATION_PERMISSION = 1001;
    private static final int UPLOAD_DOCUMENT = 1201;
    private static final int SAVE_DRAFT_DOCUMENT = 1202;
    /**
     * 12 MiB, which is 12,582,912 bytes; decodeDraftImage checks this limit before and after
     * Base64.decode.
     */
    private static final int MAX_DRAFT_IMAGE_BYTES = 12 * 1024 * 1024;
    /**
     * Static so it spans activity instances. The bridge sets it before the save reaches the UI
     * thread, and only finishDraftImageSave clears it.
     */
    private static final AtomicBoolean DRAFT_IMAGE_ACTIVE = new AtomicBoolean(false);
    private static final PreviewOrigin PREVIEW_ORIGIN = WorkbenchBuild.PREVIEW ? new PreviewOrigin(WorkbenchBuild.HOME_PAGE) : null;
    private static final String NOTIFY_CHANNEL = "workbench";
    private WebView workbench;
    private LinearLayout connectionError;
    private ProgressBar progress;
    /**
     * Pending file chooser callback from the WebView. It must be answered once, with null for a
     * cancel, so every path that drops it calls onReceiveValue first.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * The save in progress, or null; onActivityResult uses it to match the result of the
     * save-location picker.
     */
    private DraftImageSave draftImageSave;
    /**
     * Incremented on every page start. A save records the value it started with, and its result
     * reaches the page only while the value is unchanged.
     */
    private int draftDocumentEpoch;
    /**
     * Native end of the alert message channel; it stays null until the installAlertBridge callback
     * creates it.
     */
    private WebMessagePort alertPort;
    /**
     * Generation counter bumped by closeAlertPort, so an installAlertBridge callback that arrives
     * after a later close or reinstall can tell it is stale.
     */
    private int alertPage;
    /**
     * URL the retry button reloads; showConnectionError sets it to the failed workbench URL or to
     * HOME_PAGE.
     */
    private String failedPage;

    /**
     * State for one draft image save, shared between the UI thread and the worker threads that
     * decode and write it.
     */
    private static final class DraftImageSave {
        final String requestId;
        final String mime;
        final String filename;
        final int document;
        /**
         * compareAndSet in finishDraftImageSave uses this flag so completion runs once, even when
         * cancellation and a worker both try to finish.
         */
        final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Decoded image bytes. The worker thread sets them, and finishing sets them to null to
         * free up to 12 MiB.
         */
        byte[] bytes;
        /**
         * True only while the save-location picker is open; onDestroy uses it to finish a save
         * that no worker will finish.
         */
        boolean waitingForPicker;
        /**
         * Volatile because the UI thread sets it while worker threads poll it between steps and
         * between write chunks.
         */
        volatile boolean cancelled;

        DraftImageSave(String requestId, String mime, String filename, int document) {
            this.requestId = requestId;
            this.mime = mime;
            this.filename = filename;
            this.document = document;
        }
    }

    /**
     * Builds the views in stacking order: the WebView at the bottom, the hidden full-screen error
     * panel over it, and a 3 dp progress strip along the top.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int bg = getColor(R.color.workbench_canvas);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        workbench = new WebView(this);
        workbench.setBackgroundColor(bg);
        root.addView(workbench, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        configureWebView();
        createNotificationChannel();
        RecommendationAlerts.createChannel(this);

        connectionError = new LinearLayout(this);
        connectionError.setGravity(Gravity.CENTER);
        connectionError.setOrientation(LinearLayout.VERTICAL);
        connectionError.setBackgroundColor(bg);
        connectionError.setPadding(dp(24), dp(24), dp(24), dp(24));
        connectionError.setVisibility(View.GONE);

        TextView offline = new TextView(this);
        offline.setText(R.string.offline);
        offline.setTextColor(getColor(R.color.workbench_ink));
        offline.setTextSize(20);
        offline.setTypeface(null, Typeface.BOLD);
        offline.setGravity(Gravity.CENTER);
        connectionError.addView(offline);

        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setTextColor(0xffffffff);
        retry.setAllCaps(false);
        retry.setPadding(dp(24), 0, dp(24), 0);
        GradientDrawable action = new GradientDrawable();
        action.setColor(getColor(R.color.workbench_blue));
        action.setCornerRadius(dp(10));
        retry.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30ffffff), action, null));
        // Retry reloads failedPage, which showConnectionError sets before it makes this panel
        // visible.
        retry.setOnClickListener(v -> loadPage(failedPage));
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        retryParams.topMargin = dp(16);
        connectionError.addView(retry, retryParams);
        root.addView(connectionError, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));
        setContentView(root);

        // API 33 and above uses the back-invoked dispatcher; older versions reach goBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
        // restoreState returns null when the bundle holds no usable history, and then a fresh load
        // starts from the deep link or HOME_PAGE.
        if (state == null || workbench.restoreState(state) == null) {
            String deepLink = getDashboardLink(getIntent());
            loadPage(deepLink == null ? HOME_PAGE : deepLink);
        }
    }

    /**
     * Only a valid dashboard deep link replaces the current intent and page; any other intent
     * leaves the WebView untouched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String link = getDashboardLink(intent);
        if (link != null) {
            setIntent(intent);
            loadPage(link);
        }
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.75, dp(24) gives 66.0,
     * which becomes 66 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Turns on JavaScript and DOM storage and turns off file and content URL access, mixed
     * content, script-opened windows and third-party cookies before the clients and bridge are
     * attached.
     */
    private void configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = workbench.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(workbench, false);

        workbench.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load workbench URLs itself. All other URLs are
            // suppressed, and only a user-tapped top-level HTTPS link goes to an outside app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (isWorkbench(uri)) return false;
                if (request.isForMainFrame() && request.hasGesture() && isHttps(uri)) {
                    openExternally(uri);
                }
                return true;
            }

            // Answers any main-frame request off the workbench host with an empty 403 response
            // instead of fetching it; returning null lets subresource requests proceed normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.isForMainFrame() && !isWorkbench(request.getUrl())) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                            null, new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            // Every navigation start drops per-page state: the alert port closes, the document
            // counter advances, a running image save is flagged cancelled, and a pending chooser
            // gets null. This runs before the host check, so it also happens for a load that is
            // then stopped.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                closeAlertPort();
                draftDocumentEpoch++;
                if (draftImageSave != null) draftImageSave.cancelled = true;
                if (uploadCallback != null) {
                    uploadCallback.onReceiveValue(null);
                    uploadCallback = null;
                }
                if (!isWorkbench(Uri.parse(url))) {
                    view.stopLoading();
                    Toast.makeText(MainActivity.this, R.string.unsafe_navigation, Toast.LENGTH_SHORT).show();
                    return;
                }
                connectionError.setVisibility(View.GONE);
            }

            // Both the finished URL and the WebView's current URL must be the dashboard, so a
            // finish event for a page that was already replaced does not install the bridge.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (isDashboardPage(url) && isDashboardPage(view.getUrl())) {
                    installAlertBridge(view);
                }
            }

            // Only main-frame failures show the error panel; the page handles its own failed
            // subresources.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    showConnectionError(request.getUrl());
                }
            }

            // The page renders 4xx responses itself; only a 5xx on the main frame switches to the
            // error panel.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    showConnectionError(request.getUrl());
                }
            }

            // Every TLS error cancels the load. The error panel appears only when the failing URL
            // is on the workbench host; otherwise the load simply stops.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                if (error != null && isWorkbench(Uri.parse(error.getUrl()))) {
                    showConnectionError(Uri.parse(error.getUrl()));
                }
            }
        });

        workbench.setWebChromeClient(new WebChromeClient() {
            // The chooser is offered only on the dashboard page; elsewhere the callback gets null
            // at once. Returning true in every case tells the WebView that this method owns the
            // callback.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (!isDashboardPage(view.getUrl())) {
                    callback.onReceiveValue(null);
                    return true;
                }
                // A second chooser request while one is pending cancels the first callback with
                // null, so it is not left unanswered.
                if (uploadCallback != null) uploadCallback.onReceiveValue(null);
                uploadCallback = callback;
                try {
                    Intent intent = params.createIntent().addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, UPLOAD_DOCUMENT);
                } catch (ActivityNotFoundException | SecurityException e) {
                    uploadCallback = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(MainActivity.this, "系统没有可用的文件选择器。",
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // The bar hides at 100 percent and stays hidden while the error panel is showing.
            @Override
            public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                progress.setVisibility(value == 100 || connectionError.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
            }
        });
        // An HTTPS download of the app's own package path on HOST goes to AppUpdater. Other HTTPS
        // downloads open in an outside app, and non-HTTPS ones are dropped.
        workbench.setDownloadListener((url, agent, disposition, mime, length) -> {
            Uri uri = Uri.parse(url);
            if (isHttps(uri) && HOST.equalsIgnoreCase(uri.getHost())
                    && "/user/Flowly-User.apk".equals(uri.getPath())) {
                AppUpdater.checkAndRequest(this);
                return;
            }
            if (isHttps(uri)) openExternally(uri);
        });
        // Scripts on any page the WebView loads can see this object; downloadUpdate and the image
        // save path check the current URL before they act.
        workbench.addJavascriptInterface(new FlowlyBridge(this), "FlowlyBridge");
    }

    public static final class FlowlyBridge {
        private final MainActivity activity;

        FlowlyBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String version() {
            return AppUpdater.version(activity);
        }

        /**
         * The dashboard check runs inside runOnUiThread because WebView.getUrl must be called on
         * the UI thread.
         */
        @JavascriptInterface
        public void downloadUpdate(String url, String sha256, int versionCode) {
            activity.runOnUiThread(() -> {
                if (isDashboardPage(activity.workbench.getUrl())) {
                    AppUpdater.request(activity, url, sha256, versionCode);
                }
            });
        }

        /**
         * compareAndSet claims the process-wide slot on the bridge thread. A request that arrives
         * while a save is running gets a failure at once and never creates a DraftImageSave.
         */
        @JavascriptInterface
        public void saveDraftImage(String requestId, String base64, String mime, String name) {
            if (!DRAFT_IMAGE_ACTIVE.compareAndSet(false, true)) {
                activity.runOnUiThread(() -> activity.sendDraftImageResult(
                        requestId, false, "已有图片正在保存，请等待完成。"));
                return;
            }
            activity.runOnUiThread(() -> activity.beginDraftImageSave(requestId, base64, mime, name));
        }

        /**
         * The id becomes the third argument of postNotification, where a non-empty value only
         * selects the expanded text style.
         */
        @JavascriptInterface
        public void notify(String title, String text, String id) {
            activity.runOnUiThread(() -> activity.postNotification(title, text, id));
        }
    }

    /**
     * Channels exist only from API 26 on; creating an existing channel again only updates its name
     * and description.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFY_CHANNEL,
                    getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.notify_channel_desc));
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * True only for the workbench host with an encoded path of exactly "/user" or "/user/". Deeper
     * paths do not count, and the query and fragment are ignored.
     */
    private static boolean isDashboardPage(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath();
        return isWorkbench(uri) && (DASHBOARD_PATH.equals(path)
                || (DASHBOARD_PATH + "/").equals(path));
    }

    /**
     * Bumping alertPage first means any installAlertBridge callback still in flight sees a new
     * generation and returns without creating a port.
     */
    private void closeAlertPort() {
        alertPage++;
        if (alertPort != null) {
            alertPort.close();
            alertPort = null;
        }
    }

    // The page only accepts the message port that arrives together with the one-time nonce.
    private void installAlertBridge(WebView view) {
        closeAlertPort();
        int page = alertPage;
        String nonce = UUID.randomUUID().toString();
        view.evaluateJavascript("(function(nonce) {"
                + "function receive(event) {"
                + "if (event.data !== nonce || event.ports.length !== 1) return;"
                + "removeEventListener('message', receive);"
                + "const port = event.ports[0];"
                + "let state = 'disabled';"
                + "port.onmessage = (message) => {"
                + "state = message.data;"
                + "window.dispatchEvent(new Event('flowly:recommendation-notifications'));"
                + "};"
                + "window.MerchantAlertBridge = Object.freeze({"
                + "status: () => state,"
                + "enable: (token) => port.postMessage(JSON.stringify({action:'enable',token})),"
                + "disable: () => port.postMessage(JSON.stringify({action:'disable'}))"
                + "});"
                + "port.postMessage(JSON.stringify({action:'status'}));"
                + "}"
                + "addEventListener('message', receive);"
                + "})(" + JSONObject.quote(nonce) + ")", result -> {
            // The callback runs after the injected script. If another close happened in between,
            // or the page is no longer the dashboard, no channel is created.
            if (this.alertPage != page || !isDashboardPage(view.getUrl())) return;
            WebMessagePort[] ports = view.createWebMessageChannel();
            alertPort = ports[0];
            alertPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort port, WebMessage message) {
                    // The identity check drops messages from a port that has been replaced; the
                    // URL check drops messages once navigation has left the dashboard.
                    if (port == alertPort && isDashboardPage(view.getUrl())) {
                        receiveAlertAction(message.getData());
                    }
                }
            });
            // The nonce is the message data, with port 1 attached. Targeting WORKBENCH_ORIGIN
            // means the message is delivered only if the main frame has that origin.
            view.postWebMessage(new WebMessage(nonce, new WebMessagePort[]{ports[1]}),
                    WORKBENCH_ORIGIN);
        });
    }

    /**
     * Accepts at most 256 characters of JSON whose action is status, enable or disable. Anything
     * else, including malformed JSON, is ignored with no reply. Each handled action replies with
     * the current status, so the page's state value stays in step.
     */
    private void receiveAlertAction(String message) {
        if (message == null || message.length() > 256) return;
        try {
            JSONObject payload = new JSONObject(message);
            switch (payload.optString("action")) {
                case "status" -> sendAlertStatus();
                case "enable" -> {
                    // The result of enable chooses between permission setup plus scheduling, or an
                    // error toast; a status reply follows in both cases.
                    if (RecommendationAlerts.enable(this, payload.optString("token"))) {
                        resolveAlertPermission();
                        RecommendationAlerts.schedule(this, true);
                        sendAlertStatus();
                    } else {
                        Toast.makeText(this, R.string.recommendation_alert_error,
                                Toast.LENGTH_SHORT).show();
                        sendAlertStatus();
                    }
                }
                case "disable" -> {
                    RecommendationAlerts.disable(this);
                    sendAlertStatus();
                }
                default -> {
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Acts only when RecommendationAlerts reports "permission". On API 33 and above without
     * POST_NOTIFICATIONS, the runtime prompt appears on the first attempt and again whenever the
     * system says a rationale applies; the answer arrives in onRequestPermissionsResult. In every
     * other case the user is sent to the app's notification settings screen.
     */
    private void resolveAlertPermission() {
        if (!"permission".equals(RecommendationAlerts.status(this))) return;
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The asked flag lives in this activity's private preferences. Once it is set and no
            // rationale applies, the code opens settings instead of a prompt the system would not
            // show.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            boolean asked = preferences.getBoolean("recommendation_permission_asked", false);
            if (!asked || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                preferences.edit().putBoolean("recommendation_permission_asked", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        RECOMMENDATION_PERMISSION);
                return;
            }
        }
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        try {
            startActivity(settings);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.recommendation_alert_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the status string to the page over the alert port and does nothing when no port exists
     * yet, so callers such as onResume can call it at any time.
     */
    private void sendAlertStatus() {
        if (alertPort != null) {
            alertPort.postMessage(new WebMessage(RecommendationAlerts.status(this)));
        }
    }

    /**
     * Whatever the user chose, alerts are rescheduled and the new status is pushed to the page.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == RECOMMENDATION_PERMISSION) {
            RecommendationAlerts.schedule(this, true);
            sendAlertStatus();
        }
    }

    /**
     * Drops the notification without a message on API 33 and above when POST_NOTIFICATIONS is not
     * granted. A null or empty title falls back to the app name, and null text becomes an empty
     * string.
     */
    private void postNotification(String title, String text, String force) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, NOTIFY_CHANNEL)
                : new Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT);
        // Tapping the notification reopens this activity. With SINGLE_TOP, an instance already on
        // top gets onNewIntent, which ignores this intent because it is not a VIEW action.
        Intent open = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with UPDATE_CURRENT makes every notification share one PendingIntent;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent intent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title == null || title.isEmpty() ? getString(R.string.app_name) : title)
                .setContentText(text == null ? "" : text)
                .setAutoCancel(true).setContentIntent(intent);
        if (force != null && !force.isEmpty()) {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(text == null ? "" : text));
        }
        try {
            // The id is the low 31 bits of the current time in milliseconds, so it is never
            // negative and each notification normally adds a new entry; two posted in the same
            // millisecond share an id.
            manager.notify((int) (System.currentTimeMillis() & Integer.MAX_VALUE), builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Runs on the UI thread after the bridge has claimed DRAFT_IMAGE_ACTIVE. The save is
     * registered before validation, so each rejection goes through finishDraftImageSave and
     * releases the slot. Checks run in this order: page, request id, filename, text length.
     */
    private void beginDraftImageSave(String requestId, String base64, String mime, String name) {
        DraftImageSave save = new DraftImageSave(requestId, mime, name, draftDocumentEpoch);
        draftImageSave = save;
        if (isFinishing() || isDestroyed() || !isDashboardPage(workbench.getUrl())) {
            finishDraftImageSave(save, false, "当前页面无法保存图片。");
            return;
        }
        // A request id must be 1 to 128 letters, digits, underscores or hyphens.
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,128}")) {
            finishDraftImageSave(save, false, "保存请求编号无效。");
            return;
        }
        if (!validDraftFilename(name, mime)) {
            finishDraftImageSave(save, false, "图片格式或文件名无效，仅支持 JPG、PNG、WebP、GIF。");
            return;
        }
        // At most 16,777,216 Base64 characters, which decode to at most 16,777,216 / 4 × 3 =
        // 12,582,912 bytes, exactly MAX_DRAFT_IMAGE_BYTES.
        if (base64 == null || base64.length() == 0 || base64.length() > 16_777_216) {
            finishDraftImageSave(save, false, "单张图片必须小于或等于 12 MB。");
            return;
        }
        new Thread(() -> {
            try {
                save.bytes = decodeDraftImage(base64, mime);
                if (save.cancelled) throw new IOException("cancelled");
                // API 29 and above writes straight into the shared Downloads collection from this
                // worker. Older versions need a location chosen by the user, so the picker starts
                // back on the UI thread.
                if (Build.VERSION.SDK_INT >= 29) {
                    saveDraftToDownloads(save);
                } else {
                    runOnUiThread(() -> chooseDraftImageDestination(save));
                }
            } catch (Exception ignored) {
                runOnUiThread(() -> finishDraftImageSave(save, false, "图片保存失败，请核对格式与手机可用空间后重试。"));
            }
        }, "flowly-draft-image").start();
    }

    /**
     * Accepts 1 to 128 characters with no surrounding whitespace, no leading dot, no control
     * characters and none of \ / : * ? " < > |. The extension must match the MIME type, checked
     * after lowercasing. For example, "Photo.JPEG" passes with image/jpeg, but "photo.png" fails
     * with it. Any MIME type other than the four listed fails.
     */
    private static boolean validDraftFilename(String name, String mime) {
        if (name == null || name.length() == 0 || name.length() > 128
                || !name.equals(name.trim()) || name.startsWith(".")) return false;
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            if (value < 32 || value == 127 || "\\/:*?\"<>|".indexOf(value) >= 0) return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if ("image/jpeg".equals(mime)) return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
        if ("image/png".equals(mime)) return lower.endsWith(".png");
        if ("image/webp".equals(mime)) return lower.endsWith(".webp");
        return "image/gif".equals(mime) && lower.endsWith(".gif");
    }

    // Decodes strict base64 and checks that the bytes start with the declared image format's signature.
    private static byte[] decodeDraftImage(String base64, String mime) throws IOException {
        int size = base64.length();
        // Only trailing '=' characters count as padding, at most two. A 16-character string ending
        // in "==" is estimated at 16 / 4 × 3 − 2 = 10 bytes.
        int padding = base64.endsWith("==") ? 2 : base64.endsWith("=") ? 1 : 0;
        if (size == 0 || size % 4 != 0 || size > 16_777_216
                || size / 4L * 3L - padding > MAX_DRAFT_IMAGE_BYTES) {
            throw new IOException("size");
        }
        // Every character before the padding must be in the standard Base64 alphabet. Whitespace,
        // the URL-safe '-' and '_', and a third '=' as in a string ending "===" are rejected
        // before decoding.
        for (int index = 0; index < size - padding; index++) {
            char value = base64.charAt(index);
            if (!(value >= 'A' && value <= 'Z') && !(value >= 'a' && value <= 'z')
                    && !(value >= '0' && value <= '9') && value != '+' && value != '/') {
                throw new IOException("base64");
            }
        }
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        // Checks the actual decoded length again instead of relying only on the estimate.
        if (bytes.length == 0 || bytes.length > MAX_DRAFT_IMAGE_BYTES) {
            throw new IOException("size");
        }
        // Each branch first checks that the array is long enough for the indices it reads, then
        // compares the leading bytes with the fixed pattern for that MIME type.
        boolean signature;
        if ("image/jpeg".equals(mime)) {
            signature = bytes.length >= 3 && (bytes[0] & 255) == 0xff
                    && (bytes[1] & 255) == 0xd8 && (bytes[2] & 255) == 0xff;
        } else if ("image/png".equals(mime)) {
            signature = bytes.length >= 8 && bytes[0] == (byte) 0x89 && bytes[1] == 0x50
                    && bytes[2] == 0x4e && bytes[3] == 0x47 && bytes[4] == 0x0d
                    && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a;
        } else if ("image/webp".equals(mime)) {
            signature = bytes.length >= 12 && bytes[0] == 0x52 && bytes[1] == 0x49
                    && bytes[2] == 0x46 && bytes[3] == 0x46 && bytes[8] == 0x57
                    && bytes[9] == 0x45 && bytes[10] == 0x42 && bytes[11] == 0x50;
        } else if ("image/gif".equals(mime)) {
            signature = bytes.length >= 6 && bytes[0] == 0x47 && bytes[1] == 0x49
                    && bytes[2] == 0x46 && bytes[3] == 0x38
                    && (bytes[4] == 0x37 || bytes[4] == 0x39) && bytes[5] == 0x61;
        } else {
            signature = false;
        }
        if (!signature) throw new IOException("format");
        return bytes;
    }

    /**
     * Runs on the UI thread below API 29. The save is abandoned if it was cancelled, the activity
     * is closing, a new page has started since the save began, or the dashboard is no longer
     * showing.
     */
    private void chooseDraftImageDestination(DraftImageSave save) {
        if (save.cancelled || isFinishing() || isDestroyed()
                || save.document != draftDocumentEpoch || !isDashboardPage(workbench.getUrl())) {
            finishDraftImageSave(save, false, "已取消保存图片。");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(save.mime)
                .putExtra(Intent.EXTRA_TITLE, save.filename);
        try {
            // Set before startActivityForResult so onDestroy can finish the save if the activity
            // goes away while the picker is open.
            save.waitingForPicker = true;
            startActivityForResult(intent, SAVE_DRAFT_DOCUMENT);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            save.waitingForPicker = false;
            finishDraftImageSave(save, false, "系统没有可用的保存位置选择器。");
        }
    }

    /**
     * Runs on the worker thread. The MediaStore row is inserted with IS_PENDING set to 1, filled,
     * then published by setting IS_PENDING to 0, and that update must report exactly one row. Any
     * failure or cancellation deletes the half-written row before failure is reported.
     */
    private void saveDraftToDownloads(DraftImageSave save) {
        Uri item = null;
        try {
            if (save.cancelled) throw new IOException("cancelled");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, save.filename);
            values.put(MediaStore.Downloads.MIME_TYPE, save.mime);
            // Files go into a Flowly subfolder of the public Download directory.
            values.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Flowly");
            values.put(MediaStore.Downloads.IS_PENDING, 1);
            item = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (item == null) throw new IOException("destination");
            writeDraftImage(save, item);
            if (save.cancelled) throw new IOException("cancelled");
            ContentValues published = new ContentValues();
            published.put(MediaStore.Downloads.IS_PENDING, 0);
            if (getContentResolver().update(item, published, null, null) != 1) {
                throw new IOException("publish");
            }
            runOnUiThread(() -> finishDraftImageSave(save, true,
                    "图片已保存到手机 Download/Flowly 文件夹。"));
        } catch (Exception ignored) {
            deleteDraftDestination(item);
            runOnUiThread(() -> finishDraftImageSave(save, false,
                    "图片保存失败，请检查手机可用空间后重试。"));
        }
    }

    /**
     * Writes in 64 KiB chunks and checks cancelled before each chunk, so a cancel from navigation
     * or onDestroy stops a large write early. A 150,000-byte image is written as 65,536, then
     * 65,536, then 18,928 bytes.
     */
    private void writeDraftImage(DraftImageSave save, Uri item) throws IOException {
        if (save.cancelled || save.bytes == null) throw new IOException("cancelled");
        try (OutputStream stream = getContentResolver().openOutputStream(item, "w")) {
            if (stream == null) throw new IOException("destination");
            for (int offset = 0; offset < save.bytes.length; offset += 64 * 1024) {
                if (save.cancelled) throw new IOException("cancelled");
                stream.write(save.bytes, offset,
                        Math.min(64 * 1024, save.bytes.length - offset));
            }
            stream.flush();
        }
    }

    /**
     * Document URIs from the picker are removed through DocumentsContract and MediaStore items
     * through ContentResolver.delete. Errors are swallowed because this runs only on failure and
     * cleanup paths.
     */
    private void deleteDraftDestination(Uri item) {
        if (item == null) return;
        try {
            if (DocumentsContract.isDocumentUri(this, item)) {
                DocumentsContract.deleteDocument(getContentResolver(), item);
            } else {
                getContentResolver().delete(item, null, null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on the UI thread and takes effect once per save because of the finished flag. It frees
     * the bytes, clears draftImageSave only if it still points at this save, releases the
     * process-wide slot, and reports to the page only if no new page has started since the save
     * began.
     */
    private void finishDraftImageSave(DraftImageSave save, boolean success, String message) {
        if (!save.finished.compareAndSet(false, true)) return;
        save.bytes = null;
        if (draftImageSave == save) draftImageSave = null;
        DRAFT_IMAGE_ACTIVE.set(false);
        if (save.document == draftDocumentEpoch) {
            sendDraftImageResult(save.requestId, success, message);
        }
    }

    /**
     * Delivers the result as a flowly:draft-image-saved window event. The JSON is quoted into a
     * JavaScript string literal that the page parses. U+2028 and U+2029 are escaped because older
     * JavaScript engines treat them as line terminators inside string literals, and the request id
     * is cut to 128 characters.
     */
    private void sendDraftImageResult(String requestId, boolean success, String message) {
        if (isFinishing() || isDestroyed() || !isDashboardPage(workbench.getUrl())) return;
        try {
            String detail = new JSONObject()
                    .put("requestId", requestId == null
                            ? "" : requestId.substring(0, Math.min(128, requestId.length())))
                    .put("ok", success)
                    .put("message", message)
                    .toString();
            String quotedDetail = JSONObject.quote(detail)
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
            String script = "window.dispatchEvent(new CustomEvent('flowly:draft-image-saved',"
                    + "{detail:JSON.parse(" + quotedDetail + ")}));";
            workbench.evaluateJavascript(script, null);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Upload results are accepted only while the dashboard is showing and only if every
        // returned URI is non-null with the content scheme; otherwise the page receives null, as
        // for a cancel.
        if (request == UPLOAD_DOCUMENT) {
            ValueCallback<Uri[]> callback = uploadCallback;
            uploadCallback = null;
            if (callback == null) return;
            // parseResult returns null when the picker was cancelled.
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result, data);
            if (!isDashboardPage(workbench.getUrl())) uris = null;
            if (uris != null) {
                for (Uri uri : uris) {
                    if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
                        uris = null;
                        break;
                    }
                }
            }
            callback.onReceiveValue(uris);
            return;
        }
        if (request != SAVE_DRAFT_DOCUMENT) return;
        // Null here means no save is waiting for this result, for example after the activity was
        // recreated while the picker was open. A document the picker already created is then
        // deleted on a background thread, and the user is asked to retry.
        DraftImageSave save = draftImageSave;
        if (save == null) {
            Uri unexpected = result == RESULT_OK && data != null ? data.getData() : null;
            if (unexpected != null && "content".equalsIgnoreCase(unexpected.getScheme())) {
                new Thread(() -> deleteDraftDestination(unexpected),
                        "flowly-draft-cleanup").start();
                Toast.makeText(this, "页面已重新打开，图片尚未保存，请返回草稿重试。",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "已取消保存图片。", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        save.waitingForPicker = false;
        // Only RESULT_OK with data carries the created document; anything else counts as a cancel.
        Uri destination = result == RESULT_OK && data != null ? data.getData() : null;
        if (destination == null) {
            finishDraftImageSave(save, false, "已取消保存图片。");
            return;
        }
        if (!"content".equalsIgnoreCase(destination.getScheme())) {
            finishDraftImageSave(save, false, "保存位置无效，请重新选择。");
            return;
        }
        // If a new page started or the dashboard was left while the picker was open, the save is
        // marked cancelled. The worker then throws at once, deletes the created document and
        // finishes with failure.
        if (save.document != draftDocumentEpoch || !isDashboardPage(workbench.getUrl())) {
            save.cancelled = true;
        }
        new Thread(() -> {
            try {
                writeDraftImage(save, destination);
                if (save.cancelled) throw new IOException("cancelled");
                runOnUiThread(() -> finishDraftImageSave(save, true,
                        "图片已保存到你选择的手机位置。"));
            } catch (Exception ignored) {
                deleteDraftDestination(destination);
                runOnUiThread(() -> finishDraftImageSave(save, false,
                        "图片保存未完成，请检查所选位置后重试。"));
            }
        }, "flowly-draft-document").start();
    }

    /**
     * Accepts only hierarchical https URIs with a non-empty host and no user info, whose authority
     * is the host alone or the host plus ":443". For example, host:443 passes, while host:8443 and
     * user@host fail.
     */
    private static boolean isHttps(Uri uri) {
        String host = uri.getHost();
        String authority = uri.getEncodedAuthority();
        return uri.isHierarchical() && "https".equalsIgnoreCase(uri.getScheme())
                && host != null && !host.isEmpty() && authority != null
                && (authority.equalsIgnoreCase(host)
                || authority.equalsIgnoreCase(host + ":443"))
                && uri.getUserInfo() == null;
    }

    /**
     * A workbench URL passes isHttps and has a host equal to HOST, ignoring case; subdomains do
     * not match.
     */
    private static boolean isWorkbench(Uri uri) {
        if (uri == null) return false;
        if (PREVIEW_ORIGIN != null) return PREVIEW_ORIGIN.contains(uri.toString());
        return isHttps(uri) && HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Turns a VIEW intent into a standard dashboard URL. The encoded path must be exactly "/user",
     * so "/user/" links are refused, and any query refuses the link. An http link whose authority
     * is HOST is upgraded to https. The result is always https on HOST with path "/user/" and only
     * the original fragment, so an http link to /user with fragment x becomes the https /user/ URL
     * with fragment x.
     */
    private static String getDashboardLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri uri = intent.getData();
        if (uri == null || !DASHBOARD_PATH.equals(uri.getEncodedPath())) return null;
        if ("http".equalsIgnoreCase(uri.getScheme())
                && HOST.equalsIgnoreCase(uri.getEncodedAuthority())) {
            uri = uri.buildUpon().scheme("https").build();
        }
        return isWorkbench(uri) && uri.getEncodedQuery() == null
                ? new Uri.Builder().scheme("https").authority(HOST).path(DASHBOARD_PATH + "/")
                        .encodedFragment(uri.getEncodedFragment()).build().toString()
                : null;
    }

    /**
     * CATEGORY_BROWSABLE limits the handoff to activities that declare they can be opened from a
     * browser link.
     */
    private void openExternally(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, R.string.unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the error panel before loading so a retry starts with the WebView visible again.
     */
    private void loadPage(String url) {
        connectionError.setVisibility(View.GONE);
        workbench.loadUrl(url);
    }

    /**
     * A failure off the workbench host resets the retry target to HOME_PAGE, so retry only loads a
     * workbench URL.
     */
    private void showConnectionError(Uri failed) {
        failedPage = isWorkbench(failed) ? failed.toString() : HOME_PAGE;
        progress.setVisibility(View.GONE);
        connectionError.setVisibility(View.VISIBLE);
    }

    /**
     * While the error panel is showing, back closes the activity instead of stepping through the
     * WebView history.
     */
    private void goBack() {
        if (connectionError.getVisibility() == View.VISIBLE) finish();
        else if (workbench.canGoBack()) workbench.goBack();
        else finish();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Saves the WebView history into the activity state so onCreate can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        workbench.saveState(outState);
    }

    /**
     * Reschedules alerts on every resume and sends the current status to the page, so a change
     * made in system settings while the app was away reaches the page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RecommendationAlerts.schedule(this, true);
        sendAlertStatus();
    }

    /**
     * Flushes cookies to persistent storage before the activity pauses.
     */
    @Override
    protected void onPause() {
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * Closes the alert port and answers a pending chooser first, then cancels any active save. A
     * save waiting on the picker is finished here, since this instance will not receive its
     * result. The WebView is removed from its parent before it is destroyed.
     */
    @Override
    protected void onDestroy() {
        closeAlertPort();
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(null);
            uploadCallback = null;
        }
        if (draftImageSave != null) {
            draftImageSave.cancelled = true;
            if (draftImageSave.waitingForPicker) {
                finishDraftImageSave(draftImageSave, false, "已取消保存图片。");
            }
        }
        if (workbench != null) {
            workbench.stopLoading();
            ((FrameLayout) workbench.getParent()).removeView(workbench);
            workbench.destroy();
        }
        super.onDestroy();
    }
}
