/*
 * Runs an endless lane game: a ball is dragged sideways while six-pin stacks, drawn from a pool of
 * fifty Pin objects, fade in, grow and slide down lane lines toward it. Four CountDown timers
 * drive pin spawning, triangles sent to cv, multiplier decay and level switching, and each tick
 * checks the paused and gameOver flags. Timers and animators that see paused pause themselves and
 * join pausedTimers or pausedAnimators, which resumeGame drains. White pins add the multiplier to
 * score, black pins raise the multiplier, and a visible red pin calls stopGame. onCreate reads
 * saved settings and calls runApp, which builds ads and resets everything in initializeVariables.
 */
package com.evraro.infinitebowling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Random;

import pl.droidsonroids.gif.GifTextureView;

public class MainActivity extends AppCompatActivity {


    CustomView cv;

    /**
     * Reset to 0 by initializeVariables. Each white pin hit adds the current multiplier.
     * gameResume copies it aside and restores it, because the re-initialisation it runs would
     * otherwise zero it.
     */
    int score = 0;

    /**
     * main stays disabled until stopGame enables it and gives it the restart click. room takes the
     * drag touches; it is shown at scale 1.3 on the menu and shrinks to 1.0 when a run starts.
     */
    RelativeLayout main, room;

    private ProgressBar progress;

    ImageButton pause, adcontinue, mute, unvibrate;
    private ImageButton share, change;
    ImageView over, background;

    TextView scoreTV, multiTV, overTV, pausedTV, highscoreTV;

    /**
     * Points at whichever of the nine planet ball views changeSkin last chose; the others are
     * hidden. Its X drives collisions, while the Y used for collisions comes from ballY.
     */
    GifTextureView ball;

    ImageView title;

    //Instruction images that travel with the first pin stacks
    ImageView dodgeText;
    ImageView collectText;

    /**
     * initializeAds replaces this with a new instance on every runApp call and loads it. The
     * adcontinue button shows it only if it has finished loading by the time of the click.
     */
    RewardedAd rewardedAd;

    /**
     * dodge and collect start true and are never reset in initializeVariables, so each tip image
     * is attached to a stack only once per activity instance. dodgeText goes with the first stack
     * holding a red pin, and collectText with the first holding a black one. While collect is
     * still true, createPin also stops adding red pins to a stack after a black one.
     */
    boolean dodge = true;
    boolean collect = true;

    /**
     * Fixed Y used for every collision test. startGame sets it to mHeight / 2 plus 150 dp, the
     * same value the ball animates to. Drags only change the ball's X, so the value stays valid
     * for the whole run.
     */
    float ballY;
    /**
     * Offset from the touch's raw X to the ball's left edge, taken on ACTION_DOWN so room drags
     * move the ball without snapping its edge to the finger. Example: a ball at 400 and a finger
     * at 450 give -50, so a move to 500 places the ball at 450.
     */
    float delta;

    //Screen dimensions
    int mWidth;
    int mHeight;
    int mCenterWidth; //Center Width

    /**
     * Pixel sizes set in initializeVariables, each named by its dp value. seventy is seven times
     * the truncated ten.
     */
    int fifty;
    int seventyFive;
    int seventy;
    int ten;
    int hundredFifty;
    int hundred;
    int five;
    private int twenty;

    int twentyFive; //Size of the pins (When generated).
    int halfTwentyFive; //Half the size of the pins

    //CountDown Timers
    CountDown adderTimer;
    CountDown multiTimer;
    CountDown pinsTimer;

    //Multiplier
    int multiplier = 1;

    /**
     * Set by the first back press and cleared by a Handler 1000 ms later, so only a second press
     * inside that second leaves the activity.
     */
    private boolean backClicked = false;

    Random random;

    /**
     * Toggles between 0 and 1 on each triangle tick, so the triangles alternate between colorCourt
     * and colorCourtShadow.
     */
    int binary = 0;
    /**
     * True from startGame until the next initializeVariables. onStop auto-pauses only while this
     * is set, gameOver is false and the game is not already paused.
     */
    boolean isPlaying = false;
    /**
     * startGame clears this, and gameResume sets it only after startGame returns. It is therefore
     * true only for a run that already used the rewarded continue, and stopGame then hides
     * adcontinue.
     */
    boolean isContinued = false;

    /**
     * Pins currently on screen. addPin appends every pin of a stack. removePin and removeAllPins
     * take pins out after restartPin has put them back into pinPool.
     */
    ArrayList<Pin> inPlay;

    /**
     * Free pins. createPin removes six from the front for each stack, and restartPin appends
     * recycled ones at the end. initializeVariables replaces the list with fifty new pins on each
     * run.
     */
    private ArrayList<Pin> pinPool;

    /**
     * Set only by stopGame and cleared by initializeVariables. Timer ticks and pin animator
     * updates check it and cancel themselves, so a run winds down on the next tick or frame rather
     * than at once.
     */
    private boolean gameOver = false;

    /**
     * Both colours are read from resources in initializeVariables, then changeSkin replaces them
     * with the skin's palette. addTriangles alternates between them, and colorCourt is also handed
     * to cv.
     */
    private int colorCourt;
    private int colorCourtShadow;
    /**
     * Only one level runs at a time: levelUp cancels the old timer before making a new one, and
     * its onFinish starts the next level.
     */
    private CountDown levelTimer;
    /**
     * Filled by timers and animators that noticed paused and paused themselves. resumeGame resumes
     * every entry and clears both lists. New lists are made each run, so stale entries from a
     * finished run are dropped.
     */
    private ArrayList<CountDown> pausedTimers;
    private ArrayList<ValueAnimator> pausedAnimators;

    /**
     * readSaveFile overwrites this false with the saved value, which defaults to true.
     */
    private boolean music = false;
    private int highscore = 0;

    SharedPreferences sharedPref;

    /**
     * Count of red pins created and not yet removed. createPin allows a new red pin only while
     * this is below score / 500 + 2. removePin and the type-changing special pin keep the count in
     * step.
     */
    private int obstacles = 0;
    private int specials = 0;

    private int ballSpeed;

    /**
     * Duration in ms of a pin's growth and descent, so a smaller value is faster.
     * initializeVariables sets 3800, and each white pin hit sets 4000 - 200 × multiplier, floored
     * at 1500. The ball GIF speed is 16 - speed / 500: 3800 gives 8.4 and 1500 gives 13.
     */
    private float speed = 4000;
    /**
     * Divisor for the sideways spread of a stack in movePinX: each frame a pin moves offsetX /
     * offset pixels, using integer division. It starts at 10. While it is above 5, each white pin
     * hit lowers it by score / 10000, so drops begin only at 10,000 points. Example: offsetX 13
     * and offset 10 give 1 px per frame.
     */
    private int offset = 10;

    //return x for line that goes between (x1,y1) and (x2,y2) for y = parameter y value
    private float xGivenY(float y, int x1, int y1, int x2, int y2)
    {
        // Solves y - y1 = m(x - x1) for x. Example: the line from (100, 0) to (300, 400) has m =
        // 2, and y = 200 gives (200 + 200 - 0) / 2 = 200. The two x values must differ and the two
        // y values must differ, or m is infinite or zero.
        float m = (y2 - y1) / (float)(x2 - x1);
        return (y + m * x1 - y1) / m;
    }

    /**
     * Y of the first pin ever placed, kept for the activity's lifetime; 0 means not yet set.
     * movePinX uses it as the start height of every lane line, so all stacks share one starting
     * height.
     */
    private float firstPinY = 0;

    /**
     * Skin index 0 to 8 as used by changeSkin, saved under "skin".
     */
    private int skin = 0;

    private boolean showingSkins = false;

    /**
     * Incremented when the share chooser returns RESULT_OK for request 888, then saved. Five
     * shares unlock Saturn in initializeSkins.
     */
    private int shares = 0;

    private boolean vibration = true;

    /**
     * Set by any vibration longer than 500 ms, which is the crash buzz. vibrate then stays silent
     * until initializeVariables clears this, so hit buzzes cannot follow the crash.
     */
    private boolean redHit = false;

