package com.calnedex.fresher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopTest extends DeckFixture {
    @Test
    public void theNotificationStopsTheEngineAndALeftoverOneIsCancelled() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(666);
        assertEquals("Stop", notification.actions[0].title);
        assertTrue(engine.running);

        notification.actions[0].actionIntent.send();
        idle(50);
        assertFalse(engine.running);
        assertNull(engine.outputStream);

        KillNotificationService service = Robolectric.buildService(KillNotificationService.class).create().get();
        assertNull(shadowOf(notifications).getNotification(666));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
