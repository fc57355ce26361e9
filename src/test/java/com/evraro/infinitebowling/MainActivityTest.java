/*
 * Runs MainActivity in Robolectric and plays it through touches, clicks and the clock, checking
 * screens, score, pins, skins, saved preferences, sound and vibration. Each test calls launch
 * first, which sets up the device, starts the activity and waits out the splash; leave then pauses
 * any run still resumed. Pin draws come from Draws, a Random that returns fixed values per bound,
 * so a test chooses the lane and pin colours a run gets. idle moves only the clock, while
 * playUntil and play also let real time pass for CountDown's background ticks. get, set and call
 * reach private fields and methods by name.
 */
package com.evraro.infinitebowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so these start null until launch sets them; leave
     * checks for that.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * This is the same preferences file the activity reads at launch, so tests write values here
     * before launch and read the activity's saves afterwards.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Launches the game as Android does, with the device's media info, and lets the splash end. */
    private void launch() {
        Start.setUpDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // 3100 ms covers the 3 s splash with a 100 ms margin, in 62 steps of 50 ms.
        idle(3100);
    }

    /** Leaving the app pauses a running game, so that nothing of it moves on into the next test. */
    @After
    public void leave() {
        // Tests that never launched, or that already paused and stopped the activity themselves,
        // are skipped here.
        if (activity != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause().stop();
            idle(100);
        }
    }

    /** Moves the clock frame by frame, so that animators step as on a device. */
    private void idle(long millis) {
        // Rounds up to whole 50 ms steps. No real time passes, so only the main looper's work runs
        // and CountDown's background ticks do not come.
        for (long t = 0; t < millis; t += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Plays until the condition holds, letting real time pass for CountDown's ticks. */
    private void playUntil(BooleanSupplier condition, long maxMillis) throws InterruptedException {
        // The condition is checked before each step and once more at the end. Each 50 ms of clock
        // goes with only 5 ms of real time, and maxMillis counts clock time.
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("not reached in " + maxMillis + " ms", condition.getAsBoolean());
    }

    private void play(long millis) throws InterruptedException {
        // The 50 ms of slack lets the last step reach end: play(1000) takes 20 steps of 50 ms.
        long end = SystemClock.uptimeMillis() + millis;
        playUntil(() -> SystemClock.uptimeMillis() >= end, millis + 50);
    }

    private void touch(int action, float x, float y) {
        // Event times come from the paused clock, so they agree with SystemClock as the activity
        // sees it.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        // Recycled after dispatch, so the event must not be used again.
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Lifts a finger on the lane and waits for the ball to settle. */
    private void startRun(Random draws) throws InterruptedException {
        // The Random is replaced before the tap, so the run's draws after it come from the given
        // values.
        activity.random = draws;
        // Down then up at the lane's centre, halfway down the screen.
        tap(activity.mCenterWidth, activity.mHeight / 2f);
        play(1600);
    }

    private void click(int id) {
        // performClick runs the listener at once; the 100 ms idle then lets posted work and short
        // animations run.
        activity.findViewById(id).performClick();
        idle(100);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageOf(int id) {
        // Compares drawables by the resource they were made from, so tests can check against
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int redPinsInPlay() {
        int red = 0;
        for (MainActivity.Pin p : activity.inPlay)
            if (p.obstacle) red++;
        return red;
    }

    private long vibration() {
        // The length of the latest vibration the shadow saw; it stays 0 when none has come.
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first declared method with this name and argument count wins. Because the order of
        // getDeclaredMethods is not fixed, overloads with equal counts are ambiguous. Primitive
        // arguments travel boxed and invoke unboxes them, as with call(activity, "vibrate", 50).
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Fixed draws: nextInt(bound) gives the value set for that bound, else 0. */
    static class Draws extends Random {
        /**
         * Maps each bound to the value nextInt returns for it.
         */
        private final Map<Integer, Integer> values = new HashMap<>();

        Draws with(int bound, int value) {
            values.put(bound, value);
            return this;
        }

        @Override
        public int nextInt(int bound) {
            // Unset bounds give 0: with(5, 4) alone gives nextInt(5) = 4 and nextInt(100) = 0, a
            // white pin by the lane comment below.
            return values.getOrDefault(bound, 0);
        }

        /** A coin comes up only when nextInt(2) is set to 1. */
        @Override
        public boolean nextBoolean() {
            // Other Random methods are not overridden and still give random values.
            return nextInt(2) == 1;
        }
    }

    // Lanes: 2 runs into the ball at the centre, 4 passes right of it. Pins: 0 white, 99 red.
    private static Draws whiteAtBall() {
        return new Draws().with(5, 2);
    }

    /**
     * Same lane, with each pin draw giving 99, the red value.
     */
    private static Draws redAtBall() {
        return new Draws().with(5, 2).with(100, 99);
    }

    @Test
    public void launchShowsTitleScreenAfterSplash() {
        launch();
        // After the 3.1 s launch the logo has faded fully out. An empty preferences file gives
        // Best: 0 and the first ball, Mercury.
        assertEquals(0f, activity.findViewById(R.id.logo).getAlpha(), 0f);
        assertEquals(View.VISIBLE, visibility(R.id.title));
        assertEquals("Best: 0", text(R.id.highscore));
        assertEquals(View.VISIBLE, visibility(R.id.share));
        assertEquals(View.VISIBLE, visibility(R.id.mercuryBall));
        assertEquals(View.GONE, visibility(R.id.venusBall));
        assertEquals(View.GONE, visibility(R.id.sunBall));
        assertTrue(activity.musicPlayer.isPlaying());
    }

    @Test
    public void liftingFingerOnLaneStartsRun() throws Exception {
        launch();
        startRun(whiteAtBall());
        assertEquals(View.GONE, visibility(R.id.title));
        assertEquals(View.GONE, visibility(R.id.share));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals("0", text(R.id.score));
        assertEquals("x1", text(R.id.multi));
        assertEquals(activity.mHeight / 2 + activity.ten * 15, activity.ball.getY(), 0f);
        assertEquals(activity.seventy, activity.ball.getWidth());
        assertEquals(activity.mCenterWidth - activity.seventy / 2, activity.ball.getX(), 0f);
        // At least six pins are in play, one full stack, since createPin needs six pins from the
        // pool.
        assertTrue(activity.inPlay.size() >= 6);
    }

    @Test
    public void draggingOnLaneSteersBallWithinScreen() throws Exception {
        launch();
        // Lane 4 passes the ball, so no pin ends the run while the test drags.
        startRun(new Draws().with(5, 4));
        float start = activity.ball.getX();
        touch(MotionEvent.ACTION_DOWN, 250, 300);
        touch(MotionEvent.ACTION_MOVE, 200, 300);
        assertEquals(start - 50, activity.ball.getX(), 0f);
        // These moves would push the ball far off either side, and they are expected to leave it
        // where it was.
        touch(MotionEvent.ACTION_MOVE, -400, 300);
        touch(MotionEvent.ACTION_MOVE, 900, 300);
        assertEquals(start - 50, activity.ball.getX(), 0f);
        touch(MotionEvent.ACTION_UP, 900, 300);
    }

    @Test
    public void draggingTheBallIgnoresMovesOffEitherEdge() throws Exception {
        launch();
        startRun(new Draws().with(5, 4));
        float y = activity.ball.getY() + 35;
        touch(MotionEvent.ACTION_DOWN, 160, y);
        touch(MotionEvent.ACTION_MOVE, 100, y);
        assertEquals(65, activity.ball.getX(), 0f);
        touch(MotionEvent.ACTION_MOVE, 10, y);
        assertEquals(65, activity.ball.getX(), 0f);
        touch(MotionEvent.ACTION_MOVE, 400, y);
        assertEquals(65, activity.ball.getX(), 0f);
        // The accepted moves put the ball at 65 and then 165. That change of 100 matches the
        // finger going from 100 to 200, so the rejected moves to 10 and 400 leave no trace.
        touch(MotionEvent.ACTION_MOVE, 200, y);
        assertEquals(165, activity.ball.getX(), 0f);
    }

    @Test
    public void whitePinHitAddsMultiplierAndSpeedsUp() throws Exception {
        launch();
        // Each hit's sound lasts a tenth of a second here.
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Set after launch, so the music player made there is not in sounds, and sounds.get(0) is
        // the first hit's sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // Replaces setUpDevice's ten-minute length for players made from here on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        startRun(whiteAtBall());
        // Set once the run is going, so the first hit scores in fives.
        activity.multiplier = 5;
        playUntil(() -> activity.score > 0, 6000);
        assertEquals(0, activity.score % 5);
        assertEquals(String.valueOf(activity.score), text(R.id.score));
        assertEquals(3000f, (float) get(activity, "speed"), 0f);
        assertEquals(50, vibration());
        // 200 ms outlasts the 100 ms sound, which is then expected to be released.
        idle(200);
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
    }

    @Test
    public void speedHasAFloorOf1500() throws Exception {
        launch();
        startRun(whiteAtBall());
        // With a multiplier above the 5 used in the previous test, the speed is expected to stop
        // at its floor rather than go below it.
        activity.multiplier = 14;
        playUntil(() -> activity.score > 0, 6000);
        assertEquals(1500f, (float) get(activity, "speed"), 0f);
    }

    @Test
    public void blackPinHitRaisesMultiplierAndPopsLabel() throws Exception {
        launch();
        // With the red-pin cap reached, a draw of 78 makes black pins.
        set(activity, "obstacles", 2);
        // Lane 2 runs the black pins into the ball, so a hit raises the multiplier.
        startRun(new Draws().with(5, 2).with(100, 78));
        ViewGroup room = activity.findViewById(R.id.room);
        playUntil(() -> activity.multiplier > 1, 6000);
        assertEquals("x" + activity.multiplier, text(R.id.multi));
        TextView label = null; // the room's only text is the popped label; pins may come after it
        for (int i = 0; i < room.getChildCount(); i++)
            if (room.getChildAt(i) instanceof TextView) label = (TextView) room.getChildAt(i);
        assertEquals("x" + activity.multiplier, label.getText().toString());
        // The label is expected to leave the room within 1600 ms.
        idle(1600);
        assertNull(label.getParent());
    }

    @Test
    public void firstStacksWithRedAndBlackPinsCarryTheHintPictures() throws Exception {
        launch();
        // Two red pins fill the cap, so the rest of the first stack turns black.
        startRun(new Draws().with(5, 4).with(100, 78));
        ViewGroup room = activity.findViewById(R.id.room);
        // Both hint pictures join the room with the first stack, and they move down with it during
        // the next second.
        assertSame(room, activity.dodgeText.getParent());
        assertSame(room, activity.collectText.getParent());
        float y = activity.dodgeText.getY();
        play(1000);
        assertTrue(activity.dodgeText.getY() > y);
    }

    @Test
    public void obstacleCountFollowsRedPinsThatPass() throws Exception {
        launch();
        // Lane 4 with red draws: red pins keep passing the ball for 12 s without ending the run.
        startRun(new Draws().with(5, 4).with(100, 99));
        play(12000);
        assertFalse(activity.overTV.isShown());
        // The obstacle count must match the reds still on screen, so reds that passed were taken
        // off it, and no more than the cap of two remain.
        assertEquals(redPinsInPlay(), (int) get(activity, "obstacles"));
        assertTrue(redPinsInPlay() <= 2);
    }

    @Test
    public void createPinCapsRedPinsByScore() throws Exception {
        launch();
        activity.random = new Draws().with(100, 99);
        // At score 1000 every draw asks for red, yet only four of the stack's pins turn red, the
        // cap at this score.
        activity.score = 1000;
        Object stack = call(activity, "createPin");
        int red = 0;
        for (MainActivity.Pin p : ((MainActivity.PinStack) stack).pins)
            if (p.obstacle) red++;
        assertEquals(4, red);
    }

    @Test
    public void createPinNeedsSixPinsInThePool() throws Exception {
        launch();
        @SuppressWarnings("unchecked")
        ArrayList<MainActivity.Pin> pool = (ArrayList<MainActivity.Pin>) get(activity, "pinPool");
        // Leaves five pins in the pool; createPin is then expected to return null and take none of
        // them.
        pool.subList(5, pool.size()).clear();
        assertNull(call(activity, "createPin"));
        assertEquals(5, pool.size());
    }

    @Test
    public void circleRectCountsExactTouching() throws Exception {
        launch();
        // The point (3, 4) lies exactly 5 from (0, 0), since 3² + 4² = 25, so radius 5 touches and
        // 4.99 falls short. The third circle lies inside the rectangle.
        assertTrue(activity.circleRect(0, 0, 5, 3, 4, 10, 10));
        assertFalse(activity.circleRect(0, 0, 4.99f, 3, 4, 10, 10));
        assertTrue(activity.circleRect(5, 5, 1, 0, 0, 10, 10));
        // The expected 5 is halfway from 0 to 10 as the 10 given lies halfway from 0 to 20.
        assertEquals(5f, (float) call(activity, "xGivenY", 10f, 0, 0, 10, 20), 0f);
    }

    @Test
    public void multiplierAboveOneDropsEveryTwentySeconds() throws Exception {
        launch();
        startRun(new Draws().with(5, 4));
        activity.multiplier = 3;
        // Up to 40 s of clock for one drop, twice the twenty seconds.
        playUntil(() -> activity.multiplier == 2, 40000);
        assertEquals("x2", text(R.id.multi));
    }

    @Test
    public void triangleIntervalFallsWithMultiplierAndStaysPositive() throws Exception {
        launch();
        activity.multiplier = 19;
        call(activity, "addTriangles");
        // The field holds a long, so it comes back as a Long and the expected value must be 100L;
        // an int 100 would not be equal.
        assertEquals(100L, get(activity.adderTimer, "countdownInterval"));
        activity.multiplier = 25;
        call(activity, "addTriangles");
        // At multiplier 25 the interval stays at 1 instead of reaching zero or below.
        assertEquals(1L, get(activity.adderTimer, "countdownInterval"));
    }

    @Test
    public void levelEndShowsAdPausedThenTurnsBonus() throws Exception {
        launch();
        startRun(new Draws().with(5, 4).with(50, 45));
        ProgressBar progress = activity.findViewById(R.id.progress);
        // The progress bar turning red marks the level's end; up to 90 s of clock are allowed.
        playUntil(() -> progress.getProgressTintList().getDefaultColor() == Color.RED, 90000);
        idle(500);
        assertFalse(activity.paused);
        assertEquals(View.GONE, visibility(R.id.paused_text));
        // The room's 1.2 scale and the bonus0 background show that the bonus level has begun.
        assertEquals(1.2f, activity.findViewById(R.id.room).getScaleX(), 0f);
        assertEquals(R.drawable.bonus0, imageOf(R.id.background));
    }

    @Test
    public void levelEndWithNoAdLoadedGoesStraightOn() throws Exception {
        launch();
        startRun(new Draws().with(5, 4).with(50, 45));
        set(activity, "mInterstitialAd", new InterstitialAd(activity)); // its load has not come back
        ProgressBar progress = activity.findViewById(R.id.progress);
        playUntil(() -> progress.getProgressTintList().getDefaultColor() == Color.RED, 90000);
        // Without a loaded ad, the game does not pause at the level's end.
        assertFalse(activity.paused);
    }

    @Test
    public void bonusRedPinsFlashChangeKindGrowOrSlide() throws Exception {
        launch();
        set(activity, "normalLevel", false);
        MainActivity.Pin[] red = new MainActivity.Pin[4];
        for (int kind = 0; kind < 4; kind++) {
            // Each pass gives red (99), nextBoolean true, kind 0 to 3 from nextInt(4) and 100 from
            // nextInt(500). obstacles goes back to 0 so the red cap never stops the red pin.
            activity.random = new Draws().with(100, 99).with(2, 1).with(4, kind).with(500, 100);
            set(activity, "obstacles", 0);
            red[kind] = ((MainActivity.PinStack) call(activity, "createPin")).pins.get(0);
        }
        float x = red[3].pinView.getX();
        // 600 ms gives each kind's animator time to change its pin.
        idle(600);
        assertTrue(red[0].pinView.getAlpha() < 1f);
        assertFalse(red[1].obstacle);
        assertTrue(red[2].pinView.getScaleX() > 1f);
        assertTrue(red[3].obstacleMoving);
        assertTrue(red[3].pinView.getX() > x);
        for (MainActivity.Pin pin : red)
            call(activity, "restartPin", pin); // their animators repeat for ever
    }

    @Test
    public void bonusRedPinsThatChangeKindLeaveRoomForNewOnes() throws Exception {
        launch();
        set(activity, "normalLevel", false);
        // Every red pin changes kind and turns white at its first repeat; lane 4 passes the ball.
        startRun(new Draws().with(5, 4).with(100, 99).with(2, 1).with(4, 1));
        // After 6 s the count still matches the reds on screen, so reds that turned white were
        // taken off it. New reds must then come within 3 s.
        play(6000);
        assertEquals(redPinsInPlay(), (int) get(activity, "obstacles"));
        playUntil(() -> redPinsInPlay() > 0, 3000);
    }

    @Test
    public void aRedPinFlashedOutPassesTheBall() throws Exception {
        launch();
        set(activity, "normalLevel", false);
        // The first stack's two red pins flash; lane 2 runs into the ball.
        startRun(new Draws().with(5, 2).with(100, 99).with(2, 1));
        List<MainActivity.Pin> red = new ArrayList<>();
        for (MainActivity.Pin p : activity.inPlay)
            if (p.obstacle) red.add(p);
        assertEquals(2, red.size());
        // Waits until both reds have their animator set, so the flash is running before the test
        // fades them.
        playUntil(() -> red.get(0).animatorXY != null && red.get(1).animatorXY != null, 3000);
        // Robolectric repeats an endless animator only once, so the flash is held faint by hand.
        for (MainActivity.Pin p : red)
            p.pinView.setAlpha(0.1f);
        playUntil(() -> !activity.inPlay.contains(red.get(0)) && !activity.inPlay.contains(red.get(1)), 6000);
        assertFalse(activity.overTV.isShown());
        // The faded reds pass the ball without ending the run, and the count drops with them.
        assertEquals(redPinsInPlay(), (int) get(activity, "obstacles"));
    }

    @Test
    public void pauseButtonPausedTextAndLeavingTheApp() throws Exception {
        launch();
        startRun(new Draws().with(5, 4));
        play(1000);
        // Pausing mid-run freezes the pins: a pin's y stays the same through a second of play.
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.paused_text));
        MainActivity.Pin pin = activity.inPlay.get(0);
        float y = pin.pinView.getY();
        play(1000);
        assertEquals(y, pin.pinView.getY(), 0f);
        click(R.id.paused_text);
        assertEquals(View.GONE, visibility(R.id.paused_text));
        play(500);
        assertNotEquals(y, pin.pinView.getY(), 0f);
        // Leaving the app while a run is going sets paused and shows the paused text.
        controller.pause().stop();
        assertTrue(activity.paused);
        assertEquals(View.VISIBLE, visibility(R.id.paused_text));
    }

    @Test
    public void redPinHitEndsRunThenTapOrBackRestarts() throws Exception {
        launch();
        ViewGroup room = activity.findViewById(R.id.room);
        // The room's child count before the run, used to check that restarting removes every view
        // the run added.
        int views = room.getChildCount();
        startRun(redAtBall());
        // Set before the crash, so the saved high score is expected to equal the score at the
        // crash.
        activity.score = 40;
        playUntil(() -> activity.overTV.isShown(), 6000);
        assertEquals(View.VISIBLE, visibility(R.id.over));
        assertEquals(activity.score, saved().getInt("highscore", 0));
        assertEquals(1000, vibration());
        // The crash's 1000 ms buzz stays the latest, because vibrate(50) is expected to do nothing
        // once the game is over.
        call(activity, "vibrate", 50); // quiet after the crash
        assertEquals(1000, vibration());
        int best = activity.score;
        play(1000); // the timers see the game over on their next tick
        // A tap near the top after the game is over goes back to the title screen with the pins
        // cleared.
        tap(activity.mCenterWidth, 100);
        idle(100);
        assertEquals(View.VISIBLE, visibility(R.id.title));
        assertEquals(View.GONE, visibility(R.id.over));
        assertEquals("Best: " + best, text(R.id.highscore));
        assertTrue(activity.inPlay.isEmpty());
        assertEquals(views, room.getChildCount());

        // A second run checks that back does the same as the tap.
        startRun(redAtBall());
        playUntil(() -> activity.overTV.isShown(), 6000);
        play(1000);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, visibility(R.id.title));
        assertEquals(View.GONE, visibility(R.id.over_text));
    }

    @Test
    public void nothingScoresAfterTheCrash() throws Exception {
        launch();
        // Only each stack's fifth pin is red; the four whites after it reach the ball in its frame.
        startRun(new Draws() {
            int pin;

            @Override
            public int nextInt(int bound) {
                // pin counts every nextInt(100) of the run: draws 5, 11, 17 and so on give 99, a
                // red pin, and the rest give 0.
                return bound == 100 ? (++pin % 6 == 5 ? 99 : 0) : super.nextInt(bound);
            }
        }.with(5, 2));
        playUntil(() -> activity.overTV.isShown(), 6000);
        play(1000);
        // The shown score equals the saved best, so the whites reaching the ball after the crash
        // added nothing.
        assertEquals(text(R.id.score), String.valueOf(saved().getInt("highscore", 0)));
    }

    @Test
    public void continueAfterAdKeepsScoreOncePerRun() throws Exception {
        launch();
        startRun(redAtBall());
        activity.multiplier = 3;
        playUntil(() -> activity.overTV.isShown(), 6000);
        int score = activity.score;
        // The old multiplier timer and draws, kept to tell when the continue has taken effect.
        CountDown decay = activity.multiTimer;
        Random draws = activity.random;
        activity.findViewById(R.id.adcontinue).performClick(); // at once, before the run's timers tick again
        while (activity.random == draws) // the ad closes and the run goes on, with new draws
            shadowOf(Looper.getMainLooper()).runOneTask();
        activity.random = redAtBall(); // before a tick of the old timers can draw
        idle(1100);
        // The run's old multiplier timer has been cancelled by the continue.
        assertTrue((boolean) get(decay, "isCancelled"));
        assertFalse(activity.overTV.isShown());
        // The score and the x3 multiplier carry over from before the crash.
        assertEquals(String.valueOf(score), text(R.id.score));
        assertEquals("x3", text(R.id.multi));
        assertEquals(View.GONE, visibility(R.id.title));
        // A second crash in the same run no longer offers the ad continue.
        playUntil(() -> activity.overTV.isShown(), 8000);
        assertEquals(View.GONE, visibility(R.id.adcontinue));
    }

    @Test
    public void skinsPanelLockedSnackbarUnlockedSkinAndBack() throws Exception {
        // 501 is above Venus's 500 and below Earth's 1000.
        saved().edit().putInt("highscore", 501).commit();
        launch();
        click(R.id.change);
        assertEquals(View.VISIBLE, visibility(R.id.skins));
        click(R.id.earth);
        assertEquals("To unlock Earth, Reach high score of 1,000",
                text(com.google.android.material.R.id.snackbar_text));
        idle(3000); // Material's SnackbarManager outlives the test: let the snackbar end here.
        click(R.id.venus);
        assertEquals(View.GONE, visibility(R.id.skins));
        assertEquals(View.VISIBLE, visibility(R.id.venusBall));
        assertEquals(View.GONE, visibility(R.id.mercuryBall));
        // Choosing Venus repaints the court and saves skin 1.
        assertEquals(Color.parseColor("#DDD8D4"), activity.cv.colorCourt);
        assertEquals(1, saved().getInt("skin", 0));
        click(R.id.change);
        activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.skins));
        // Back with the panel open closes it and shows no exit toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void planetsUnlockStrictlyAboveTheirScoreAndSaturnAtFiveShares() throws Exception {
        launch();
        int[] buttons = {R.id.venus, R.id.earth, R.id.mars, R.id.jupiter, R.id.uranus, R.id.neptune, R.id.sun};
        int[] icons = {R.drawable.venusicon, R.drawable.earthicon, R.drawable.marsicon, R.drawable.jupitericon,
                R.drawable.uranusicon, R.drawable.neptuneicon, R.drawable.sunicon};
        int[] scores = {500, 1000, 2000, 4000, 8000, 16000, 32000};
        // At each planet's score the icon stays locked; one point above it, the icon shows.
        for (int i = 0; i < buttons.length; i++) {
            set(activity, "highscore", scores[i]);
            click(R.id.change);
            assertNotEquals(icons[i], imageOf(buttons[i]));
            set(activity, "highscore", scores[i] + 1);
            click(R.id.change);
            assertEquals(icons[i], imageOf(buttons[i]));
        }
        set(activity, "shares", 4);
        click(R.id.change);
        click(R.id.saturn);
        assertEquals("To unlock Saturn, Share with 1 more people",
                text(com.google.android.material.R.id.snackbar_text));
        idle(3000); // Material's SnackbarManager outlives the test: let the snackbar end here.
        set(activity, "shares", 5);
        click(R.id.change);
        assertEquals(R.drawable.saturnicon, imageOf(R.id.saturn));
    }

    @Test
    public void completedShareIsCountedAndSaved() throws Exception {
        launch();
        click(R.id.share);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The share goes through a chooser with request code 888 and a text naming the app's
        // package.
        assertEquals(888, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("com.evraro.infinitebowling"));
        // Only RESULT_OK counts a share; a cancelled chooser leaves the count at 0.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, saved().getInt("shares", 0));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(1, saved().getInt("shares", 0));
    }

    @Test
    public void musicAndVibrationButtonsSwitchIconAndEffect() throws Exception {
        launch();
        // Mute stops the music and saves music off; unmute starts it again and saves music on.
        click(R.id.mute);
        assertEquals(R.drawable.mute, imageOf(R.id.mute));
        assertFalse(activity.musicPlayer.isPlaying());
        assertFalse(saved().getBoolean("music", true));
        click(R.id.mute);
        assertEquals(R.drawable.unmute, imageOf(R.id.mute));
        assertTrue(activity.musicPlayer.isPlaying());
        assertTrue(saved().getBoolean("music", false));

        // With vibration off, a hit leaves the vibrator at 0; once it is turned back on, the next
        // hit buzzes for 50 ms.
        click(R.id.unvibrate);
        assertEquals(R.drawable.unvibrate, imageOf(R.id.unvibrate));
        startRun(whiteAtBall());
        playUntil(() -> activity.score > 0, 6000);
        assertEquals(0, vibration());
        click(R.id.unvibrate);
        assertEquals(R.drawable.vibrate, imageOf(R.id.unvibrate));
        int score = activity.score;
        playUntil(() -> activity.score > score, 3000);
        assertEquals(50, vibration());
    }

    @Test
    public void savedStateIsReadAtLaunch() {
        // Skin 2 shows the Earth ball, music off means no player is made at all, and five shares
        // unlock Saturn.
        saved().edit().putBoolean("music", false).putInt("highscore", 1234).putInt("skin", 2)
                .putInt("shares", 5).commit();
        launch();
        assertEquals("Best: 1234", text(R.id.highscore));
        assertEquals(View.VISIBLE, visibility(R.id.earthBall));
        assertEquals(View.GONE, visibility(R.id.mercuryBall));
        assertEquals(R.drawable.mute, imageOf(R.id.mute));
        assertNull(activity.musicPlayer);
        click(R.id.change);
        assertEquals(R.drawable.saturnicon, imageOf(R.id.saturn));
    }

    @Test
    public void readSaveFileKeepsGoingOnWrongType() {
        // A string where the high score's int belongs is expected to give Best: 0, while the music
        // setting is still applied.
        saved().edit().putBoolean("music", false).putString("highscore", "lots").commit();
        launch();
        assertEquals("Best: 0", text(R.id.highscore));
        assertEquals(R.drawable.mute, imageOf(R.id.mute));
    }

    @Test
    public void backTwiceWithinASecondLeaves() {
        launch();
        activity.onBackPressed();
        assertEquals("Click again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 1100 ms lets the first press's one-second window lapse, so the second press only shows
        // the toast again, and the third, made at once, finishes.
        idle(1100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
