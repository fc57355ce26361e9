/*
 * Drives CountDown through its listener and records each callback as a string in events, so each
 * test can check the order of ticks, finish and cancel. The timer ticks on its own thread, so run
 * lets real time pass in 20 ms steps and moves the main looper's clock by as much. Each assertion
 * then reads what events holds after those steps.
 */
package com.evraro.infinitebowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class CountDownTest {

    private final List<String> events = new ArrayList<>();

    private CountDown countDown(long millis) {
        // The 20 ms tick interval matches run's step, so each step of run can see a tick.
        return new CountDown(millis, 20, new CountDown.TimerTickListener() {
            public void onTick(long millisUntilFinished) {
                events.add("tick " + millisUntilFinished);
            }

            public void onFinish() {
                events.add("finish");
            }

            public void onCancel() {
                events.add("cancel");
            }
        });
    }

    /** Lets real time pass for the background ticks and moves the clock by as much. */
    private void run(long millis) throws InterruptedException {
        // Rounds up to whole 20 ms steps: run(60) makes three steps and run(100) makes five.
        for (long t = 0; t < millis; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private long lastTick() {
        // Reads the number after "tick "; if the last event is not a tick, or there is none, this
        // throws instead of returning.
        String last = events.get(events.size() - 1);
        return Long.parseLong(last.substring("tick ".length()));
    }

    @Test
    public void ticksCountDownThenFinishAndStop() throws Exception {
        countDown(200).start();
        run(200);
        assertTrue(events.get(0).startsWith("tick "));
        assertTrue(lastTick() < 200);
        run(200);
        assertEquals("finish", events.get(events.size() - 1));
        int count = events.size();
        run(100);
        assertEquals(count, events.size());
    }

    @Test
    public void pauseKeepsTheDeadlineMoving() throws Exception {
        CountDown timer = countDown(200);
        timer.start();
        run(60);
        timer.pause();
        run(100);
        events.clear();
        // 60 ms running, 100 ms paused and these 200 make 360 ms since start, past the 200 ms
        // deadline, yet no event may come while paused.
        run(200);
        assertTrue(events.isEmpty());
        // After resume the deadline that passed during the pause shows at once: finish, not a
        // tick, is the first event.
        timer.resume();
        run(60);
        assertEquals("finish", events.get(0));
    }

    @Test
    public void cancelReachesOnCancelOnTheNextTick() throws Exception {
        CountDown timer = countDown(1000);
        timer.start();
        run(60);
        timer.cancel();
        // onCancel must arrive after cancel returns; were it called inside cancel, this clear
        // would drop it and the next assertion would fail.
        events.clear();
        run(100);
        assertEquals("cancel", events.get(0));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("tick")));
    }

    @Test
    public void extendTimeMovesTheDeadline() throws Exception {
        CountDown timer = countDown(100);
        timer.start();
        // The deadline becomes 3100 ms, so after about 200 ms some 2900 remain, above the 2800
        // checked.
        timer.extendTime(3000);
        run(200);
        assertFalse(events.contains("finish"));
        assertTrue(lastTick() > 2800);
    }

    @Test(expected = RejectedExecutionException.class)
    public void finishedCountDownCannotStartAgain() throws Exception {
        CountDown timer = countDown(40);
        timer.start();
        run(100);
        assertTrue(events.contains("finish"));
        // The 40 ms timer has finished within the 100 ms run, and a second start is expected to
        // throw.
        timer.start();
    }
}
