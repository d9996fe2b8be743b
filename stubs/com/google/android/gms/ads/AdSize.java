// Stand-in for AdMob's AdSize: the height of a banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    private static final int AUTO_HEIGHT = -2;

    /** Full width; 32, 50 or 90 dp high on screens up to 400 dp, up to 720 dp, and taller. */
    public static final AdSize SMART_BANNER = new AdSize(AUTO_HEIGHT);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    int getHeightInPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = heightDp;
        if (dp == AUTO_HEIGHT) {
            float screenDp = metrics.heightPixels / metrics.density;
            dp = (screenDp <= 400) ? 32 : (screenDp <= 720) ? 50 : 90;
        }
        return Math.round(dp * metrics.density);
    }
}
