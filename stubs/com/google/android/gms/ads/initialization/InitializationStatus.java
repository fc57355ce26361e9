// Stand-in for the ad service's initialization status (not served): it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
