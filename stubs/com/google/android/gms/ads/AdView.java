// Stand-in for Google's ad banner, which is not served here: an empty View that a layout inflates.
// There is no ad server, so loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // With no ad loaded the banner takes no height.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest request) {
    }
}
