// Stand-in for the ad service's rewarded ad (not served). A load succeeds at once with a blank ad,
// with no network, and tells its callback. show() posts "opened" and then "closed" to the main
// thread, and the ad is then used up until the next load.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = true;
        callback.onRewardedAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, final RewardedAdCallback callback) {
        loaded = false;
        mainThread.post(new Runnable() {
            public void run() {
                callback.onRewardedAdOpened();
            }
        });
        mainThread.post(new Runnable() {
            public void run() {
                callback.onRewardedAdClosed();
            }
        });
    }
}
