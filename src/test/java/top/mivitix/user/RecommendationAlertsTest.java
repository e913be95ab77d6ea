/*
 * Tests recommendation alerts: a page-side message port that enables, disables and reports status,
 * and the scheduled job that fetches items from a StubServer and posts notifications. It also
 * tests the mapping from item URLs to notification targets. DeviceKeyStore is registered before
 * each test, and the server is set to expect TOKEN. pagePort and send stand in for the dashboard
 * script and runJob for the JobScheduler. Each step is checked against the notification manager's
 * and the scheduler's recorded state.
 */
package top.mivitix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.mivitix.user.MainActivityTest.HOME;
import static top.mivitix.user.MainActivityTest.await;
import static top.mivitix.user.MainActivityTest.find;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import stubs.DeviceKeyStore;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendationAlertsTest {
    /**
     * 43 characters from the URL-safe Base64 alphabet; the port refuses a short token and this one
     * with a trailing '=' appended.
     */
    static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_x";
    StubServer server;
    Context context = RuntimeEnvironment.getApplication();
    ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);

    @Before
    public void start() throws Exception {
        DeviceKeyStore.register();
        server = StubServer.start();
        server.token = TOKEN;
    }

    @After
    public void stop() {
        server.close();
    }

    /** The page's end of the alert channel, as the dashboard's script gets it once the page finishes. */
    static RoboWebMessagePort pagePort(MainActivity activity) {
        WebView view = find(activity, WebView.class);
        // Finishing HOME makes the activity evaluate script, and answering its callback lets it
        // create the channel; the page's end is the second port of the newest pair.
        MainActivityTest.client(activity).onPageFinished(view, HOME);
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        List<RoboWebMessagePort[]> ports = shadowOf(view).getCreatedPorts();
        return ports.get(ports.size() - 1)[1];
    }

    /**
     * Returns the newest reply on this port, or null if none has ever arrived. A message that gets
     * no reply still returns the older last reply, so callers that expect silence compare reply
     * counts instead.
     */
    static String send(RoboWebMessagePort port, String message) {
        port.postMessage(new WebMessage(message));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> replies = port.getReceivedMessages();
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    static String enable(String token) throws Exception {
        return new JSONObject().put("action", "enable").put("token", token).toString();
    }

    /** Runs the job as JobScheduler would start it and waits for jobFinished. */
    static ShadowJobService runJob() throws InterruptedException {
        RecommendationAlerts service = Robolectric.buildService(RecommendationAlerts.class).create().get();
        ShadowJobService job = Shadow.extract(service);
        // false from onStartJob means no jobFinished will follow, so the shadow is returned at
        // once; otherwise wait for it. The parameters carry job id 10642, one of the two ids that
        // enabling schedules.
        if (!service.onStartJob(new JobParameters(null, null, 10642, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null))) return job;
        await(job::getIsJobFinished);
        return job;
    }

    static JSONObject item(String id, String url) throws Exception {
        return new JSONObject().put("id", id).put("title", "推荐 " + id).put("body", "新的推荐").put("url", url);
    }

    @Test
    public void enableFromPageThenJobPostsNewItems() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        RoboWebMessagePort port = pagePort(activity);
        // Status starts disabled; a valid enable answers enabled and leaves both job ids pending.
        assertEquals("disabled", send(port, "{\"action\":\"status\"}"));
        assertEquals("enabled", send(port, enable(TOKEN)));
        assertNotNull(scheduler.getPendingJob(10641));
        assertNotNull(scheduler.getPendingJob(10642));

        // The item's relative dashboard URL must become an absolute target on the posted
        // notification.
        server.items.add(item("r1", "/app/dashboard#selection/123456"));
        // A successful run asks for no reschedule, and the notification is tagged with the item's
        // id.
        assertFalse(runJob().getIsRescheduleNeeded());
        Notification posted = notifications.getNotification("recommendations-r1", 0);
        assertEquals("recommendations", posted.getChannelId());
        assertEquals("推荐 r1", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://app.example/app/dashboard#selection/123456",
                shadowOf(posted.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void alertPortRules() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        RoboWebMessagePort port = pagePort(activity);
        // Bad tokens keep the state disabled and show the error toast.
        assertEquals("disabled", send(port, enable("short-token")));
        assertEquals(context.getString(R.string.recommendation_alert_error), ShadowToast.getTextOfLatestToast());
        assertEquals("disabled", send(port, enable(TOKEN + "=")));

        // With notifications blocked, enabling answers permission and schedules nothing; once they
        // are allowed again, status reports enabled without another enable.
        notifications.setNotificationsEnabled(false);
        assertEquals("permission", send(port, enable(TOKEN)));
        assertNull(scheduler.getPendingJob(10641));
        notifications.setNotificationsEnabled(true);
        assertEquals("enabled", send(port, "{\"action\":\"status\"}"));

        int replies = port.getReceivedMessages().size();
        // A message padded with 256 spaces and text that is not JSON both get no reply.
        send(port, "{\"action\":\"disable\"," + " ".repeat(256) + "}");
        send(port, "not json");
        assertEquals(replies, port.getReceivedMessages().size());

        WebView view = find(activity, WebView.class);
        // After the page restarts, the old port is ignored and only the newly created port
        // answers.
        MainActivityTest.client(activity).onPageStarted(view, HOME, null);
        RoboWebMessagePort fresh = pagePort(activity);
        send(port, "{\"action\":\"disable\"}");
        assertEquals(replies, port.getReceivedMessages().size());
        assertEquals("enabled", send(fresh, "{\"action\":\"status\"}"));
    }

    @Test
    public void jobPostsFiveNewItemsOnceAndDisableClearsThem() throws Exception {
        assertTrue(RecommendationAlerts.enable(context, TOKEN));
        RecommendationAlerts.schedule(context, true);
        // Seven items give five notifications, and r5 is not among them.
        for (int index = 0; index < 7; index++) server.items.add(item("r" + index, null));
        runJob();
        assertEquals(5, notifications.size());
        assertNull(notifications.getNotification("recommendations-r5", 0));
        // After the shown notifications are cancelled, a second run posts nothing, so seen items
        // are remembered; a new item at the front is then posted.
        context.getSystemService(NotificationManager.class).cancelAll();
        runJob();
        assertEquals(0, notifications.size());
        server.items.add(0, item("new", null));
        runJob();
        assertNotNull(notifications.getNotification("recommendations-new", 0));

        // disable clears the posted notifications, resets status and removes both jobs.
        RecommendationAlerts.disable(context);
        assertEquals(0, notifications.size());
        assertEquals("disabled", RecommendationAlerts.status(context));
        assertNull(scheduler.getPendingJob(10641));
        assertNull(scheduler.getPendingJob(10642));
    }

    @Test
    public void jobAnswersServerFailures() throws Exception {
        // Each pair is a status and whether a retry is expected: 503 and 429 retry, 404 and 302 do
        // not, and none of them disables alerts.
        int[][] cases = {{503, 1}, {429, 1}, {404, 0}, {302, 0}};
        assertTrue(RecommendationAlerts.enable(context, TOKEN));
        for (int[] failure : cases) {
            server.status = failure[0];
            assertEquals(String.valueOf(failure[0]), failure[1] == 1, runJob().getIsRescheduleNeeded());
            assertEquals("enabled", RecommendationAlerts.status(context));
        }
        server.status = 0;
        // An item with a 40,000-character body makes the run ask for a retry and post nothing.
        server.items.add(item("big", null).put("body", "x".repeat(40_000)));
        assertTrue(runJob().getIsRescheduleNeeded());
        assertEquals(0, notifications.size());

        // A 403, or a token the server no longer expects, disables alerts without a retry.
        server.status = 403;
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("disabled", RecommendationAlerts.status(context));
        assertTrue(RecommendationAlerts.enable(context, TOKEN));
        server.token = "another";
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("disabled", RecommendationAlerts.status(context));
    }

    @Test
    public void notificationTargetKeepsOnlyDashboardSelections() {
        // Every rejected input maps to this fallback URL.
        String fallback = "https://app.example/user/#selection";
        assertEquals("https://app.example/app/dashboard#selection",
                RecommendationAlerts.notificationTarget("/app/dashboard#selection"));
        assertEquals("https://app.example/app/dashboard#selection/12345678901234567890",
                RecommendationAlerts.notificationTarget("https://app.example/app/dashboard#selection/12345678901234567890"));
        // Rejected: null, a five-digit selection id (the six- and twenty-digit ids pass), another
        // host, a trailing query, and a javascript: link.
        for (String other : new String[]{null, "/app/dashboard#selection/12345", "https://evil.example/app/dashboard#selection",
                "/app/dashboard#selection/123456?x", "javascript:alert(1)"}) {
            assertEquals(other, fallback, RecommendationAlerts.notificationTarget(other));
        }
    }
}
