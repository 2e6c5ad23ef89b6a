package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener; the stand-in ads never call it.
 */
public class AdListener {

    public void onAdClosed() {
    }
}