    //Converts DP scale to PX scale
    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 25 dp at density 2.75 is 68.75, giving 68 px.
        return (int) (dp * density);
    }

    /**
     * True during a normal level and false during a bonus level; changeLevel flips it. On bonus
     * levels half of the red pins get a special animation, and no interstitial is shown when a
     * bonus level ends.
     */
    private boolean normalLevel = true;

    //Ads
    private boolean adOpened = false;
    /**
     * Recreated and loaded on each runApp. levelUp's onFinish shows it only once it reports
     * loaded.
     */
    private InterstitialAd mInterstitialAd;

    private int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Keep Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before runApp. initializeVariables reads music, vibration, skin and highscore,
        // and updateSaveFile, which changeSkin calls during initialisation, needs sharedPref.
        readSaveFile();

        addSplash();

        runApp();
    }

    /**
     * Fades the logo layer to transparent over 2000 ms after a 1000 ms delay, while its inner
     * image shrinks to half size over 3000 ms. bringToFront keeps the logo above the game views
     * during the fade.
     */
    private void addSplash() {
        RelativeLayout logo = findViewById(R.id.logo);
        ImageView innerlogo = findViewById(R.id.innerlogo);

        logo.animate().alpha(0.0f)
                .setDuration(2000)
                .setStartDelay(1000)
                .start();

        innerlogo.animate().scaleX(0.5f)
                .scaleY(0.5f)
                .setDuration(3000)
                .start();

        logo.bringToFront();
    }

    /**
     * Request code 888 is the one the share button passes to startActivityForResult. Each
     * RESULT_OK for it counts one share and saves it immediately.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 888) {
            shares++;
            updateSaveFile();
        }
    }

    /**
     * Resets a run and rebuilds the menu; runApp calls it at launch, after a game over and from
     * gameResume. Only levelTimer is cancelled here, because addTriangles, addPins and
     * decreaseMultiplier each cancel their own old timer when called again. It also wires every
     * button, measures the screen, converts dp sizes, applies the saved skin and refills the pin
     * pool.
     */
    private void initializeVariables() {
        if(levelTimer != null)
            levelTimer.cancel();

        normalLevel = true;
        obstacles = 0;
        specials = 0;

        progress = findViewById(R.id.progress);
        progress.setProgress(0);
        // The yellow tint marks a normal level; changeLevel switches to red for bonus levels.
        progress.setProgressTintList(ColorStateList.valueOf(Color.YELLOW));

        colorCourt = getResources().getColor(R.color.colorCourt);
        colorCourtShadow = getResources().getColor(R.color.colorCourtShadow);

        share = findViewById(R.id.share);
        share.setVisibility(View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = "Hey!\nYou have to check out \"Infinity Bowling\"\nhttps://play.google.com/store/apps/details?id=com.evraro.infinitebowling";
                String shareSubject = "Hey!\nYou have to check out \"Infinity Bowling\"\nhttps://play.google.com/store/apps/details?id=com.evraro.infinitebowling";
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                // Request code 888 lets onActivityResult count this share.
                startActivityForResult(Intent.createChooser(intent, "Share using"), 888);
            }
        });

        change = findViewById(R.id.change);
        change.setVisibility(View.VISIBLE);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showingSkins = true;
                LinearLayout ll = findViewById(R.id.skins);
                ll.setVisibility(View.VISIBLE);
                ll.bringToFront();
                // Icons and click handlers are rebuilt each time the panel opens, so unlocks
                // reflect the current highscore and shares.
                initializeSkins();
            }
        });

        isPlaying = false;

        Typeface myfont = Typeface.createFromAsset(getAssets(), "myfont.ttf");
        gameOver = false;
        redHit = false;
        // Cleared so a restart or continue never begins in the paused state left by the previous
        // run.
        paused = false;

        main = findViewById(R.id.main);
        // Tapping main does nothing until stopGame enables it and sets its restart handler.
        main.setEnabled(false);

        over = findViewById(R.id.over);
        over.setAlpha(0.85f);
        over.setVisibility(View.GONE);

        title = findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setEnabled(true);

        mute = findViewById(R.id.mute);
        unvibrate = findViewById(R.id.unvibrate);
        mute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(music) {
                    music = false;
                    mute.setImageResource(R.drawable.mute);
                    updateSaveFile();
                    stopMusic();
                } else {
                    music = true;
                    mute.setImageResource(R.drawable.unmute);
                    updateSaveFile();
                    // stopMusic releases the old player and creates a new looping one, and
                    // startMusic only starts an existing player, so calling both restarts the
                    // track from its start. Turning music off also calls stopMusic, which leaves a
                    // fresh player that is never started.
                    stopMusic();
                    startMusic();
                }
            }
        });

        unvibrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vibration) {
                    vibration = false;
                    unvibrate.setImageResource(R.drawable.unvibrate);
                    updateSaveFile();
                } else {
                    vibration = true;
                    unvibrate.setImageResource(R.drawable.vibrate);
                    updateSaveFile();
                }
            }
        });

        // Applies the saved music setting on every run, so music also plays on the menu.
        if(music) {
            stopMusic();
            startMusic();
            mute.setImageResource(R.drawable.unmute);
        } else {
            mute.setImageResource(R.drawable.mute);
        }
        if(!vibration)
            unvibrate.setImageResource(R.drawable.unvibrate);

        pause = findViewById(R.id.pause);
        pause.setVisibility(View.GONE);
        pause.setEnabled(false);

        // New lists each run, so entries paused in a finished run are dropped rather than resumed.
        pausedTimers = new ArrayList<>();
        pausedAnimators = new ArrayList<>();

        room = findViewById(R.id.room);
        // Menu zoom; startGame animates it back to 1.0 over 1500 ms.
        room.setScaleX(1.3f);
        room.setScaleY(1.3f);
        room.setEnabled(true);
        //Touch Room
        room.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                float x = event.getRawX();
                switch (action) {
                    // Menu listener: a press records delta and ballDown, and lifting the finger
                    // starts the run. startGame replaces this listener with the in-game one, so
                    // this one starts only one game per run.
                    case MotionEvent.ACTION_DOWN:
                        ballDown = true;
                        delta = ball.getX() - x;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        break;
                    case MotionEvent.ACTION_UP:
                        ballDown = false;
                        startGame(false);
                        break;
                }
                return true;
            }
        });

        //Screen dimensions
        mWidth = getResources().getDisplayMetrics().widthPixels;
        // Raw pixel sizes of the display. mCenterWidth is half the width, rounded down.
        mHeight = getResources().getDisplayMetrics().heightPixels;
        mCenterWidth = mWidth / 2;

        random = new Random();

        cv = findViewById(R.id.custom_view);
        // These fields receive resource ids here. changeSkin(skin) below overwrites colorCourt and
        // colorCourtLine with parsed colours and then calls cv.updateColors.
        cv.colorCourt = R.color.colorCourt;
        cv.colorCourtLine = R.color.colorCourtLine;

        // Example at density 2.75: fifty 137, ten 27, seventy 189, hundred 275, hundredFifty 412,
        // five 13, twenty 55 and twentyFive 68 px.
        fifty = dpToPx(50f, this);
        ten = dpToPx(10f, this);
        seventyFive = dpToPx(75f, this);
        seventy = ten * 7;
        hundred = dpToPx(100f, this);
        hundredFifty = dpToPx(150f, this);
        five = dpToPx(5f, this);
        twenty = dpToPx(20f, this);
        twentyFive = dpToPx(25f, this);
        halfTwentyFive = twentyFive / 2;

        background = findViewById(R.id.background);
        background.setImageResource(R.drawable.giphy);

        ball = findViewById(R.id.mercuryBall);

        // speed still holds its previous value here, because the reset to 3800 comes later. On
        // first launch the field's 4000 gives 16 - 8 = 8.
        ball.setSpeed(16f - (speed/500));

        // Shows the saved ball, sets the court colours, saves, and hides the skins panel.
        changeSkin(skin);

        // Puts all nine balls at the menu position and size; only the one changeSkin made visible
        // is seen.
        setBalls();

        //Score and Multiplier
        scoreTV = findViewById(R.id.score);
        multiTV = findViewById(R.id.multi);
        multiTV.setTypeface(myfont);

        Typeface face = Typeface.createFromAsset(getAssets(), "scorefont.ttf");
        scoreTV.setTypeface(face);

        scoreTV.setTextColor(Color.RED);

        scoreTV.setVisibility(View.GONE);
        multiTV.setVisibility(View.GONE);

        overTV = findViewById(R.id.over_text);
        pausedTV = findViewById(R.id.paused_text);
        overTV.setTypeface(myfont);
        pausedTV.setTypeface(myfont);

        overTV.setVisibility(View.GONE);
        pausedTV.setVisibility(View.GONE);

        // Keeps the game-over text centred. When its text changes, the view is moved so its middle
        // sits at mCenterWidth, using the width it has at that moment.
        overTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int offset = overTV.getWidth() / 2;
                overTV.setX(mCenterWidth - offset);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        highscoreTV = findViewById(R.id.highscore);
        highscoreTV.setVisibility(View.VISIBLE);
        highscoreTV.setTypeface(myfont);
        highscoreTV.setText("Best: " + highscore);

        // Tip images are rebuilt each run but only added to room by createPin, and only while
        // dodge or collect is still true. They are 25 dp square and half transparent.
        dodgeText = new ImageView(this);
        dodgeText.setImageResource(R.drawable.dodge);
        dodgeText.setLayoutParams(new RelativeLayout.LayoutParams(twentyFive, twentyFive));
        dodgeText.setAlpha(0.5f);

        collectText = new ImageView(this);
        collectText.setImageResource(R.drawable.collect);
        collectText.setLayoutParams(new RelativeLayout.LayoutParams(twentyFive, twentyFive));
        collectText.setAlpha(0.5f);

        // stopGame shows this only for a run that has not been continued. A click shows the
        // rewarded ad if it has loaded; otherwise nothing happens.
        adcontinue = findViewById(R.id.adcontinue);
        adcontinue.setVisibility(View.GONE);
        adcontinue.setEnabled(false);
        adcontinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewardedAd.isLoaded()) {
                    RewardedAdCallback adCallback = new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            // Ad opened.
                        }

                        // Closing the ad and failing to show it both resume the run with the saved
                        // score and multiplier, then request the next ad.
                        @Override
                        public void onRewardedAdClosed() {
                            // Ad closed.
                            gameResume();
                            loadAd();
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem reward) {
                            // User earned reward.
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            // Ad failed to display
                            gameResume();
                            loadAd();
                        }
                    };
                    rewardedAd.show(MainActivity.this, adCallback);
                }
            }
        });

        // The pin list is rebuilt each run; the old pool's views are removed from room just below.
        inPlay = new ArrayList<>();

        //Reset Score
        score = 0;
        scoreTV.setText(String.valueOf(score));

        //Reset Multiplier
        multiplier = 1;

        //Reset Speed/Movement
        speed = 3800;

        //Add Triangles
        addTriangles();

        // Shows x1 after the reset. multiTV stays hidden until startGame fades it in.
        multiTV.setText("x" + multiplier);

        // A restart or a continue builds a new pool, so the old pool's views leave the room first.
        if (pinPool != null) {
            for (int i = 0; i < pinPool.size(); i++) {
                room.removeView(pinPool.get(i).pinView);
            }
        }

        pinPool = new ArrayList<>();

        // Fifty pins are built up front and added to the room, then recycled through pinPool.
        for(int i = 0; i < 50; i++) {
            // Each Pin wraps a fresh ImageView that is added to room here. createPin sets its
            // image, size and position when the pin is used.
            pinPool.add(new Pin(new ImageView(this)));
            room.addView(pinPool.get(i).pinView);
        }
    }

    /**
     * Places all nine balls 100 dp square, horizontally centred with their top at mHeight / 2 +
     * 100 dp, and disables them until startGame. Example: mHeight 2000 and ten 27 give a top of
     * 1000 + 270 = 1270.
     */
    private void setBalls() {
        findViewById(R.id.mercuryBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.mercuryBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.mercuryBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.mercuryBall).setEnabled(false);

        findViewById(R.id.venusBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.venusBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.venusBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.venusBall).setEnabled(false);

        findViewById(R.id.earthBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.earthBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.earthBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.earthBall).setEnabled(false);

        findViewById(R.id.marsBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.marsBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.marsBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.marsBall).setEnabled(false);

        findViewById(R.id.jupiterBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.jupiterBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.jupiterBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.jupiterBall).setEnabled(false);

        findViewById(R.id.saturnBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.saturnBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.saturnBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.saturnBall).setEnabled(false);

        findViewById(R.id.uranusBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.uranusBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.uranusBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.uranusBall).setEnabled(false);

        findViewById(R.id.neptuneBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.neptuneBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.neptuneBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.neptuneBall).setEnabled(false);

        findViewById(R.id.sunBall).setY(mHeight / 2 + ten * 10);
        findViewById(R.id.sunBall).setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        findViewById(R.id.sunBall).setX(mCenterWidth - (hundred / 2));
        findViewById(R.id.sunBall).setEnabled(false);
    }

    /**
     * Mercury is always free. Venus through the Sun unlock at high scores that double from 500 to
     * 32000, except Saturn, which needs five shares. A locked button keeps its layout icon and
     * shows a Snackbar saying what is needed. An unlocked button shows the planet icon and calls
     * changeSkin.
     */
    private void initializeSkins() {
        ImageButton mercury = findViewById(R.id.mercury);
        mercury.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSkin(0);
            }
        });
        // Example: a high score of exactly 500 still shows the Venus unlock message.
        ImageButton venus = findViewById(R.id.venus);
        // Unlocks need a high score strictly above each threshold.
        if(highscore > 500) {
            venus.setImageResource(R.drawable.venusicon);
            venus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(1);
                }
            });
        } else {
            venus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Venus, Reach high score of 500", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton earth = findViewById(R.id.earth);
        if(highscore > 1000) {
            earth.setImageResource(R.drawable.earthicon);
            earth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(2);
                }
            });
        } else {
            earth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Earth, Reach high score of 1,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton mars = findViewById(R.id.mars);
        if(highscore > 2000) {
            mars.setImageResource(R.drawable.marsicon);
            mars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(3);
                }
            });
        } else {
            mars.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Mars, Reach high score of 2,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton jupiter = findViewById(R.id.jupiter);
        if(highscore > 4000) {
            jupiter.setImageResource(R.drawable.jupitericon);
            jupiter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(4);
                }
            });
        } else {
            jupiter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Jupiter, Reach high score of 4,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton saturn = findViewById(R.id.saturn);
        if(shares >= 5) {
            saturn.setImageResource(R.drawable.saturnicon);
            saturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(5);
                }
            });
        } else {
            saturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remaining shares are 5 - shares; with three shares saved, the message asks
                    // for 2 more.
                    Snackbar.make(main, "To unlock Saturn, Share with " + (5 - shares) + " more people", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton uranus = findViewById(R.id.uranus);
        if(highscore > 8000) {
            uranus.setImageResource(R.drawable.uranusicon);
            uranus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(6);
                }
            });
        } else {
            uranus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Uranus, Reach high score of 8,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton neptune = findViewById(R.id.neptune);
        if(highscore > 16000) {
            neptune.setImageResource(R.drawable.neptuneicon);
            neptune.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(7);
                }
            });
        } else {
            neptune.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock Neptune, Reach high score of 16,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }

        ImageButton sun = findViewById(R.id.sun);
        if(highscore > 32000) {
            sun.setImageResource(R.drawable.sunicon);
            sun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSkin(8);
                }
            });
        } else {
            sun.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Snackbar.make(main, "To unlock The Sun, Reach high score of 32,000", Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Hides the current ball, makes the chosen planet's ball current and visible, sets the court,
     * shadow and line colours, and calls cv.updateColors. An index outside 0 to 8 changes nothing
     * visible but is still stored and saved. Every call also hides the skins panel.
     */
    private void changeSkin(int skin) {
        switch(skin) {
            case 0:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.mercuryBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#97979F");
                colorCourt = Color.parseColor("#CECCD1");
                cv.colorCourtLine = Color.parseColor("#B5A7A7");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 1:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.venusBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#BBB7AB");
                colorCourt = Color.parseColor("#DDD8D4");
                cv.colorCourtLine = Color.parseColor("#EFEFEF");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 2:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.earthBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#3C4258");
                colorCourt = Color.parseColor("#8CB1DE");
                cv.colorCourtLine = Color.parseColor("#FBFCFF");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 3:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.marsBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#663926");
                colorCourt = Color.parseColor("#E27B58");
                cv.colorCourtLine = Color.parseColor("#8E6A5A");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 4:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.jupiterBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#D39C7E");
                colorCourt = Color.parseColor("#D2CFDA");
                cv.colorCourtLine = Color.parseColor("#A79C86");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 5:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.saturnBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#C5AB6E");
                colorCourt = Color.parseColor("#A49B72");
                cv.colorCourtLine = Color.parseColor("#C3A171");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 6:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.uranusBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#93B8BE");
                colorCourt = Color.parseColor("#BBE1E4");
                cv.colorCourtLine = Color.parseColor("#65868B");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 7:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.neptuneBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#212354");
                colorCourt = Color.parseColor("#3E54E8");
                cv.colorCourtLine = Color.parseColor("#89F3FF");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
            case 8:
                ball.setVisibility(View.GONE);
                ball = findViewById(R.id.sunBall);
                ball.setVisibility(View.VISIBLE);
                colorCourtShadow = Color.parseColor("#FFC147");
                colorCourt = Color.parseColor("#F6E332");
                cv.colorCourtLine = Color.parseColor("#FF7B5A");
                cv.colorCourt = colorCourt;
                cv.updateColors();
                break;
        }

        // Stored and written at once, so the choice survives a restart.
        this.skin = skin;
        updateSaveFile();
        LinearLayout ll = findViewById(R.id.skins);
        ll.setVisibility(View.GONE);
    }

    /**
     * Loads into the current rewardedAd. The callbacks do nothing, so the only readiness check is
     * isLoaded when adcontinue is clicked.
     */
    private void loadAd() {
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Continues a lost run after the rewarded ad. Score and multiplier are copied first because
     * runApp's re-initialisation zeroes them. Pins are then returned to the pool, and
     * startGame(true) delays spawning by 1000 ms.
     */
    private void gameResume() {
        int savedScore = score;
        int savedMultiplier = multiplier;
        removeAllPins();
        // Rebuilds the ads, listeners and a new pool of fifty pins, and resets speed, gameOver and
        // paused.
        runApp();
        // startGame clears isContinued, so this method sets it again at the end.
        startGame(true);
        score = savedScore;
        multiplier = savedMultiplier;
        scoreTV.setText(String.valueOf(savedScore));
        multiTV.setText("x" + multiplier);
        // Marks the run as continued, so the next stopGame does not offer adcontinue again.
        isContinued = true;
    }

    /**
     * Starts a run: a level timer, in-game touch listeners on ball and room, pin spawning and
     * multiplier decay. A 1500 ms animation zooms room to normal size and shrinks the ball from
     * 100 dp to 70 dp at its play position. The menu touch calls this with false and gameResume
     * calls it with true.
     */
    private void startGame(boolean continued) {
        levelUp();

        change.setVisibility(View.GONE);

        share.setVisibility(View.GONE);

        // Cleared here for both callers; gameResume sets it again after this returns.
        isContinued = false;

        isPlaying = true;

        highscoreTV.setVisibility(View.GONE);

        title.setVisibility(View.GONE);

        pause.setVisibility(View.VISIBLE);
        pause.setEnabled(true);
        // One button toggles the state: pauseGame when running, resumeGame when paused.
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!paused) {
                    pauseGame();
                } else {
                    resumeGame();
                }
            }
        });

        scoreTV.setVisibility(View.VISIBLE);

        multiTV.setVisibility(View.VISIBLE);
        multiTV.setAlpha(0f);
        multiTV.animate().alpha(1.0f).setDuration(1000);

        ball.setVisibility(View.VISIBLE);
        ball.setLayoutParams(new RelativeLayout.LayoutParams(hundred, hundred));
        // Centres the ball using its width before the size animation below starts.
        ball.setX(mCenterWidth - (ball.getWidth() / 2));
        // ballY is the collision height for the whole run; the Y animation below moves the ball to
        // the same value.
        ballY = mHeight / 2 + ten * 15;

        //Touch Ball
        ball.setEnabled(true);
        // Dragging on the ball itself: ACTION_MOVE passes every historical X of the event plus the
        // current one to moveBall. Events with more than one pointer are consumed and ignored.
        ball.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                if (motionEvent.getPointerCount() == 1) {
                    int action = motionEvent.getActionMasked();
                    int historySize = motionEvent.getHistorySize();
                    ArrayList<Float> array = new ArrayList<>();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (!ballDown) {
                                ballDown = true;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (ballDown) {
                                for (int i = 0; i < historySize; i++) {
                                    array.add(motionEvent.getHistoricalX(i));
                                }
                                array.add(motionEvent.getX());
                                moveBall(array);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            ballDown = false;
                            break;
                    }

                    return true;
                }
                return true;
            }
        });

        //Touch Room
        room.setEnabled(true);
        // In-game room listener that replaces the menu one. It drags the ball by raw X plus delta,
        // keeping the left edge between 0 and mWidth - width. Example: mWidth 1080 and a ball
        // width of 189 allow left edges below 891. Multi-touch events are not consumed.
        room.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getPointerCount() == 1) {
                    int action = event.getActionMasked();
                    float x = event.getRawX();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if(!ballDown) {
                                ballDown = true;
                                delta = ball.getX() - x;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(ballDown) {
                                if ((x + delta >= 0) && (x + delta < (mWidth - ball.getWidth()))) {
                                    ball.setX(x + delta);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            ballDown = false;
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        // A continued run waits 1000 ms before spawning pins and starting multiplier decay; a new
        // run starts both at once.
        if (continued) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    //Add Pins
                    addPins();

                    //Decrease Multiplier
                    decreaseMultiplier();
                }
            }, 1000);
        } else {
            //Add Pins
            addPins();

            //Decrease Multiplier
            decreaseMultiplier();
        }

        //Add Triangles
        addTriangles();

        // Room zooms from the menu scale of 1.3 back to 1.0.
        room.animate().scaleX(1.0f).setDuration(1500);
        room.animate().scaleY(1.0f).setDuration(1500);

        // The end listener sets Y exactly to the target.
        ball.animate().y(mHeight / 2 + ten * 15).setDuration(1500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ball.setY(mHeight / 2 + ten * 15);
            }
        });

        // The target X centres a 70 dp ball, since the size animator below shrinks the ball to
        // seventy.
        ball.animate().x(mCenterWidth - (seventy / 2)).setDuration(1500);

        // Shrinks the ball from 100 dp to seventy by replacing its layout params each frame.
        ValueAnimator animatorSize = ValueAnimator.ofInt(hundred, seventy);
        animatorSize.setDuration(1500).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int size = (Integer) animation.getAnimatedValue();
                ball.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            }
        });
        animatorSize.start();

    }

    /**
     * Starts a level lasting a random 30 to 59 seconds, ticking each second to fill the progress
     * bar. When it finishes, a normal level may show an interstitial. The chain then continues
     * through changeLevel and a new levelUp, so levels alternate between normal and bonus for the
     * rest of the run.
     */
    private void levelUp() {
        if(levelTimer != null)
            levelTimer.cancel();

        Random r = new Random();
        final int total = r.nextInt(30) + 30;

        // Ticks every 1000 ms for total seconds.
        levelTimer = new CountDown((total * 1000), 1000, new CountDown.TimerTickListener() {
            int ticks = 0;

            public void onTick(long millisUntilFinished) {
                ticks++;
                // Progress is the percentage of elapsed ticks. Example: with total 40, the tenth
                // tick gives (10 / 40) × 100 = 25.
                progress.setProgress((int) (((float)ticks/total)*100));
                if (gameOver)
                    levelTimer.cancel();
                // Pauses itself and registers for resumeGame, so a pause takes effect at this
                // timer's next tick.
                if (paused) {
                    levelTimer.pause();
                    pausedTimers.add(levelTimer);
                }
            }

            public void onFinish() {
                // nextInt(50) > 40 is true for 41 to 49, a 9-in-50 (18%) chance of an interstitial
                // after a normal level, if one has loaded. Bonus levels never show one.
                if((random.nextInt(50) > 40) && normalLevel && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                    // The ad is on screen, so the pause button's toggle calls pauseGame here.
                    // onAdClosed toggles it again, which resumes the game.
                    pause.callOnClick();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Code to be executed when an ad finishes loading.
                            adOpened = false;
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Swaps in an empty listener so this handler cannot fire again. It
                            // then moves to the next level, toggles the pause back off and
                            // requests another interstitial.
                            mInterstitialAd.setAdListener(new AdListener());
                            changeLevel();
                            levelUp();
                            pause.callOnClick();
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            adOpened = false;
                        }

                        @Override
                        public void onAdOpened() {
                            // Code to be executed when the ad is displayed.
                        }

                        @Override
                        public void onAdLeftApplication() {
                            // Code to be executed when the user has left the app.
                        }

                        // The next level's timer is started before the pause toggle resumes the
                        // game. A new interstitial is then requested for a later level end.
                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the interstitial ad is closed.
                            changeLevel();
                            levelUp();
                            pause.callOnClick();
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            adOpened = false;
                        }
                    });
                } else {
                    // No interstitial this time: switch level, start the next level timer, and
                    // request an interstitial for a later level end.
                    changeLevel();
                    levelUp();
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            public void onCancel() {

            }
        });
        levelTimer.start();
    }

    /**
     * Toggles between normal and bonus levels. Entering a bonus level zooms room to 1.2 over 400
     * ms, tints the progress red and shows one of seven bonus backgrounds. Leaving it restores
     * scale 1.0, the yellow tint and the default background.
     */
    private void changeLevel() {
        if(normalLevel) {
            room.animate().scaleX(1.2f).scaleY(1.2f).setDuration(400).start();
            normalLevel = false;
            progress.setProgressTintList(ColorStateList.valueOf(Color.RED));
            switch(random.nextInt(7)) {
                case 0:
                    background.setImageResource(R.drawable.bonus0);
                    break;
                case 1:
                    background.setImageResource(R.drawable.bonus1);
                    break;
                case 2:
                    background.setImageResource(R.drawable.bonus2);
                    break;
                case 3:
                    background.setImageResource(R.drawable.bonus3);
                    break;
                case 4:
                    background.setImageResource(R.drawable.bonus4);
                    break;
                case 5:
                    background.setImageResource(R.drawable.bonus5);
                    break;
                case 6:
                    background.setImageResource(R.drawable.bonus6);
                    break;
            }
        } else {
            room.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400).start();
            progress.setProgressTintList(ColorStateList.valueOf(Color.YELLOW));
            normalLevel = true;
            background.setImageResource(R.drawable.giphy);
        }
    }

    /**
     * Null until stopMusic first runs; startMusic and onResume only start an existing player.
     */
    MediaPlayer musicPlayer;
    private void startMusic() {
        if (musicPlayer != null)
            musicPlayer.start();
    }

    /**
     * Releases any current player and replaces it with a new looping one that is not started.
     * Exceptions are swallowed, so a failure only leaves the music silent.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
            }
            musicPlayer = MediaPlayer.create(this, R.raw.music);
            musicPlayer.setLooping(true);
            musicPlayer.prepare();
        } catch (Exception ignored) {
        }
    }

    /**
     * Plays a sound once. Its player is released when the sound ends.
     */
    private void playSound(int sound) {
        MediaPlayer player = MediaPlayer.create(this, sound);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        // Each call creates its own player, so sounds can overlap.
        player.start();
    }

    /**
     * Resumes everything in pausedTimers and pausedAnimators, clears both lists and re-enables
     * dragging. levelTimer is resumed before the branch in either case. When adOpened is set, the
     * branch instead clears it and moves to the next level, leaving paused as it is.
     */
    private void resumeGame() {
        levelTimer.resume();
        if(adOpened) {
            adOpened = false;
            changeLevel();
            levelUp();
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            paused = false;
            pausedTV.setVisibility(View.GONE);
            // Resumes entries in the order they paused themselves. Both lists are cleared
            // afterwards, so nothing is resumed twice.
            for (int i = 0; i < pausedTimers.size(); i++) {
                pausedTimers.get(i).resume();
            }
            for (int i = 0; i < pausedAnimators.size(); i++) {
                pausedAnimators.get(i).resume();
            }
            pausedAnimators.clear();
            pausedTimers.clear();
            ball.setEnabled(true);
            room.setEnabled(true);
        }
    }

    /**
     * Only sets the flag, shows the paused label and disables touch. Timers and animators pause
     * themselves at their next tick or frame, so pins can move for up to one frame and timers can
     * run for up to one tick after this.
     */
    private void pauseGame() {
        paused = true;
        pausedTV.setVisibility(View.VISIBLE);
        pausedTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause.callOnClick();
            }
        });
        // A View only passes touches to its touch listener while enabled, so this stops drags on
        // both the ball and the room.
        ball.setEnabled(false);
        room.setEnabled(false);
    }

    /**
     * Read by every timer tick and by many pin animators; pauseGame sets it and resumeGame clears
     * it.
     */
    boolean paused = false;

    /**
     * Restarts the triangle timer with a tick interval of 100 × (20 - multiplier) ms: multiplier 1
     * gives 1900 ms, 5 gives 1500 ms and 19 gives 100 ms. The interval stays fixed until the next
     * rebuild, which happens in initializeVariables, in startGame and at each 60-second onFinish.
     */
    private void addTriangles() {

        if (adderTimer != null)
            adderTimer.cancel();

        int time = 100 * (20 - multiplier);
        // From multiplier 20 on, the formula would give 0 or a negative interval, so 1 ms is used
        // instead.
        if (multiplier >= 20) time = 1;

        adderTimer = new CountDown(60000, time, new CountDown.TimerTickListener() {
            public void onTick(long millisUntilFinished) {
                // Each tick sends one triangle to cv, alternating between colorCourt and
                // colorCourtShadow through binary.
                if (binary == 0) {
                    cv.addTriangle(colorCourt, 4000);
                    binary = 1;
                } else {
                    cv.addTriangle(colorCourtShadow, 4000);
                    binary = 0;
                }
                if (gameOver)
                    adderTimer.cancel();
                if (paused){
                    adderTimer.pause();
                    pausedTimers.add(adderTimer);
                }
            }

            public void onFinish() {
                addTriangles();
            }

            public void onCancel() {

            }
        });
        adderTimer.start();
    }

    /**
     * Every 20000 ms the multiplier is checked. If it is above 1, it flashes and then drops by
     * one. It never goes below 1 from here. onFinish always schedules the next round. A timer
     * left from an earlier run is cancelled first, so only one round runs at a time.
     */
    private void decreaseMultiplier() {

        if (multiTimer != null)
            multiTimer.cancel();

        //Decrease Multiplier
        multiTimer = new CountDown(20000, 1000, new CountDown.TimerTickListener() {
            public void onTick(long millisUntilFinished) {
                if (gameOver)
                    multiTimer.cancel();
                if (paused){
                    multiTimer.pause();
                    pausedTimers.add(multiTimer);
                }
            }

            public void onFinish() {
                if (multiplier > 1) {
                    // Flashes the multiplier text from red to white and back at 200 ms per pass,
                    // reversed and repeated five more times, so the six passes take 1200 ms.
                    ValueAnimator colorAnim = ValueAnimator.ofArgb(Color.RED, Color.WHITE);
                    colorAnim.setDuration(200);
                    colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            final int value = (int) animation.getAnimatedValue();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    multiTV.setTextColor(value);
                                }
                            });
                        }
                    });
                    colorAnim.setRepeatMode(ValueAnimator.REVERSE);
                    colorAnim.setRepeatCount(5);
                    colorAnim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            multiTV.setTextColor(Color.WHITE);
                            // The drop happens when the flash ends, so a black pin collected
                            // during the flash is counted first. Example: at x3, a hit during the
                            // flash gives x4, and the end of the flash then shows x3.
                            multiplier--;
                            multiTV.setText("x" + multiplier);
                        }
                    });
                    colorAnim.start();

                }

                // The next 20-second round starts at once, without waiting for the flash to
                // finish.
                decreaseMultiplier();
            }

            public void onCancel() {

            }
        });
        multiTimer.start();
    }

    /**
     * Spawns stacks from a timer that ticks every 100 ms for 60 seconds and then rebuilds itself.
     * Any previous spawner is cancelled first, so only one runs at a time.
     */
    private void addPins() {

        if(pinsTimer != null)
            pinsTimer.cancel();

        pinsTimer = new CountDown(60000, 100, new CountDown.TimerTickListener() {

            // Counts ticks for this timer only, restarting at 0 on each rebuild.
            public int tickCount = 0;

            public void onTick(long millisUntilFinished) {

                tickCount++;

                // Spawns when the tick count is a multiple of a fresh random divisor from 1 to 4.
                // Example: on tick 6, a divisor of 1, 2 or 3 spawns and 4 does not. addPin also
                // pauses this timer for 500 ms after each stack.
                if (tickCount % (random.nextInt(4) + 1) == 0) addPin();

                if (gameOver) {
                    pinsTimer.cancel();
                }

                if (paused) {
                    pinsTimer.pause();
                    pausedTimers.add(pinsTimer);
                }
            }

            public void onFinish() {
                addPins();
            }

            public void onCancel() {

            }
        });
        pinsTimer.start();
    }

    /**
     * Builds one stack: it takes six pins from the front of pinPool, picks a lane from 0 to 4,
     * decides each pin's type and sets its size, Y and triangle offsets. The first time a stack
     * holds a red or black pin, it also appends a tip image. addPin only checks that the pool is
     * not empty, so with fewer than six free pins remove(0) throws; the catch returns the pins
     * already taken and yields null, which addPin skips.
     */
    private PinStack createPin(){

        ArrayList<Pin> list = new ArrayList<>();

        try {

            ArrayList<Pin> arrangedPins = new ArrayList<>();
            // Lane index that addPin uses for the start X and movePinX uses for the line the stack
            // follows.
            int moveBy = random.nextInt(5);
            int obstaclePin = random.nextInt(4);

            //Whether one of the obstacle or collectable pins is present
            boolean obstacle = false;
            boolean special = false;

            for (int i = 1; i <= 6; i++) {

                //Obstacle or Extra Points?
                int controller = random.nextInt(100);

                // Each pin is recorded in list as soon as it leaves the pool, so the catch can
                // give it back.
                Pin p = pinPool.remove(0);
                list.add(p);

                // A controller of 76 to 99 asks for a red pin, a 24 in 100 chance, but only below
                // the cap. Example: a score of 1200 gives a cap of 1200 / 500 + 2 = 4, so with
                // four red pins out a roll of 80 falls through. Because 78 and 79 are above 75, a
                // black pin only appears when this test refuses such a roll.
                if ((controller > 75) && (obstacles < ((score / 500) + 2)) && (!special || !collect)) {
                    obstacles++;
                    p.obstacle = true;
                    p.pinView.setImageResource(R.drawable.pinred);
                    // On bonus levels, half of the red pins also get one of the special
                    // animations.
                    if(!normalLevel) {
                        if(random.nextBoolean()) {
                            makeSpecialPin(p);
                        }
                    }
                    obstacle = true;
                } else if(controller == 79 || controller == 78) {
                    specials++;
                    special = true;
                    p.special = true;
                    p.pinView.setImageResource(R.drawable.pinblack);
                }
                else {
                    p.pinView.setImageResource(R.drawable.pin);
                    p.obstacle = false;
                }

                // Every pin starts 25 dp square at Y = twentyFive, and offsetY is added after the
                // switch.
                p.pinView.setLayoutParams(new RelativeLayout.LayoutParams(twentyFive, twentyFive));
                p.pinView.setY(twentyFive);

                // Six pins form a triangle. Row 0 sits at -five, 0 and +five. Row 1 sits at
                // -0.75 and +0.8 of five, five down. Row 2 is centred, twice five down.
                // With five = 13 px, row 1 is at -9 and 10, because casts truncate toward zero.
                switch (i) {
                    case 1:
                        p.offsetX = 0 - five;
                        p.offsetY = 0;
                        break;

                    case 2:
                        p.offsetX = 0;
                        p.offsetY = 0;
                        break;

                    case 3:
                        p.offsetX = five;
                        p.offsetY = 0;
                        break;

                    case 4:
                        p.offsetX = (int) (0 - (five * 0.75f));
                        p.offsetY = five;
                        break;

                    case 5:
                        p.offsetX = (int) (five * 0.8f);
                        p.offsetY = five;
                        break;

                    case 6:
                        p.offsetX = 0;
                        p.offsetY = five * 2;
                        break;
                }

                p.pinView.setY(p.pinView.getY() + p.offsetY);

                arrangedPins.add(p);
            }

            // The tip image rides in its own Pin marked instructions. addPin grows it to mHeight /
            // 1.5 instead of mHeight / 2.5. A hit only removes it with a 100 ms buzz, never
            // scoring or ending the run. It is added to room here rather than taken from the pool.
            if (dodge && obstacle) {
                dodge = false;
                Pin p = new Pin(new ImageView(this));
                p.instructions = true;
                p.pinView = dodgeText;
                room.addView(dodgeText);
                p.pinView.setAlpha(0.2f);
                p.offsetX = 0;
                p.offsetY = five * 2;
                p.pinView.setY(p.pinView.getY() + p.offsetY);
                arrangedPins.add(p);
            }

            // Same as the dodge tip, for the first stack holding a black pin.
            if(collect && special) {
                collect = false;
                Pin p = new Pin(new ImageView(this));
                p.instructions = true;
                p.pinView = collectText;
                room.addView(collectText);
                p.offsetX = 0;
                p.offsetY = five * 2;
                p.pinView.setY(p.pinView.getY() + p.offsetY);
                arrangedPins.add(p);
            }

            // Tip images sit after the six pins, so addPin, which walks the list from its end,
            // handles them first.
            return new PinStack(arrangedPins, moveBy);
        } catch (Exception e) {
            // Pins taken before the failure go back to the pool, so none are lost.
            pinPool.addAll(list);
            return null;
        }
    }

    /**
     * random.nextInt(4) picks the effect: flashing, changing type, growing or sliding sideways.
     * Each animator runs from 0 to 1 and back forever. When paused is set it pauses itself and
     * joins pausedAnimators, and it drops its listeners on cancel.
     */
    private void makeSpecialPin(final Pin p) {
        switch(random.nextInt(4)) {
            case 0:
                //A FLASHLIGHT
                p.animatorSpecial = ValueAnimator.ofFloat(0f, 1f);
                p.animatorSpecial.setDuration(500);
                p.animatorSpecial.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Alpha follows the fraction, so the pin fades out and in every 500 ms.
                        // addPin treats a red pin at alpha 0.2 or less as passable.
                        p.pinView.setAlpha(animation.getAnimatedFraction());
                        if (paused && p.animatorSpecial != null){
                            p.animatorSpecial.pause();
                            pausedAnimators.add(p.animatorSpecial);
                        }
                    }
                });
                p.animatorSpecial.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        animation.removeAllListeners();
                    }
                });
                p.animatorSpecial.setRepeatMode(ValueAnimator.REVERSE);
                p.animatorSpecial.setRepeatCount(ValueAnimator.INFINITE);
                p.animatorSpecial.start();
                break;
            case 1:
                //OBSTACLE CAN BECOME ANYTHING
                p.animatorSpecial = ValueAnimator.ofFloat(0f, 1f);
                p.animatorSpecial.setDuration(500);
                p.animatorSpecial.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {


                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (paused && p.animatorSpecial != null){
                            p.animatorSpecial.pause();
                            pausedAnimators.add(p.animatorSpecial);
                        }
                    }
                });
                p.animatorSpecial.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }

                    // Every 500 ms the pin is re-rolled, with a one-in-three chance each of white,
                    // black or red. obstacles is decremented before the roll and incremented
                    // after, so the red-pin count follows the pin's current type.
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                        if (p.obstacle)
                            obstacles--;
                        switch (random.nextInt(3)) {
                            case 0:
                                //NORMAL
                                p.pinView.setImageResource(R.drawable.pin);
                                p.obstacle = false;
                                p.special = false;
                                break;
                            case 1:
                                //SPECIAL
                                p.pinView.setImageResource(R.drawable.pinblack);
                                p.obstacle = false;
                                p.special = true;
                                break;
                            case 2:
                                //OBSTACLE
                                p.pinView.setImageResource(R.drawable.pinred);
                                p.obstacle = true;
                                p.special = false;
                                break;
                        }
                        if (p.obstacle)
                            obstacles++;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        animation.removeAllListeners();
                    }
                });
                p.animatorSpecial.setRepeatMode(ValueAnimator.REVERSE);
                p.animatorSpecial.setRepeatCount(ValueAnimator.INFINITE);
                p.animatorSpecial.start();
                break;
            case 2:
                //PIN GROWS
                p.animatorSpecial = ValueAnimator.ofFloat(0f, 1f);
                p.animatorSpecial.setDuration(500);
                p.animatorSpecial.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame may set either axis scale to twice the fraction, chosen at
                        // random per axis, so the pin grows unevenly to at most double size.
                        if (random.nextBoolean())
                            p.pinView.setScaleX(animation.getAnimatedFraction() * 2f);
                        if (random.nextBoolean())
                            p.pinView.setScaleY(animation.getAnimatedFraction() * 2f);
                        if (paused && p.animatorSpecial != null){
                            p.animatorSpecial.pause();
                            pausedAnimators.add(p.animatorSpecial);
                        }
                    }
                });
                p.animatorSpecial.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        animation.removeAllListeners();
                    }
                });
                p.animatorSpecial.setRepeatMode(ValueAnimator.REVERSE);
                p.animatorSpecial.setRepeatCount(ValueAnimator.INFINITE);
                p.animatorSpecial.start();
                break;
            case 3:
                //OBSTACLE CAN MOVE
                p.obstacleMoving = true;
                // obstacleMoving makes movePinX skip this pin, so its X comes only from this
                // animator.
                int x = (int) p.pinView.getX();
                // Slides from the view's X at the time createPin runs to up to 499 px further
                // right and back, taking 1000 ms each way.
                p.animatorSpecial = ValueAnimator.ofInt(x, x + random.nextInt(500));
                p.animatorSpecial.setDuration(1000);
                p.animatorSpecial.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                p.pinView.setX((int) animation.getAnimatedValue());
                            }
                        });
                        if (paused && p.animatorSpecial != null){
                            p.animatorSpecial.pause();
                            pausedAnimators.add(p.animatorSpecial);
                        }
                    }
                });
                p.animatorSpecial.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        animation.removeAllListeners();
                    }
                });
                p.animatorSpecial.setRepeatMode(ValueAnimator.REVERSE);
                p.animatorSpecial.setRepeatCount(ValueAnimator.INFINITE);
                p.animatorSpecial.start();
                break;
            case 4:
                //OBSTACLE CAN MOVE
                p.obstacleMoving = true;
                int startX = (int) p.pinView.getX();
                p.animatorSpecial = ValueAnimator.ofInt(startX, startX - random.nextInt(500));
                p.animatorSpecial.setDuration(1000);
                p.animatorSpecial.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                p.pinView.setX((int) animation.getAnimatedValue());
                            }
                        });
                        if (paused && p.animatorSpecial != null){
                            p.animatorSpecial.pause();
                            pausedAnimators.add(p.animatorSpecial);
                        }
                    }
                });
                p.animatorSpecial.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        animation.removeAllListeners();
                    }
                });
                p.animatorSpecial.setRepeatMode(ValueAnimator.REVERSE);
                p.animatorSpecial.setRepeatCount(ValueAnimator.INFINITE);
                p.animatorSpecial.start();
                break;
        }
    }

    /**
     * Turns one stack into moving pins. Each pin, last first, goes into inPlay. It then gets a
     * 1500 ms size-up from 0 to 25 dp about its centre, with a parallel 1500 ms fade-in. After the
     * fade, growth to a large size and the descent from startY to mHeight run for speed ms, with a
     * collision test on each descent frame.
     */
    private void addPin(){
        if (pinPool.size() > 0) {
            final PinStack ps = createPin();

            if (ps == null) return;

            // Lane start X is the centre minus 20 dp, half a pin or a quarter pin, or plus a
            // quarter pin or 20 dp, for lanes 0 to 4. Example: centre 540, twenty 55 and
            // halfTwentyFive 34 give 485, 506, 523, 557 and 595.
            int targetStartX = mCenterWidth;
            switch (ps.moveBy) {
                case 0:
                    targetStartX = targetStartX - twenty;
                    break;
                case 1:
                    targetStartX = targetStartX - halfTwentyFive;
                    break;
                case 2:
                    targetStartX = targetStartX - (halfTwentyFive / 2);
                    break;
                case 3:
                    targetStartX = targetStartX + (halfTwentyFive / 2);
                    break;
                case 4:
                    targetStartX = targetStartX + twenty;
                    break;
                default:
                    break;
            }

            // Walks the stack from its end, and the running targetStartX shifts by offsetX / 9 per
            // pin. Example: with five = 13, lane 2 targets go 523, 524, 523, 524, 524, 523 for
            // pins six down to one.
            for (int i = ps.pins.size() - 1; i >= 0; i--) {
                try {
                    inPlay.add(ps.pins.get(i));
                } catch (Exception e) {
                }

                // Keeps the ball above each newly placed pin; reorderPins sets the final order
                // after the loop.
                ball.bringToFront();

                // Each pin starts hundredFifty - fifty (150dp - 50dp) below its stack Y. At density
                // 2.75 that is 412 - 137 = 275 px.
                final int startY = (int) ps.pins.get(i).pinView.getY() + hundredFifty - fifty;
                ps.pins.get(i).pinView.setY(startY);

                //Customize Targets

                targetStartX = targetStartX + (ps.pins.get(i).offsetX / 9);

                // Y after the start shift. It is the height for the first movePinX call and the
                // fixed centre of the size-up.
                final float pinY = ps.pins.get(i).pinView.getY();

                // Only the first pin of the activity's first stack sets firstPinY.
                if (firstPinY == 0)
                    firstPinY = pinY;

                // Captured per pin, because the anonymous listeners below need a final copy of the
                // running targetStartX.
                final int finalTargetX = targetStartX;

                // Places the pin on its lane line before the size-up; times 2 gives a small
                // initial spread.
                movePinX(ps, i, finalTargetX, pinY, twentyFive, 2);

                final int endY = mHeight;

                final float pinX = ps.pins.get(i).pinView.getX();
                final int pinIndex = i;

                ps.pins.get(i).animatorArriving = ValueAnimator.ofInt(0, twentyFive);
                ps.pins.get(i).animatorArriving.setDuration(1500);
                ps.pins.get(i).animatorArriving.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        final int value = (Integer) animation.getAnimatedValue();
                        final ViewGroup.LayoutParams lp = ps.pins.get(pinIndex).pinView.getLayoutParams();
                        lp.height = value;
                        lp.width = value;

                        // Keeps the pin centred while its size rises: X is pinX + halfTwentyFive -
                        // value / 2. Example: with twentyFive 68, a value of 34 puts the pin 17 px
                        // right of pinX, and full size puts it at pinX.
                        ps.pins.get(pinIndex).pinView.setX(pinX + halfTwentyFive - value / 2);
                        ps.pins.get(pinIndex).pinView.setY(pinY + halfTwentyFive - value / 2);

                        if (gameOver)
                            ps.pins.get(pinIndex).animatorArriving.cancel();

                        if (paused) {
                            ps.pins.get(pinIndex).animatorArriving.pause();
                            pausedAnimators.add(ps.pins.get(pinIndex).animatorArriving);
                        }
                    }
                });
                ps.pins.get(i).animatorArriving.start();

                // Fade-in over 1500 ms. Its end starts the growth and the descent, so a pin only
                // moves once fully visible.
                ps.pins.get(i).animatorLowering = ValueAnimator.ofFloat(0, 1f);
                ps.pins.get(i).animatorLowering.setDuration(1500);
                ps.pins.get(i).animatorLowering.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        ps.pins.get(pinIndex).pinView.setAlpha(animation.getAnimatedFraction());

                        if (gameOver)
                            ps.pins.get(pinIndex).animatorLowering.cancel();

                        if (paused) {
                            ps.pins.get(pinIndex).animatorLowering.pause();
                            pausedAnimators.add(ps.pins.get(pinIndex).animatorLowering);
                        }
                    }
                });
                ps.pins.get(i).animatorLowering.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Tip images grow to mHeight / 1.5 and pins to mHeight / 2.5. Example:
                        // mHeight 2000 gives 1333 and 800 px.
                        int endSize;
                        if(ps.pins.get(pinIndex).instructions) {
                            endSize = (int)(mHeight/1.5);
                        } else {
                            endSize = (int)(mHeight/2.5);
                        }

                        ps.pins.get(pinIndex).animatorSize = ValueAnimator.ofInt(twentyFive, endSize);
                        ps.pins.get(pinIndex).animatorSize.setDuration((int) speed);
                        ps.pins.get(pinIndex).animatorSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(final ValueAnimator animation) {
                                final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ps.pins.get(pinIndex).pinView.getLayoutParams();
                                lp.width = (int) animation.getAnimatedValue();
                                lp.height = lp.width;
                                ps.pins.get(pinIndex).pinView.setLayoutParams(lp);

                                if (gameOver)
                                    ps.pins.get(pinIndex).animatorSize.cancel();

                                if (paused) {
                                    ps.pins.get(pinIndex).animatorSize.pause();
                                    pausedAnimators.add(ps.pins.get(pinIndex).animatorSize);
                                }
                            }
                        });
                        ps.pins.get(pinIndex).animatorSize.start();

                        // Descent from startY to the screen bottom over speed ms. It starts
                        // together with the growth above, so both end together.
                        ps.pins.get(pinIndex).animatorXY = ValueAnimator.ofInt(startY, endY);
                        ps.pins.get(pinIndex).animatorXY.setDuration((int) speed);
                        ps.pins.get(pinIndex).animatorXY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                            // Frame counter for this pin's descent. It scales both the vertical
                            // spread and the sideways spread in movePinX.
                            int times = 0;

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                times++;

                                if (gameOver) {
                                    ps.pins.get(pinIndex).animatorXY.cancel();
                                    return;
                                }

                                if (paused) {
                                    ps.pins.get(pinIndex).animatorXY.pause();
                                    pausedAnimators.add(ps.pins.get(pinIndex).animatorXY);
                                }

                                // Read before this frame's setY, so lane placement and collision
                                // use the previous frame's Y.
                                final float pinY = ps.pins.get(pinIndex).pinView.getY();

                                if (firstPinY == 0)
                                    firstPinY = pinY;

                                float w = ps.pins.get(pinIndex).pinView.getWidth();

                                // Rows spread apart as they travel. Each update adds offsetY / 10
                                // pixels per frame counted, not per millisecond. With five = 13
                                // px, row 1 drifts 1 px and row 2 drifts 2 px per update, so the
                                // spread depends on the frame rate.
                                ps.pins.get(pinIndex).pinView.setY((int) animation.getAnimatedValue() + ((ps.pins.get(pinIndex).offsetY / 10) * times));

                                // Recomputes X on the lane line for the current Y and width, plus
                                // the growing sideways spread.
                                movePinX(ps, pinIndex, finalTargetX, pinY, w, times);

                                //Ball Collision
                                if (pinY <= ((ballY - (seventy * 2)) + 75) && pinY >= ((ballY - (seventy * 2)) - 37)) {
                                    // Only pins whose top lies in a band near the ball are tested.
                                    // Example: density 2.75 and mHeight 2000 give ballY 1405 and
                                    // seventy 189, so the band runs from 1027 - 37 = 990 to 1027 +
                                    // 75 = 1102. The circle is the 70 dp ball. The rectangle is a
                                    // quarter of the pin's width, starting a quarter of the way
                                    // in, over its full height.
                                    if (circleRect(ball.getX() + (seventy / 2), ballY + (seventy / 2), seventy / 2, ps.pins.get(pinIndex).pinView.getX() + (ps.pins.get(pinIndex).pinView.getWidth() / 4), ps.pins.get(pinIndex).pinView.getY(), ps.pins.get(pinIndex).pinView.getWidth() / 4, ps.pins.get(pinIndex).pinView.getHeight())) {
                                        ps.pins.get(pinIndex).collided = true;
                                        // Cancelling drops this animator's listeners, so its end
                                        // handler does not call removePin a second time.
                                        ps.pins.get(pinIndex).animatorXY.cancel();

                                        // Tip images are knocked away with a short buzz and no
                                        // effect on the score.
                                        if (ps.pins.get(pinIndex).instructions){
                                            removePin(ps, pinIndex, true);
                                            vibrate(100);
                                        } else if (!ps.pins.get(pinIndex).obstacle) {
                                            // A black pin raises the multiplier. It skips the
                                            // score and speed changes, but scoreTV is still
                                            // refreshed and the pin is knocked away below.
                                            if (ps.pins.get(pinIndex).special){
                                                if (music)
                                                    playSound(R.raw.black);
                                                multiply(ps, pinIndex);
                                            } else {
                                                if (music)
                                                    playSound(R.raw.pin);
                                                // A white pin adds the multiplier to score.
                                                score = score + multiplier;

                                                // Speed follows the multiplier. Example: x4 gives
                                                // 4000 - 800 = 3200 ms, and x13 would give 1400,
                                                // which the floor raises to 1500.
                                                int s = 4000 - (200 * multiplier);

                                                if (speed != s) {
                                                    speed = s;
                                                    if (speed < 1500) speed = 1500;
                                                }
                                                // GIF speed follows the new speed: 3200 ms gives 16
                                                // - 6.4 = 9.6.
                                                ball.setSpeed(16f - (speed/500));

                                                // Only hits past 10,000 points lower offset; at
                                                // 25,000 points each hit lowers it by 2 while it is
                                                // above 5.
                                                if (offset > 5)
                                                    offset = offset - (score / 10000);
                                            }
                                            scoreTV.setText(String.valueOf(score));
                                            removePin(ps, pinIndex, true);
                                            vibrate(50);
                                        } else if (ps.pins.get(pinIndex).pinView.getAlpha() > 0.2f) {
                                            vibrate(1000);
                                            if (music)
                                                playSound(R.raw.crash);
                                            levelTimer.pause();
                                            ps.pins.get(pinIndex).pinView.bringToFront();
                                            stopGame();
                                        } else {
                                            // A red pin flashed out to 0.2 or less lets the ball
                                            // through and goes back to the pool.
                                            removePin(ps, pinIndex, false);
                                        }
                                    } else if (pinY + w >= ballY - (hundred / 2.5)) {
                                        // A pin in the band that missed the ball is marked once
                                        // its top plus its width reaches 40 dp above ballY. From
                                        // then on, reorderPins draws it over the ball.
                                        if (!ps.pins.get(pinIndex).passedBall && !ps.pins.get(pinIndex).collided) {
                                            ps.pins.get(pinIndex).passedBall = true;
                                        }
                                    }
                                }
                            }
                        });
                        ps.pins.get(pinIndex).animatorXY.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // A pin that reaches the bottom without being hit goes straight
                                // back to the pool, with no fling.
                                removePin(ps, pinIndex, false);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                animation.removeAllListeners();
                            }
                        });
                        ps.pins.get(pinIndex).animatorXY.start();
                    }
                });
                ps.pins.get(i).animatorLowering.start();

                targetStartX = finalTargetX;
            }

            //Hold the next stack back briefly
            if (ps.pins.size() > 1) {
                // createPin stacks always hold at least six pins, so every stack pauses the
                // spawner, and a Handler resumes it 500 ms later.
                pinsTimer.pause();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        pinsTimer.resume();
                    }
                }, 500);
            }

            //Re Arrange pins!!!
            reorderPins();
        }
    }

    /**
     * Sets a pin's X on its lane's line, which runs from (finalTargetX, firstPinY) to a lane end
     * point. xGivenY gives the X at pinY, the pin is centred by subtracting half its width, and
     * (offsetX / offset) × times spreads the stack sideways. Pins with obstacleMoving are left to
     * their own animator.
     */
    private void movePinX(PinStack ps, int pinIndex, int finalTargetX, float pinY, float w, int times) {
        if (!ps.pins.get(pinIndex).obstacleMoving) {

            // A pin not yet laid out reports width 0, so 25 dp is used for centring.
            if (w == 0)
                w = twentyFive;

            // Lane end points are (fifty + ten, mWidth) for lane 0, (mWidth / 6, mHeight) for lane
            // 1, (mCenterWidth, mHeight) for lane 2, (mWidth × 4 / 5, mHeight) for lane 3 and
            // (mWidth + fifty, mHeight - fifty) for lane 4. The spread uses integer division: with
            // offset 10, offsetX 13 moves 1 px per frame, but offsetX -9 gives 0 and does not
            // spread.
            switch (ps.moveBy) {
                case 0:
                    ps.pins.get(pinIndex).pinView.setX(xGivenY(pinY, finalTargetX, (int) firstPinY, fifty + ten, mWidth) - (w / 2) + ((ps.pins.get(pinIndex).offsetX / offset) * times));
                    break;
                case 1:
                    ps.pins.get(pinIndex).pinView.setX(xGivenY(pinY, finalTargetX, (int) firstPinY, mWidth / 6, mHeight) - (w / 2) + ((ps.pins.get(pinIndex).offsetX / offset) * times));
                    break;
                case 2:
                    ps.pins.get(pinIndex).pinView.setX(xGivenY(pinY, finalTargetX, (int) firstPinY, mCenterWidth, mHeight) - (w / 2) + ((ps.pins.get(pinIndex).offsetX / offset) * times));
                    break;
                case 3:
                    ps.pins.get(pinIndex).pinView.setX(xGivenY(pinY, finalTargetX, (int) firstPinY, mWidth * 4 / 5, mHeight) - (w / 2) + ((ps.pins.get(pinIndex).offsetX / offset) * times));
                    break;
                case 4:
                    ps.pins.get(pinIndex).pinView.setX(xGivenY(pinY, finalTargetX, (int) firstPinY, mWidth + fifty, mHeight - fifty) - (w / 2) + ((ps.pins.get(pinIndex).offsetX / offset) * times));
                    break;
            }
        }
    }

    /**
     * Sets the drawing order by calling bringToFront in sequence, so the last call ends on top.
     * First come the pins in play, with inPlay's first entries highest, then the ball, then pins
     * that passed the ball without a hit, and finally the tip images above all.
     */
    private void reorderPins() {

        ArrayList<Pin> instructionList = new ArrayList<Pin>();

        for (int i = inPlay.size() - 1; i >= 0; i--) {
            inPlay.get(i).pinView.bringToFront();
        }

        ball.bringToFront();

        // Walks inPlay again after the ball is raised, so passed pins land above it while the
        // others stay below.
        for (int i = inPlay.size() - 1; i >= 0; i--){
            if (inPlay.get(i).passedBall && !inPlay.get(i).collided){
                inPlay.get(i).pinView.bringToFront();
            }
            if (inPlay.get(i).instructions) {
                instructionList.add(inPlay.get(i));
            }
        }

        for (int i = 0; i < instructionList.size(); i++) {
            instructionList.get(i).pinView.bringToFront();
        }

    }

    /**
     * Raises the multiplier by one and updates its label. For a black pin it also adds a temporary
     * label at the pin's centre in a random opaque colour. The label scales to five times its size
     * over 1000 ms and is removed from room when that ends.
     */
    private void multiply(final PinStack ps, final int pinIndex){
        multiplier++;

        multiTV.setText("x" + multiplier);

        if(ps.pins.get(pinIndex).special) {
            Typeface myfont = Typeface.createFromAsset(getAssets(), "myfont.ttf");
            final TextView tv = new TextView(this);
            tv.setX(ps.pins.get(pinIndex).pinView.getX() + (ps.pins.get(pinIndex).pinView.getWidth() / 2));
            tv.setY(ps.pins.get(pinIndex).pinView.getY() + (ps.pins.get(pinIndex).pinView.getHeight() / 2));
            tv.setTextColor(Color.argb(255, random.nextInt(256), random.nextInt(256), random.nextInt(256)));
            tv.setTypeface(myfont, Typeface.BOLD);
            tv.setText("x" + multiplier);
            tv.animate().scaleX(5f).setDuration(1000);
            tv.animate().scaleY(5f).setDuration(1000).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tv.bringToFront();
                }
            }).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    room.removeView(tv);
                }
            });
            room.addView(tv);
            tv.bringToFront();
        }
    }

    /**
     * Ends the run. It saves a new high score only when the old one is strictly beaten. It sets
     * gameOver, so timers and pin animators stop at their next tick or frame, disables touch and
     * pause, shows the dark red overlay and text, and offers the rewarded continue once per run. A
     * tap on main, or back, returns all pins and restarts through runApp.
     */
    private void stopGame() {

        if(score > highscore) {
            highscore = score;
            updateSaveFile();
        }

        gameOver = true;

        room.setEnabled(false);
        ball.setEnabled(false);
        main.setEnabled(true);

        over.setBackgroundColor(Color.parseColor("#8b0000"));
        over.setVisibility(View.VISIBLE);

        pause.setEnabled(false);

        overTV.setVisibility(View.VISIBLE);

        // A continued run is not offered a second continue.
        if(!isContinued) {
            adcontinue.setVisibility(View.VISIBLE);
            adcontinue.setEnabled(true);
        }

        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllPins();
                runApp();
            }
        });
    }

    /**
     * restartPin appends each pin to pinPool without touching inPlay, so the index loop stays
     * valid. The list is cleared once afterwards.
     */
    private void removeAllPins() {
        for (int i = 0; i < inPlay.size(); i++) {
            restartPin(inPlay.get(i));
            room.removeView(inPlay.get(i).pinView);
        }
        inPlay.clear();
    }

    /**
     * initializeAds comes first, so rewardedAd and mInterstitialAd exist before the new run can
     * reach adcontinue or a level end.
     */
    private void runApp() {
        initializeAds();
        initializeVariables();
    }

    /**
     * Runs on every runApp. It initialises the ads SDK, creates and loads a new rewarded ad, loads
     * the banner with a listener that only logs failures, and creates and loads a new
     * interstitial.
     */
    private void initializeAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        rewardedAd = new RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID");

        loadAd();

        AdView mAdView = findViewById(R.id.banner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("errorcode", "" + errorCode);
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Buzzes for time ms only when vibration is on and redHit is not set. API 26 and later use a
     * one-shot VibrationEffect at the default amplitude (-1); older versions use the plain
     * duration call.
     */
    private void vibrate(int time) {
        if(vibration && !redHit) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(time, -1));
            } else {
                v.vibrate(time);
            }
        }
        // Runs after the buzz, so the crash's 1000 ms vibration still plays and then blocks later
        // ones. Example: vibrate(50) leaves redHit alone, while vibrate(1000) sets it.
        if(time > 500) {
            redHit = true;
        }
    }

    /**
     * Takes pin i of a stack out of play. It cancels the pin's size, descent and special animators
     * and lowers the obstacles or specials count. With collision, the pin is flung away and
     * recycled when the shrink ends; without it, the pin is recycled at once.
     */
    private void removePin(final PinStack ps, final int i, final boolean collision) {

        ps.pins.get(i).pinView.clearAnimation();

        if (ps.pins.get(i).animatorSize != null)
            ps.pins.get(i).animatorSize.cancel();

        if (ps.pins.get(i).animatorXY != null)
            ps.pins.get(i).animatorXY.cancel();

        if (ps.pins.get(i).animatorSpecial != null)
            ps.pins.get(i).animatorSpecial.cancel();

        if (ps.pins.get(i).obstacle){
            obstacles--;
        }

        if (ps.pins.get(i).special){
            specials--;
        }

        // Runs four fling animators in parallel, each lasting 1500 ms for a black pin and 500 ms
        // otherwise. They move Y to 100 dp from the top, move X 50 to 69 dp left or right, rotate
        // the pin between one and two turns, and shrink its size to 0.
        if (collision) {
            final int pY = (int) ps.pins.get(i).pinView.getY();
            final int pX = (int) ps.pins.get(i).pinView.getX();
            final int pS = ps.pins.get(i).pinView.getLayoutParams().width;

            ps.pins.get(i).animatorFlingY = ValueAnimator.ofInt(pY, hundred);
            if (ps.pins.get(i).special){
                ps.pins.get(i).animatorFlingY.setDuration(1500);
            } else {
                ps.pins.get(i).animatorFlingY.setDuration(500);
            }
            ps.pins.get(i).animatorFlingY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ps.pins.get(i).pinView.setY((int) animation.getAnimatedValue());
                    if (paused){
                        ps.pins.get(i).animatorFlingY.pause();
                        pausedAnimators.add(ps.pins.get(i).animatorFlingY);
                    }
                }
            });
            ps.pins.get(i).animatorFlingY.start();

            if (random.nextBoolean()) {
                // dpToPx(random.nextInt(20)) adds 0 to 19 dp to the 50 dp base, and a coin flip
                // chooses the side.
                ps.pins.get(i).animatorFlingX = ValueAnimator.ofInt(pX, pX - fifty - dpToPx(random.nextInt(20), this));
            } else {
                ps.pins.get(i).animatorFlingX = ValueAnimator.ofInt(pX, pX + fifty + dpToPx(random.nextInt(20), this));
            }
            if (ps.pins.get(i).special){
                ps.pins.get(i).animatorFlingX.setDuration(1500);
            } else {
                ps.pins.get(i).animatorFlingX.setDuration(500);
            }
            ps.pins.get(i).animatorFlingX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ps.pins.get(i).pinView.setX((int) animation.getAnimatedValue());
                    if (paused){
                        ps.pins.get(i).animatorFlingX.pause();
                        pausedAnimators.add(ps.pins.get(i).animatorFlingX);
                    }
                }
            });
            ps.pins.get(i).animatorFlingX.start();

            // Spins through 360 to 719 degrees. Each frame shows the angle mod 360, so 500 shows
            // as 140.
            ps.pins.get(i).animatorFlingRotate = ValueAnimator.ofInt(0, random.nextInt(360) + 360);
            if (ps.pins.get(i).special){
                ps.pins.get(i).animatorFlingRotate.setDuration(1500);
            } else {
                ps.pins.get(i).animatorFlingRotate.setDuration(500);
            }
            ps.pins.get(i).animatorFlingRotate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ps.pins.get(i).pinView.setRotation((int) animation.getAnimatedValue() % 360);
                    if (paused){
                        ps.pins.get(i).animatorFlingRotate.pause();
                        pausedAnimators.add(ps.pins.get(i).animatorFlingRotate);
                    }
                }
            });
            ps.pins.get(i).animatorFlingRotate.start();

            // Shrinks from the current layout width to 0 by replacing the layout params each
            // frame.
            ps.pins.get(i).animatorFlingSize = ValueAnimator.ofInt(pS, 0);
            if (ps.pins.get(i).special){
                ps.pins.get(i).animatorFlingSize.setDuration(1500);
            } else {
                ps.pins.get(i).animatorFlingSize.setDuration(500);
            }
            ps.pins.get(i).animatorFlingSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int size = (int) animation.getAnimatedValue();
                    ps.pins.get(i).pinView.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
                    if (paused){
                        ps.pins.get(i).animatorFlingSize.pause();
                        pausedAnimators.add(ps.pins.get(i).animatorFlingSize);
                    }
                }
            });
            // The shrink's end is where the flung pin is recycled and leaves inPlay.
            ps.pins.get(i).animatorFlingSize.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    restartPin(ps.pins.get(i));
                    inPlay.remove(ps.pins.get(i));
                }
            });
            ps.pins.get(i).animatorFlingSize.start();
        } else {
            // Without collision, the pin goes back at once.
            restartPin(ps.pins.get(i));
            inPlay.remove(ps.pins.get(i));
        }
    }

    /**
     * Stops and drops every animator of a pin, clears its flags and visual state, and appends it
     * to pinPool. Listeners are removed before cancel, so cancel triggers none of the end
     * handlers, such as removePin or the fling recycle, on a pin already in the pool. createPin
     * and addPin set the image, size and position again.
     */
    private void restartPin(Pin p) {
        if (p.animatorArriving != null){
            p.animatorArriving.pause();
            p.animatorArriving.removeAllListeners();
            p.animatorArriving.cancel();
            p.animatorArriving = null;
        }
        if (p.animatorFlingRotate != null){
            p.animatorFlingRotate.pause();
            p.animatorFlingRotate.removeAllListeners();
            p.animatorFlingRotate.cancel();
            p.animatorFlingRotate = null;
        }
        if (p.animatorFlingSize != null){
            p.animatorFlingSize.pause();
            p.animatorFlingSize.removeAllListeners();
            p.animatorFlingSize.cancel();
            p.animatorFlingSize = null;
        }
        if (p.animatorFlingX != null){
            p.animatorFlingX.pause();
            p.animatorFlingX.removeAllListeners();
            p.animatorFlingX.cancel();
            p.animatorFlingX = null;
        }
        if (p.animatorFlingY != null){
            p.animatorFlingY.pause();
            p.animatorFlingY.removeAllListeners();
            p.animatorFlingY.cancel();
            p.animatorFlingY = null;
        }
        if (p.animatorLowering != null){
            p.animatorLowering.pause();
            p.animatorLowering.removeAllListeners();
            p.animatorLowering.cancel();
            p.animatorLowering = null;
        }
        if (p.animatorXY != null){
            p.animatorXY.pause();
            p.animatorXY.removeAllListeners();
            p.animatorXY.removeAllUpdateListeners();
            p.animatorXY.cancel();
            p.animatorXY = null;
        }
        if (p.animatorSpecial != null){
            p.animatorSpecial.pause();
            p.animatorSpecial.removeAllListeners();
            p.animatorSpecial.removeAllUpdateListeners();
            p.animatorSpecial.cancel();
            p.animatorSpecial = null;
        }
        p.pinView.setAlpha(1f);
        p.pinView.setScaleX(1);
        p.pinView.setScaleY(1);
        p.offsetX = 0;
        p.offsetY = 0;
        p.obstacle = false;
        p.special = false;
        p.instructions = false;
        p.passedBall = false;
        p.collided = false;
        p.obstacleMoving = false;
        p.pinView.setRotation(0);
        pinPool.add(p);
    }



    /**
     * One pooled pin. It holds a reused ImageView, its X and Y offsets in px inside the stack, and
     * its type flags. passedBall and collided are used by reorderPins, and obstacleMoving keeps
     * movePinX off the pin. It also keeps references to every animator so restartPin can stop
     * them.
     */
    class Pin {

        ImageView pinView;
        /**
         * Offsets are pixels from the stack's base; createPin sets them and restartPin resets them
         * to 0.
         */
        int offsetX = 0;
        int offsetY = 0;
        /**
         * createPin sets at most one of obstacle and special, and the type-changing special
         * animation also keeps them exclusive.
         */
        boolean obstacle = false;
        boolean special = false;
        boolean instructions = false;
        /**
         * passedBall is set once a missed pin gets past the ball's height, and collided once the
         * pin touches the ball.
         */
        boolean passedBall = false;
        boolean collided = false;
        /**
         * Set for sliding red pins, so movePinX leaves their X to animatorSpecial.
         */
        boolean obstacleMoving = false;

        public Pin(ImageView pin) {
            pinView = pin;
        }

        /**
         * Held so restartPin can pause, detach and cancel each one; any of them may be null.
         */
        ValueAnimator animatorArriving;
        ValueAnimator animatorLowering;
        ValueAnimator animatorFlingY;
        ValueAnimator animatorFlingX;
        ValueAnimator animatorFlingSize;
        ValueAnimator animatorFlingRotate;
        ValueAnimator animatorSize;
        ValueAnimator animatorXY;
        ValueAnimator animatorSpecial;
    }

    /**
     * True while a finger is down. The ball and room listeners share it, so a second ACTION_DOWN
     * does not reset delta.
     */
    boolean ballDown = false;

    /**
     * A built stack: its pins in build order, plus the lane index 0 to 4 chosen by createPin.
     */
    class PinStack {

        ArrayList<Pin> pins;
        int moveBy = 0;

        public PinStack(ArrayList<Pin> list, int move) {
            pins = list;
            moveBy = move;
        }
    }

    /**
     * Each X sample is relative to the ball view. The new left edge is the ball's X at the start
     * plus the sample minus half the width, which puts the ball's centre under the finger. Samples
     * that would put the ball off screen are skipped, and the last valid sample wins. Example: X
     * 400, width 189 and a sample of 150 give 400 + 150 - 94 = 456.
     */
    private void moveBall(ArrayList<Float> historicX) {

        float x = ball.getX();

        for (int i = 0; i < historicX.size(); i++) {
            float newX = x + historicX.get(i) - ball.getWidth()/2;
            if (!(newX < 0) && !(newX > mWidth - ball.getWidth())) {
                ball.setX(newX);
            }
        }
    }

    /**
     * Finds the rectangle point nearest the circle centre by clamping each coordinate to the
     * rectangle's range, then compares that point's distance with the radius; touching counts as a
     * hit. Example: centre (100, 100), radius 20 and a rectangle at x 110, y 50, 30 wide and 100
     * high give the nearest point (110, 100) at distance 10, so the result is true.
     */
    boolean circleRect(float cx, float cy, float radius, float rx, float ry, float rw, float rh) {

        float testX = cx;
        float testY = cy;

        if (cx < rx) testX = rx;
        else if (cx > rx + rw) testX = rx + rw;

        if (cy < ry) testY = ry;
        else if (cy > ry + rh) testY = ry + rh;

        float h = (float) Math.sqrt((cx - testX) * (cx - testX) + (cy - testY) * (cy - testY));

        if (h <= radius) return true;
        return false;
    }

    /**
     * Writes all five saved values at once with apply, which saves in the background. sharedPref
     * must already be set by readSaveFile. Vibration is stored under "effects".
     */
    void updateSaveFile() {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("music", music);
        editor.putBoolean("effects", vibration);
        editor.putInt("highscore", highscore);
        editor.putInt("skin", skin);
        editor.putInt("shares", shares);
        editor.apply();
    }

    void readSaveFile() {
        // Uses this activity's private preferences. If a stored value has the wrong type, the
        // getter throws, and the remaining fields keep their current values.
        sharedPref= getPreferences(MODE_PRIVATE);
        try{
            // Music and vibration default to on for a first launch.
            music = sharedPref.getBoolean("music", true);
            vibration = sharedPref.getBoolean("effects", true);
            highscore = sharedPref.getInt("highscore", 0);
            skin = sharedPref.getInt("skin", 0);
            shares = sharedPref.getInt("shares", 0);
        } catch(Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pauses only a live run, so leaving the app mid-game freezes it. stopMusic then swaps in a
     * new unstarted player, so onResume plays the track from its start.
     */
    @Override
    protected void onStop() {
        if (!paused) {
            if (isPlaying) {
                if (!gameOver) {
                    pauseGame();
                }
            }
        }
        if (musicPlayer != null) {
            stopMusic();
        }
        super.onStop();
    }

    /**
     * Restarts music only when a player exists and music is on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (musicPlayer != null) {
            if (music) {
                musicPlayer.start();
            }
        }
    }

    /**
     * After a game over, back works like tapping main and restarts. Otherwise it first closes the
     * skins panel if it is shown; failing that, it needs two presses within 1000 ms to exit.
     * Example: presses at 0 and 0.6 s exit, while a press at 1.2 s shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if(gameOver) {
            main.callOnClick();
        } else {
            if(showingSkins) {
                showingSkins = false;
                LinearLayout ll = findViewById(R.id.skins);
                ll.setVisibility(View.GONE);
            } else if (!backClicked) {
                Toast.makeText(this, "Click again to exit.", Toast.LENGTH_SHORT).show();
                backClicked = true;
            } else {
                super.onBackPressed();
                backClicked = false;
            }

            // Every press that does not come after a game over schedules the reset, including the
            // one that closes the skins panel.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    backClicked = false;
                }
            }, 1000);
        }
    }

}
