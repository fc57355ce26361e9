package com.evraro.infinitebowling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Moves the clock frame by frame, so that animators step as on a device. */
    private void idle(long millis) {
        for (long t = 0; t < millis; t += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void job1_launchShowsTitleScreenAfterSplash() {
        idle(3500);
        assertEquals(0f, activity.findViewById(R.id.logo).getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
        assertEquals("Best: 0", ((TextView) activity.findViewById(R.id.highscore)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mercuryBall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.venusBall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sunBall).getVisibility());
        assertEquals(true, activity.musicPlayer.isPlaying());
    }
}
