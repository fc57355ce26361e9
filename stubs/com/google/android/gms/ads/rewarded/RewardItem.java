// Stand-in for the ad service's reward (not served): it carries nothing.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
