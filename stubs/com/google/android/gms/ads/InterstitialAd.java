// Stand-in for the ad service's full-screen ad (not served). A load succeeds at once with a blank
// ad, with no network. show() posts "opened" and then "closed" to the main thread, each to the
// listener that is set when it runs, and the ad is then used up until the next load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private AdListener adListener = new AdListener();
    private boolean loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        mainThread.post(new Runnable() {
            public void run() {
                adListener.onAdOpened();
            }
        });
        mainThread.post(new Runnable() {
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
