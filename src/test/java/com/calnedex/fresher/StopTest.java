/*
 * Checks the deck's stop notification. Its Stop action shuts the engine and clears the left deck.
 * A KillNotificationService created afterwards cancels any notification still posted and stops
 * itself.
 */
package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopTest extends DeckFixture {
    /** As on Android, the service that the screen binds is created after the screen's onCreate. */
    @Override
    public void afterCreate() {
        Robolectric.buildService(KillNotificationService.class).create();
    }

    @Test
    public void theNotificationStopsTheEngineAndALeftoverOneIsCancelled() throws Exception {
        pick(true, -99, cacheFile("tone.raw", 2, 440, 0));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(666);
        assertEquals("Stop", notification.actions[0].title);
        assertTrue(engine.running);

        // The PendingIntent's work is queued on the main looper, so the looper is idled before the
        // engine is checked.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.running);
        assertNull(engine.outputStream);
        assertEquals("", activity.leftTitleText.getText().toString());

        // A second service is the leftover case: after its onCreate, notification 666 must be gone
        // and the service must have stopped itself.
        KillNotificationService service = Robolectric.buildService(KillNotificationService.class).create().get();
        assertNull(shadowOf(notifications).getNotification(666));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
