/*
 * Keeps an encrypted device token for recommendation alerts and, running as a job service, polls
 * the server with it and posts new items as notifications. enable stores the token encrypted under
 * an AES/GCM key from the Android keystore. status reports whether a token exists and whether
 * notifications can show. disable cancels posted notifications, clears the stored state and
 * cancels both job ids. Each job run polls on its own thread and then reports back on the main
 * thread, and DEVICE_LOCK serializes every change to the stored token, IV and seen-id list.
 */
package top.mivitix.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendationAlerts extends JobService {
    static final String CHANNEL = "recommendations";
    private static final String DASHBOARD = "https://app.example/user/";
    private static final String ENDPOINT = "https://app.example/user/api/notifications/device/poll";
    /**
     * Job id for the one-off run; disable cancels it together with PERIODIC.
     */
    private static final int IMMEDIATE = 10642;
    private static final String KEY_ALIAS = "flowly-recommendation-device-token";
    private static final Object DEVICE_LOCK = new Object();
    /**
     * Upper bound in bytes for a poll response body, enforced while reading in parseResponse.
     */
    private static final int MAX_RESPONSE = 32_768;
    private static final int PERIODIC = 10641;
    /**
     * Accepts exactly 43 characters from the URL-safe Base64 alphabet; enable rejects anything
     * else before touching the keystore.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * Item ids must be 1 to 128 URL-safe characters, because they become part of notification tags
     * and the stored seen list.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Matches a dashboard selection route, optionally with the host in front and optionally
     * followed by a slash and 6 to 20 digits.
     */
    private static final Pattern ITEM_ROUTE = Pattern.compile("(?:https://app\\.example)?/app/dashboard#selection(?:/[0-9]{6,20})?");

    /**
     * Job callbacks and the Handler runnable in onStartJob all run on the main thread, so this map
     * is only ever touched from that one thread.
     */
    private final Map<JobParameters, Thread> running = new HashMap<>();

    static String status(Context context) {
        // A missing token means "disabled"; with a token, blocked notifications give "permission".
        if (!prefs(context).contains("token")) return "disabled";
        return canNotify(context) ? "enabled" : "permission";
    }

    /**
     * Returns false for a null or malformed token and for any crypto or storage failure. On
     * success the cipher picks a fresh random IV, which is saved in Base64 beside the ciphertext,
     * and commit reports synchronously whether the write landed.
     */
    static boolean enable(Context context, String token) {
        if (token == null || !TOKEN.matcher(token).matches()) return false;
        synchronized (DEVICE_LOCK) {
            try {
                final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key());
                final var encrypted = cipher.doFinal(token.getBytes(StandardCharsets.US_ASCII));
                return prefs(context).edit()
                    .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .commit();
            } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    static void schedule(Context context, boolean immediate) {
        // Returns early unless a token is stored and notifications can be shown.
        if (!"enabled".equals(status(context))) return;
        final var scheduler = context.getSystemService(JobScheduler.class);
        final var component = new ComponentName(context, RecommendationAlerts.class);
        scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .build());
        if (immediate) scheduler.schedule(new JobInfo.Builder(IMMEDIATE, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build());
    }

    /**
     * The notifications are cancelled by tag before the seen list is removed, because afterwards
     * their ids are no longer known. Holding the lock means a poll in progress sees the token gone
     * when it rechecks it before displaying.
     */
    static void disable(Context context) {
        synchronized (DEVICE_LOCK) {
            final var preferences = prefs(context);
            for (final var id : seen(preferences))
                context.getSystemService(NotificationManager.class).cancel("recommendations-" + id, 0);
            preferences.edit().remove("token").remove("iv").remove("seen").commit();
            context.getSystemService(JobScheduler.class).cancel(PERIODIC);
            context.getSystemService(JobScheduler.class).cancel(IMMEDIATE);
        }
    }

    static void createChannel(Context context) {
        // Channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final var channel = new NotificationChannel(
            CHANNEL,
            context.getString(R.string.recommendation_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(context.getString(R.string.recommendation_channel_desc));
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private static boolean canNotify(Context context) {
        final var manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        final var channel = manager.getNotificationChannel(CHANNEL);
        // A missing channel counts as allowed, because post creates it right before notifying.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("recommendation-alerts", MODE_PRIVATE);
    }

    /**
     * Reuses the keystore key under KEY_ALIAS if it exists, and otherwise generates an AES key
     * limited to GCM without padding. Encryption and decryption both go through here, so they use
     * the same key.
     */
    private static SecretKey key() throws GeneralSecurityException, IOException {
        final var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        final var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    /**
     * Decrypts with the stored IV and a 128-bit GCM tag. A mismatched IV or altered ciphertext
     * makes doFinal throw, and poll treats that by disabling.
     */
    private static String token(SharedPreferences preferences, String encrypted) throws GeneralSecurityException, IOException {
        final var iv = Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP);
        final var payload = Base64.decode(encrypted, Base64.NO_WRAP);
        final var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(payload), StandardCharsets.US_ASCII);
    }

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        // Ending right away with false means no work is pending when alerts are not enabled.
        if (!"enabled".equals(status(this))) return false;
        final var thread = new Thread(() -> {
            final var reschedule = poll();
            // The result is posted back to the main thread so the map is used from one thread. If
            // onStopJob already removed this entry, jobFinished is skipped.
            new Handler(getMainLooper()).post(() -> {
                if (running.remove(parameters) != null) jobFinished(parameters, reschedule);
            });
        }, "recommendation-alerts");
        running.put(parameters, thread);
        thread.start();
        // True tells the system the work continues until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        final var thread = running.remove(parameters);
        // poll checks the interrupt flag before displaying and when deciding whether to retry
        // after an error.
        if (thread != null) thread.interrupt();
        // Asks the system to reschedule only while alerts are still enabled.
        return "enabled".equals(status(this));
    }

    // Returns whether the job should be rescheduled.
    private boolean poll() {
        final var preferences = prefs(this);
        final String encrypted;
        final String token;
        // Decryption runs under the lock. Any failure wipes all state through disable, which can
        // lock again here because Java monitors are reentrant.
        synchronized (DEVICE_LOCK) {
            encrypted = preferences.getString("token", "");
            if (encrypted.isEmpty()) return false;
            try {
                token = token(preferences, encrypted);
            } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
                disable(this);
                return false;
            }
        }
        // The request runs outside the lock, so enable and disable are not held up by network
        // time.
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            // A redirect therefore arrives as a 3xx status and falls to the non-200 branch, where
            // it is not retried.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            final var body = new JSONObject().put("token", token).toString()
                .getBytes(StandardCharsets.US_ASCII);
            // Sends a fixed Content-Length instead of chunked streaming.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            final var status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                synchronized (DEVICE_LOCK) {
                    // Disables only if the stored ciphertext is still the one that was sent, so a
                    // token enabled during the request survives the rejection.
                    if (encrypted.equals(preferences.getString("token", ""))) disable(this);
                }
                return false;
            }
            // Example: 503 or 429 returns true so the job is retried; 404 or 302 returns false.
            if (status != HttpURLConnection.HTTP_OK) return status >= 500 || status == 429;
            final JSONObject payload;
            try (InputStream input = connection.getInputStream()) {
                payload = parseResponse(input);
            }
            if (!payload.optBoolean("enabled")) return false;
            synchronized (DEVICE_LOCK) {
                // State may have changed during the request: if the job was stopped, notifications
                // were blocked, or the token was replaced or removed, nothing is posted.
                if (Thread.currentThread().isInterrupted() || !canNotify(this)) return false;
                if (!encrypted.equals(preferences.getString("token", ""))) return false;
                display(preferences, payload.optJSONArray("items"));
            }
            return false;
        } catch (IOException | JSONException ignored) {
            // Network and parse failures are retried unless the job was stopped.
            return !Thread.currentThread().isInterrupted();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory, but throws once the total would exceed MAX_RESPONSE. For
     * example, 32,000 bytes read so far plus a 2,048-byte chunk is 34,048, so reading stops there.
     */
    private static JSONObject parseResponse(InputStream input)
        throws IOException, JSONException {
        final var output = new ByteArrayOutputStream();
        final var buffer = new byte[2048];
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (output.size() + read > MAX_RESPONSE) throw new IOException("Invalid notification response");
            output.write(buffer, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * A missing value reads as an empty list. A corrupt value gives back the ids read before the
     * error, possibly none.
     */
    private static ArrayList<String> seen(SharedPreferences preferences) {
        final var result = new ArrayList<String>();
        try {
            final var values = new JSONArray(preferences.getString("seen", "[]"));
            for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
        } catch (JSONException ignored) {
        }
        return result;
    }

    private void display(SharedPreferences preferences, JSONArray items) {
        if (items == null) return;
        final var seenIds = seen(preferences);
        // Only the first five items are considered, walked from the last to the first. For
        // example, 8 items give first = 4, so indices 4 down to 0 are visited.
        final var first = Math.min(items.length(), 5) - 1;
        for (int i = first; i >= 0; i--) {
            final var item = items.optJSONObject(i);
            if (item == null) continue;
            final var id = item.optString("id");
            if (!ID.matcher(id).matches() || seenIds.contains(id)) continue;
            // A failed post stops the loop without recording the id, so that item is tried again
            // on a later poll.
            if (!post(id, item)) return;
            seenIds.add(id);
            while (seenIds.size() > 128) seenIds.remove(0);
            // Saved after each post so ids already shown stay recorded if a later one fails.
            preferences.edit().putString("seen", new JSONArray(seenIds).toString()).commit();
        }
    }

    /**
     * Example: "/app/dashboard#selection/123456" becomes the same route with the host in front. A
     * full matching URL is returned unchanged, and null or any other value gives the fallback
     * selection page.
     */
    static String notificationTarget(String url) {
        if (url == null || !ITEM_ROUTE.matcher(url).matches()) return DASHBOARD + "#selection";
        return url.startsWith("/") ? "https://app.example" + url : url;
    }

    /**
     * The title is trimmed, replaced by the channel name when empty and cut to 120 characters. The
     * body is cut to 500 characters.
     */
    private boolean post(String id, JSONObject item) {
        var title = item.optString("title").trim();
        if (title.isEmpty()) title = getString(R.string.recommendation_channel);
        if (title.length() > 120) title = title.substring(0, 120);
        var body = item.optString("body");
        if (body.length() > 500) body = body.substring(0, 500);
        final var intent = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(notificationTarget(item.optString("url"))))
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final var pending = PendingIntent.getActivity(
            this,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        final var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this).setPriority(Notification.PRIORITY_DEFAULT);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(pending)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true);
        try {
            createChannel(this);
            // The tag "recommendations-" plus the id is what disable uses to cancel these
            // notifications.
            getSystemService(NotificationManager.class).notify("recommendations-" + id, 0, builder.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
