// Stand-in for the ad service's banner (not served): a view that shows nothing. A load succeeds
// at once, with no network, and tells the listener that is set at that moment.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }
}
