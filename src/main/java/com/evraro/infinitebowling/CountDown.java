package com.evraro.infinitebowling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Basic implementation of a countdown timer, which runs on a background thread but makes callbacks on the UI
 * thread.
 */
public class CountDown {

    /**
     * Callback class for when the timer counts down.
     */
    public interface TimerTickListener {
        void onTick(long millisUntilFinished);

        void onFinish();

        void onCancel();
    }

    private ScheduledExecutorService scheduler;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private volatile long stopTimeInFuture;
    private long millisInFuture;
    private final long countdownInterval;
    private volatile boolean isCancelled = false;
    private volatile boolean isPaused = false;
    private TimerTickListener tickListener;
    /**
     * @param millisInFuture    The number of millis in the future from the construction of this timer until the
     *                          countdown is done and {@link CountDown.TimerTickListener#onFinish()}
     *                          will be called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link CountDown.TimerTickListener#onTick(long)} callbacks.
     */
    public CountDown(long millisInFuture, long countDownInterval, TimerTickListener tickListener) {
        // The deadline is fixed here, at construction, so any delay before start() is already
        // counted against the countdown. elapsedRealtime keeps running during deep sleep and
        // ignores wall-clock changes.
        this.millisInFuture = millisInFuture;
        stopTimeInFuture = SystemClock.elapsedRealtime() + this.millisInFuture;
        countdownInterval = countDownInterval;
        this.tickListener = tickListener;
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Start the countdown.
     */
    public synchronized void start() {
        isCancelled = false;
        // The first run happens at once, then every countdownInterval after the previous run ends.
        // Once a finish or cancel has shut the scheduler down, it rejects new tasks, so a
        // CountDown cannot be started again.
        scheduler.scheduleWithFixedDelay(new TimerRunnable(), 0, countdownInterval, TimeUnit.MILLISECONDS);
    }


    public final synchronized void pause() {
        // Pausing only stops ticks from being posted; stopTimeInFuture does not move, so the
        // remaining time keeps shrinking while paused. A cancel made while paused is delivered
        // only after resume.
        isPaused = true;
    }

    public final synchronized void resume() {
        isPaused = false;
    }

    public final synchronized void cancel() {
        // Takes effect on the next posted tick, which calls onCancel instead of onTick and stops
        // the scheduler.
        isCancelled = true;
    }

    /**
     * Extend the countdown.
     *
     * @param millisToExtend The number of millis to extend the countdown length.
     */
    public void extendTime(long millisToExtend) {
        // Moves the deadline itself. For example, with 5000 ms left, extending by 3000 makes the
        // next tick report about 8000.
        stopTimeInFuture += millisToExtend;
        millisInFuture += millisToExtend;
    }

    private class TimerRunnable implements Runnable {

        @Override
        public void run() {
            if (!isPaused) {
                mainThreadHandler.post(new Runnable() {

                    // Remaining time is measured when the tick is scheduled on the background thread.
                    private long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

                    @Override
                    public void run() {

                        if (isCancelled) {
                            tickListener.onCancel();
                            scheduler.shutdown();
                        } else if (millisLeft <= 0) {
                            tickListener.onFinish();
                            scheduler.shutdown();
                        } else {
                            tickListener.onTick(millisLeft);
                        }
                    }
                });
            }
        }
    }
}
