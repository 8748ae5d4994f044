// Stand-in for the ads SDK's AdListener: only the callback that the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
