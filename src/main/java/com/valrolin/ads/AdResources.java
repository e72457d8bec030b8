package com.valrolin.ads;

import zendenia.tubemate.v4.R;

/**
 * Resource ids of the ad views, held in the app's R.
 */
public final class AdResources {
    public static final class drawable {
        public static final int ic_cancel_white_24dp = R.drawable.ic_cancel_white_24dp;
    }
}
