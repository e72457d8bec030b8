package com.valrolin.ads;

import java.util.ArrayList;

/**
 * Interface for ad load listener
 */
@Deprecated
public interface AdLoadListener {
    /**
     * Ads have been loaded
     * @param list loaded ad networks
     */
    void onAdsLoaded(ArrayList<AdMediator.AdNetwork> list);
}
