// Stand-in for the ad service's request (not served): the project is not an ad client; it only
// carries a request to the stand-in ad views in this folder.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
