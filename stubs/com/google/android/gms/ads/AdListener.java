// Stand-in for Google's ad listener, which is not served here; the stand-in ads never call it.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }
}
