/*
 * Checks a fixed HTTPS endpoint for update metadata, vets the advertised package URL, SHA-256 and
 * version code, and asks the user before downloading. The download streams into a temporary file
 * in the cache directory and is hashed as it arrives. Only after the size, hash, package name,
 * version and signer checks pass is it renamed to latest.apk, and only then is the user offered an
 * install. Network work runs on background threads and every UI change is posted back with
 * runOnUiThread. A shared static flag allows only one download at a time.
 */
package top.mivitix.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads, verifies, and installs the Flowly release package.
 * Every downloaded file is checked against SHA-256, package identity,
 * version code, and signing certificates.
 */
final class AppUpdater {
    /**
     * Upper bound of 64 MiB (67,108,864 bytes), applied both to the declared Content-Length and to
     * the bytes actually read.
     */
    private static final long MAX_BYTES = 64L * 1024 * 1024;
    /**
     * Set while a download worker runs: download claims it with compareAndSet and the worker's
     * finally block clears it, so a second request is refused instead of writing the same cache
     * files concurrently.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    /**
     * Reports the installed versionName and version code as a JSON string such as
     * {"version":"…","code":N}; any failure yields "{}".
     */
    static String version(Activity activity) {
        try {
            PackageInfo current = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
            return new JSONObject()
                .put("version", current.versionName)
                .put("code", code(current))
                .toString();
        } catch (Exception ignored) { return "{}"; }
    }

