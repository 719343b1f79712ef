/*
 * Drives the audio player plugin through a fresh Host per test, calling methods on the
 * "ht_audioplayer" channel and reading back what the plugin posts. The show helper sends
 * showAudioNotification with one fixed set of arguments and then pauses. Tests inflate the latest
 * notification to check its texts, artwork and button listeners. They click those buttons and the
 * body to see the messages that reach Dart in host.received and the activity that starts. They
 * also check that hideAudioNotification removes the notification.
 */
package com.elroro.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretra.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerPluginTest {
    private Host host;

    @Before
    public void attach() {
        // The transcript goes to a byte buffer that nothing reads, so these tests check results
        // through the Host fields rather than through printed output.
        host = new Host(new PrintStream(new ByteArrayOutputStream()), AudioPlayerPlugin.class.getName());
    }

    @After
    public void detach() {
        host.close();
    }

    private Host.Reply show(boolean hasNext) {
        Map<String, Object> args = new HashMap<>();
        args.put("playerId", "p7");
        args.put("title", "Lesson");
        args.put("subtitle", "Chapter 2");
        // A file URI to the launcher icon in the source tree, so loading the artwork needs no
        // network.
        args.put("artworkUrl", new File("src/main/res/mipmap/ic_launcher.png").toURI().toString());
        args.put("isPlaying", true);
        args.put("hasNext", hasNext);
        args.put("useLargeLayout", true);
        Host.Reply reply = host.call("ht_audioplayer", "showAudioNotification", args, 1000);
        // The 600 ms pause lets the posted notification appear before the caller inspects it.
        host.waitFor(600);
        return reply;
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void showAudioNotificationPostsTheMediaNotificationWithItsArtwork() {
        assertEquals(true, show(true).value);
        android.view.View view = host.inflate(host.latestNotification());
        assertEquals("Lesson", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Chapter 2", ((TextView) view.findViewById(R.id.subtitle)).getText().toString());
        // The artwork (48 px) replaces the layout's 24 px placeholder once it is fetched.
        for (int i = 0; i < 100 && artworkWidth(view) != 48; i++) {
            host.waitFor(50);
            view = host.inflate(host.latestNotification());
        }
        // With up to 100 polls of 50 ms, the artwork has about 5 s to arrive before this check
        // fails.
        assertEquals(48, artworkWidth(view));
        assertTrue(view.findViewById(R.id.playPauseButton).hasOnClickListeners());
        assertTrue(view.findViewById(R.id.nextButton).hasOnClickListeners());
        // hasNext is true here, so next gets a listener while previous is left without one.
        assertTrue(!view.findViewById(R.id.previousButton).hasOnClickListeners());
    }

    private static int artworkWidth(android.view.View view) {
        // Reads the drawable's intrinsic width, which tells the 24 px placeholder from the 48 px
        // fetched artwork; a view with no drawable would throw here.
        return ((ImageView) view.findViewById(R.id.artwork)).getDrawable().getIntrinsicWidth();
    }

    @Test
    public void notificationButtonsReachDartAndTheBodyOpensTheActivity() throws Exception {
        // With FLAG_NO_CREATE, getBroadcast below returns only an intent that already exists and
        // null otherwise, so a non-null result proves the play intent with request code 2098 was
        // created.
        show(true);
        // The button intents are immutable, so no other app can fill them in.
        assertNotNull(PendingIntent.getBroadcast(host.application, 2098, new Intent("com.draretra.app.com.audioplay.action.play"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        android.view.View view = host.inflate(host.latestNotification());
        view.findViewById(R.id.playPauseButton).performClick();
        view.findViewById(R.id.nextButton).performClick();
        // pump runs the pending work, so the messages for both clicks are in host.received, in
        // click order, before they are read.
        host.pump();
        assertEquals("onPlayClick", host.received.get(0).name);
        assertEquals("p7", ((Map<?, ?>) host.received.get(0).value).get("playerId"));
        assertEquals("onPlayNext", host.received.get(1).name);

        // Sending the body's content intent acts as a tap on the notification; after another pump,
        // the started activity must be the harness's HostActivity.
        host.latestNotification().contentIntent.send();
        host.pump();
        Intent started = shadowOf(host.application).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("host.HostActivity", started.getComponent().getClassName());
    }

    @Test
    public void hideRemovesTheNotificationAndOtherMethodsAnswer() {
        show(false);
        // show(false) still posts exactly one notification, which the hide call must take away.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(true, host.call("ht_audioplayer", "hideAudioNotification", null, 1000).value);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(true, host.call("ht_audioplayer", "moveTaskToBack", null, 1000).value);
        // A method the plugin does not handle answers with kind "notImplemented" instead of a
        // value.
        assertEquals("notImplemented", host.call("ht_audioplayer", "pause", null, 1000).kind);
    }
}
