/*
 * Robolectric tests that feed a Mixpanel-style data message (title, text, optional mp_ontap JSON)
 * into the messaging service and inspect the notification it posts. They check the notification's
 * content, channel and styling, and where a tap leads: to the given uri, or to the launcher
 * activity when no uri is present. A last test checks that the manifest routes Firebase messaging
 * events to this service.
 */
package com.nornerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomMixpanelFirebaseMessagingTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own service and
     * notification manager.
     */
    private final CustomMixpanelFirebaseMessaging service =
            Robolectric.setupService(CustomMixpanelFirebaseMessaging.class);
    private final NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Title and text are fixed, so only the tap payload varies; ontap is passed through unchanged,
     * including null.
     */
    private void receive(String ontap) {
        service.onMessageReceived(new RemoteMessage.Builder("to").addData("mp_title", "Come back")
                .addData("mp_message", "Finish your sequence").addData("mp_ontap", ontap).build());
    }

    @Test
    public void mixpanelMessagePostsReminderThatOpensUri() {
        receive("{\"uri\": \"https://example.com/sequence\"}");

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Finish your sequence", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Reminders", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("Reminders"));
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Color.parseColor("#1B2A4A"), notification.color);
        // The shadow exposes the intent wrapped in the PendingIntent, so the tap target is checked
        // without firing it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/sequence", tap.getDataString());
    }

    @Test
    public void messageWithoutUriPostsReminderThatOpensApp() throws Exception {
        // The shadow package manager has no launcher activity by default, so one is registered for
        // the fallback tap intent to resolve to.
        ComponentName home = new ComponentName(service, "com.nornerio.Home");
        shadowOf(service.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(service.getPackageManager()).addIntentFilterForActivity(home, launcher);

        // null stands for a missing mp_ontap and "{}" for JSON without a uri; both must open the
        // launcher activity.
        for (String ontap : new String[] {null, "{}"}) {
            // Clearing the previous iteration's notification keeps get(0) pointing at the one just
            // posted.
            manager.cancelAll();
            receive(ontap);
            Notification n = shadowOf(manager).getAllNotifications().get(0);
            assertEquals(home, shadowOf(n.contentIntent).getSavedIntent().getComponent());
        }
    }

    @Test
    public void manifestRegistersServiceForFirebaseMessages() {
        // Restricting the query to this package means the single match must be this app's own
        // service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.nornerio");
        List<ResolveInfo> found = service.getPackageManager().queryIntentServices(event, 0);
        assertEquals(1, found.size());
        assertEquals(CustomMixpanelFirebaseMessaging.class.getName(), found.get(0).serviceInfo.name);
    }
}
