/*
 * Starts MainActivity from a deep-link intent, then calls each native plugin by name with a JSON
 * options string, as a remote page would. Each result is checked against the Android state
 * Robolectric exposes: clipboard, badge, posted notifications and window flags.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native plugins behind RemoteCapacitorBridge's stubs, called as a remote page calls them. */
@RunWith(RobolectricTestRunner.class)
public class StubPluginsTest {

    /**
     * Fails with the whole answer as its message unless success is true, then returns the data
     * object, or null when the answer has none.
     */
    private static JSONObject resolved(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    @Test
    public void stubsReachAppClipboardBadgeNotificationsAndCallKeepAwake() throws Exception {
        // The intent's URI is what getLaunchUrl must give back unchanged.
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("chatapp://chat/room-9")));
        assertEquals("chatapp://chat/room-9",
            resolved(AppHost.call(activity, "App", "getLaunchUrl", "{}")).getString("url"));

        resolved(AppHost.call(activity, "Clipboard", "write", "{\"string\":\"room-9 invite\"}"));
        assertEquals("room-9 invite", resolved(AppHost.call(activity, "Clipboard", "read", "{}")).getString("value"));

        resolved(AppHost.call(activity, "Badge", "set", "{\"count\":5}"));
        assertEquals(5, resolved(AppHost.call(activity, "Badge", "get", "{}")).getInt("count"));

        resolved(AppHost.call(activity, "LocalNotifications", "schedule", "{\"notifications\":["
            + "{\"id\":1,\"title\":\"Incoming call\",\"body\":\"Ana\"},{\"id\":2,\"title\":\"New message\",\"body\":\"Hi\"}]}"));
        List<String> titles = new ArrayList<>();
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
        }
        // The shadow promises no order for posted notifications, so titles are sorted before they
        // are compared with an alphabetical list.
        Collections.sort(titles);
        assertEquals(List.of("Incoming call", "New message"), titles);
        // Options without a notifications array must be rejected with exactly this message, not
        // resolved with nothing shown.
        assertEquals("Must provide notifications array as notifications option",
            AppHost.rejection(AppHost.call(activity, "LocalNotifications", "schedule", "{}")));

        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        resolved(AppHost.call(activity, "CallKeepAwake", "start", "{}"));
        // Masking with the flag tests only that bit, so other flags the activity sets on its
        // window cannot change the result.
        assertEquals(keepScreenOn, activity.getWindow().getAttributes().flags & keepScreenOn);
        resolved(AppHost.call(activity, "CallKeepAwake", "stop", "{}"));
        assertEquals(0, activity.getWindow().getAttributes().flags & keepScreenOn);
    }
}