    /**
     * Any failure, including a non-200 status, an oversized body or a missing JSON key, ends in
     * the same toast instead of a dialog.
     */
    static void checkAndRequest(Activity activity) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection =
                    (HttpURLConnection) new URL("https://updates.example/delivery/api/app-updates?channel=user")
                        .openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so a 3xx answer fails the 200 check rather than
                // leading to another host.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new Exception();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        // The size is checked after each write, so at most one 2048-byte chunk
                        // past the 16384-byte cap is buffered before the read aborts.
                        if (output.size() > 16384) throw new Exception();
                    }
                }
                JSONObject apk = new JSONObject(output.toString("UTF-8")).getJSONObject("apk");
                // The server supplies only a path; it is appended to the fixed origin, and request
                // then accepts the result only if it is exactly the one expected package path.
                String url = "https://updates.example" + apk.getString("url");
                String sha = apk.getString("sha256");
                int versionCode = apk.getInt("code");
                activity.runOnUiThread(() -> {
                    // The check can finish after the user has left or the activity was recreated,
                    // so no dialog is shown on a finishing or destroyed activity.
                    if (!activity.isFinishing() && !activity.isDestroyed()) request(activity, url, sha, versionCode);
                });
            } catch (Exception failure) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "暂时无法读取安装包信息，请重新检查更新。", Toast.LENGTH_LONG).show());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "flowly-update-check").start();
    }

    /**
     * Accepts only https on the exact host, with no user info, a default or 443 port, the exact
     * package path, a 64-digit hex hash and a positive version code; otherwise it toasts and
     * returns. Nothing is fetched until the user presses the download button.
     */
    static void request(
        Activity activity, String url, String expectedSha256, int expectedCode
    ) {
        // A null URL becomes an empty Uri, whose scheme is null, so the check below fails instead
        // of throwing.
        Uri uri = Uri.parse(url == null ? "" : url);
        boolean official = "https".equalsIgnoreCase(uri.getScheme())
            && "updates.example".equalsIgnoreCase(uri.getHost())
            && uri.getUserInfo() == null
            && (uri.getPort() == -1 || uri.getPort() == 443)
            && "/user/Flowly-User.apk".equals(uri.getPath())
            && expectedSha256 != null && expectedSha256.matches("[a-fA-F0-9]{64}")
            && expectedCode > 0;
        if (!official) {
            Toast.makeText(activity, "更新包信息不完整，请重新检查更新。", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(activity)
            .setTitle("下载 Flowly 更新")
            .setMessage("下载后会校验完整性、版本和签名。安装需要你再次确认，当前操作不会自动安装。")
            .setNegativeButton("稍后", null)
            .setPositiveButton("下载",
                (dialog, choice) -> download(activity, url, expectedSha256, expectedCode))
            .show();
    }

    private static void download(Activity activity, String url,
                                 String expectedSha256, int expectedCode) {
        if (!ACTIVE.compareAndSet(false, true)) {
            Toast.makeText(activity, "已有安装包正在下载。", Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载更新"); progress.setMessage("下载后将校验安装包");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be cancelled, so it stays up until the worker dismisses it on success
        // or failure.
        progress.setMax(100); progress.setCancelable(false); progress.show();
        new Thread(() -> {
            // Bytes go to the .part file, and latest.apk is only produced by the rename after
            // every check has passed.
            File directory = new File(activity.getCacheDir(), "updates");
            File temporary = new File(directory, "latest.apk.part");
            File output = new File(directory, "latest.apk");
            HttpURLConnection connection = null;
            try {
                if (!directory.exists() && !directory.mkdirs()) throw new Exception("无法建立下载目录。");
                // A leftover part from an earlier failed run is removed first; if it cannot be
                // deleted the download aborts.
                if (temporary.exists() && !temporary.delete()) throw new Exception("无法清理上次未完成下载。");
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000); connection.setReadTimeout(20000);
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
                if (connection.getResponseCode() != 200) throw new Exception("安装包暂时无法下载，请稍后重试。");
                // An unknown length (-1) or zero is rejected here, which also keeps the percentage
                // division below from dividing by zero.
                long expected = connection.getContentLengthLong();
                if (expected <= 0 || expected > MAX_BYTES) throw new Exception("安装包大小不符合发布要求。");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0; int lastProgress = -1;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream stream = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[16384]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        downloaded += read;
                        // Receiving more than the declared length aborts at once, before those
                        // bytes are written or hashed.
                        if (downloaded > MAX_BYTES || downloaded > expected)
                            throw new Exception("安装包大小校验失败。");
                        stream.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // For example 3,000,000 of 12,000,000 bytes gives 25; a UI update is
                        // posted only when the whole percent changes, so at most about 101 posts
                        // are made.
                        int current = (int) (downloaded * 100 / expected);
                        if (current != lastProgress) {
                            lastProgress = current;
                            activity.runOnUiThread(() -> progress.setProgress(current));
                        }
                    }
                    // Forces the file contents to storage before the stream closes and the file is
                    // inspected.
                    stream.getFD().sync();
                }
                // A short body (connection closed early) fails the length equality; the lowercase
                // hex digest is compared case-insensitively with the advertised hash.
                if (downloaded != expected || !hex(digest.digest()).equalsIgnoreCase(expectedSha256))
                    throw new Exception("安装包完整性校验失败，请重新下载。");
                // Package checks run on the .part file, so the previous latest.apk is replaced
                // only by a package that has passed them.
                verifyPackage(activity, temporary, expectedCode);
                if (output.exists() && !output.delete()) throw new Exception("无法替换上次更新包。");
                if (!temporary.renameTo(output)) throw new Exception("无法保存更新包。");
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progress.dismiss();
                    new AlertDialog.Builder(activity)
                        .setTitle("更新包已下载并通过校验")
                        .setMessage("已核对 SHA-256、应用签名和版本。点击安装后将由 Android 系统请求确认。")
                        .setNegativeButton("稍后", null)
                        .setPositiveButton("安装", (dialog, choice) -> install(activity))
                        .show();
                });
            } catch (Exception failure) {
                // Any failure discards the partial file; the delete result is ignored.
                temporary.delete();
                // Every message thrown in this method contains the full-width stop "。" and is
                // shown as it is; other exception messages lacking it are replaced by the generic
                // network message.
                String message = failure.getMessage() != null && failure.getMessage().contains("。")
                    ? failure.getMessage() : "下载未完成，请检查网络后重试。";
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    progress.dismiss(); Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                });
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally so that both success and failure allow the next download.
                ACTIVE.set(false);
            }
        }, "flowly-app-update").start();
    }

    /**
     * The archive's package name must equal the running app's, and its version code must equal the
     * advertised one and be no lower than the installed one; equal is allowed, so reinstalling the
     * same version passes. Example: installed 41, advertised 42, archive 42 passes; an archive at
     * 40 fails.
     */
    private static void verifyPackage(
        Activity activity, File file, int expectedCode
    ) throws Exception {
        PackageManager manager = activity.getPackageManager();
        // The same flag is used for the archive and the installed package, so the signer arrays
        // come from the same API and compare like with like.
        int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = manager.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName))
            throw new Exception("更新包与当前 App 不匹配。");
        if (code(archive) != expectedCode || code(archive) < code(current))
            throw new Exception("更新包版本校验失败，不能安装较旧版本。");
        Signature[] targetSigners = Build.VERSION.SDK_INT >= 28
            ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= 28
            ? current.signingInfo.getApkContentsSigners() : current.signatures;
        if (targetSigners == null || installedSigners == null
            || targetSigners.length != installedSigners.length)
            throw new Exception("更新包签名不匹配。");
        // Signers are compared position by position as raw certificate bytes, so the same
        // certificates in a different order fail.
        for (int index = 0; index < targetSigners.length; index++)
            if (!Arrays.equals(targetSigners[index].toByteArray(),
                installedSigners[index].toByteArray()))
                throw new Exception("更新包签名不匹配。");
    }

    private static void install(Activity activity) {
        // Without install permission on API 26+, the user is sent to this app's unknown-sources
        // setting and the method returns; installing needs a later tap.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                .setTitle("允许安装 Flowly 更新")
                .setMessage("Android 需要你允许本 App 安装更新。授权后回到这里，再次下载可直接校验并安装。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开系统设置", (dialog, choice) -> activity.startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()))))
                .show();
            return;
        }
        // Points the system installer at latest.apk through a content URI whose authority is the
        // package name plus ".updates", granting read access to whichever activity handles it.
        Intent install = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/latest.apk"),
                "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { activity.startActivity(install); }
        catch (ActivityNotFoundException failure) {
            Toast.makeText(activity, "系统没有可用的安装器。", Toast.LENGTH_LONG).show();
        }
    }

    private static long code(PackageInfo value) {
        // On API 28+ the long version code is used; older releases only have the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? value.getLongVersionCode() : value.versionCode;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes
        // "ff" and a 32-byte SHA-256 becomes 64 characters.
        for (byte item : bytes) builder.append(String.format("%02x", item & 0xff));
        return builder.toString();
    }
}
