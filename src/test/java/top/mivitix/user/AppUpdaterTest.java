/*
 * Exercises the app-update flow against a StubServer that serves an APK, driving AppUpdater
 * directly, through the WebView's download listener, or through the page bridge. Each test clicks
 * through the successive dialogs with accept, then checks the started activity, the toasts and the
 * cached latest.apk under the activity's cache directory. start rebuilds the server and activity
 * for every test. stop closes the server and waits for the named download thread to exit, so no
 * worker carries over into the next test. refused wraps a download that the updater turns down
 * after the first confirmation.
 */
package top.mivitix.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.mivitix.user.MainActivityTest.HOME;
import static top.mivitix.user.MainActivityTest.await;
import static top.mivitix.user.MainActivityTest.find;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * The package location the updater accepts; requestRefusesAnythingButTheOfficialPackage
     * changes its scheme, host, port, user info and path one at a time.
     */
    static final String PACKAGE_URL = "https://updates.example/user/Flowly-User.apk";
    StubServer server;
    MainActivity activity;
    /**
     * A download in progress sits beside this path with a .part suffix, which both successful and
     * refused downloads must leave absent.
     */
    File latest;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        server.apk = StubServer.made("update.apk");
        // 3 is also the version code the successful requests pass; requests passing 4, or served
        // older.apk, expect a version failure.
        server.code = 3;
        activity = MainActivityTest.launch();
        latest = new File(activity.getCacheDir(), "updates/latest.apk");
    }

    @After
    public void stop() throws InterruptedException {
        server.close();
        // Waiting here even after a failed test keeps a lingering worker from making the next
        // test's request look like a second, concurrent download.
        downloaded();
    }

    static String sha(File file) throws Exception {
        // Lowercase hex SHA-256 of the whole file, as HexFormat.of() emits it; an upper-case form
        // is accepted separately in the request test.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /** Waits for the dialog with this title and presses its positive button. */
    static void accept(String title) throws InterruptedException {
        // Matching the title, not just any dialog, keeps an earlier dialog that is still latest
        // from being clicked before the worker posts the next one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's handlers before the caller looks for the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until no download worker is left, so the next download may start. */
    static void downloaded() throws InterruptedException {
        // Polls the names of all live threads, so this depends on the updater naming its worker
        // this way; await fails the test after about ten seconds.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "flowly-app-update".equals(t.getName())));
    }

    void refused(String sha, int code, String message) throws Exception {
        // Resetting first means the awaited text must come from this attempt, since earlier
        // refusals use the same messages.
        ShadowToast.reset();
        AppUpdater.request(activity, PACKAGE_URL, sha, code);
        accept("下载 Flowly 更新");
        await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // The worker has to be gone before the check, so that it has had its chance to remove the
        // .part file.
        downloaded();
        assertFalse(new File(latest.getPath() + ".part").exists());
    }

    @Test
    public void downloadListenerEndsAtInstallOffer() throws Exception {
        WebView view = find(activity, WebView.class);
        // Simulates the page starting a download of the package from the workbench home URL, which
        // must lead into the same dialog sequence.
        shadowOf(view).getDownloadListener().onDownloadStart(HOME + "Flowly-User.apk", "agent", null,
                "application/vnd.android.package-archive", 0);
        accept("下载 Flowly 更新");
        // With no install permission granted, the third dialog sends the user to the
        // unknown-sources settings page for this package, not to the installer.
        accept("更新包已下载并通过校验");
        accept("允许安装 Flowly 更新");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:top.mivitix.user", settings.getDataString());
        // The cached file must equal the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(server.apk.toPath()), Files.readAllBytes(latest.toPath()));
        assertFalse(new File(latest.getPath() + ".part").exists());
    }

    @Test
    public void bridgeDownloadEndsAtInstaller() throws Exception {
        // With install permission granted, the settings step is skipped and the verified dialog
        // leads straight to the installer intent.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity.FlowlyBridge bridge = MainActivityTest.bridge(activity);
        bridge.downloadUpdate(PACKAGE_URL, sha(server.apk), 3);
        accept("下载 Flowly 更新");
        accept("更新包已下载并通过校验");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the package through the provider's content URI with a read grant, not
        // as a file path.
        assertEquals(Uri.parse("content://top.mivitix.user.updates/latest.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // After the WebView moves off the home page, the same bridge call must open no dialog at
        // all.
        ShadowAlertDialog.reset();
        find(activity, WebView.class).loadUrl(HOME + "orders");
        bridge.downloadUpdate(PACKAGE_URL, sha(server.apk), 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void requestRefusesAnythingButTheOfficialPackage() throws Exception {
        String sha = sha(server.apk);
        // Each case differs from a valid request in one part: plain http, a lookalike host,
        // another port, user info, another file name, a null URL, a short hash, a non-hex first
        // character, or version code 0. All must give the same toast and no dialog.
        String[][] cases = {{"http://updates.example/user/Flowly-User.apk", sha, "3"},
                {"https://updates.example.evil/user/Flowly-User.apk", sha, "3"},
                {"https://updates.example:8443/user/Flowly-User.apk", sha, "3"},
                {"https://me@updates.example/user/Flowly-User.apk", sha, "3"},
                {"https://updates.example/user/Other.apk", sha, "3"}, {null, sha, "3"},
                {PACKAGE_URL, "abc", "3"}, {PACKAGE_URL, "g" + sha.substring(1), "3"}, {PACKAGE_URL, sha, "0"}};
        for (String[] request : cases) {
            ShadowToast.reset();
            AppUpdater.request(activity, request[0], request[1], Integer.parseInt(request[2]));
            assertEquals(request[0], "更新包信息不完整，请重新检查更新。", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        // An explicit :443 and an upper-case hash are still accepted.
        AppUpdater.request(activity, "https://updates.example:443/user/Flowly-User.apk", sha.toUpperCase(), 3);
        assertEquals("下载 Flowly 更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void unreadableMetadataEndsInToast() throws Exception {
        // First round: the server pads its metadata by 17,000; second round: it serves no APK.
        // Both must end in the same toast with no dialog.
        server.padding = 17_000;
        AppUpdater.checkAndRequest(activity);
        await(() -> "暂时无法读取安装包信息，请重新检查更新。".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        server.apk = null;
        AppUpdater.checkAndRequest(activity);
        await(() -> "暂时无法读取安装包信息，请重新检查更新。".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadRefusesBadPackagesAndKeepsTheVerifiedOne() throws Exception {
        String sha = sha(server.apk);
        AppUpdater.request(activity, PACKAGE_URL, sha, 3);
        accept("下载 Flowly 更新");
        accept("更新包已下载并通过校验");
        // The first verified package is kept, so the end can check that no refused download
        // replaced it.
        byte[] verified = Files.readAllBytes(latest.toPath());

        // A digest that does not match the served file is refused as an integrity failure.
        refused("0".repeat(64), 3, "安装包完整性校验失败，请重新下载。");
        // With cut set to 100, even the correct digest fails integrity; cut goes back to 0 for the
        // later cases.
        server.cut = 100;
        refused(sha, 3, "安装包完整性校验失败，请重新下载。");
        server.cut = 0;
        // Requesting code 4 for the same package is refused on the version check.
        refused(sha, 4, "更新包版本校验失败，不能安装较旧版本。");
        // Each served file gets its own correct digest, so only the package, version or signature
        // checks can reject it.
        String[][] packages = {{"foreign.apk", "3", "更新包与当前 App 不匹配。"},
                {"older.apk", "1", "更新包版本校验失败，不能安装较旧版本。"}, {"resigned.apk", "3", "更新包签名不匹配。"}};
        for (String[] offered : packages) {
            server.apk = StubServer.made(offered[0]);
            refused(sha(server.apk), Integer.parseInt(offered[1]), offered[2]);
        }
        assertArrayEquals(verified, Files.readAllBytes(latest.toPath()));
    }

    @Test
    public void secondDownloadWhileOneRunsIsRefused() throws Exception {
        // The latch holds the first download open until countDown, while the second request is
        // confirmed.
        server.gate = new CountDownLatch(1);
        AppUpdater.request(activity, PACKAGE_URL, sha(server.apk), 3);
        accept("下载 Flowly 更新");
        AppUpdater.request(activity, PACKAGE_URL, sha(server.apk), 3);
        accept("下载 Flowly 更新");
        // The second confirmation is refused with a busy toast instead of starting another worker.
        assertEquals("已有安装包正在下载。", ShadowToast.getTextOfLatestToast());
        server.gate.countDown();
        // Releasing the latch lets the first download finish at the verified dialog, leaving no
        // worker behind for stop.
        accept("更新包已下载并通过校验");
    }
}
