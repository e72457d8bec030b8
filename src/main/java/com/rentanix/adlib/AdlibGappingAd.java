package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import ad.overlay.AdConstants;
import ad.overlay.AdListener;
import ad.overlay.core.OverlayAd;

/**
 * A class for creating Gapping Ads.
 *
 */
public class AdlibGappingAd extends OverlayAd implements AdListener {


    private AdListener listener;
    private String id;

    /**
     * Instantiates a new gapping ad.
     *
     * @param currentContext  the current context
     * @param id the id
     * @param layout the layout
     */
    public AdlibGappingAd(Context currentContext, String id, FrameLayout layout) {
        super(currentContext, layout);
        this.id = id;
    }

    /**
     * Subscribe listener.
     *
     * @param listener the listener
     */
    @Override
    public void setAdListener(AdListener listener) {
        // May stay null; every callback checks for null before forwarding.
        this.listener = listener;
    }

    /**
     * Registers this ad as the overlay's listener and sets the back policy.
     */
    public void loadAd() {
        // Routes the overlay's callbacks through this object so each can be forwarded to the
        // listener given to setAdListener.
        super.adListener = this;
        // CLOSE_EXCEPT is the back-button policy applied to the gapping menu.
        super.setGappingMenuState(AdConstants.BackPolicy.CLOSE_EXCEPT);
        String adId = id;
        AdConstants.AdType adType = AdConstants.AdType.INTERSTITIAL_OLD;
    }

    /**
     * Resume ad.
     */
    public void resumeAd(){
        super.onResume();
    }

    /**
     * Pause ad.
     */
    public void pauseAd(){
        super.onPause();
    }

    /**
     * Destroy ad.
     */
    public void destroyAd(){
        super.release();
    }


    @Override
    public void onReceiveAd() {
        if (listener != null) {
            listener.onReceiveAd();
        }
    }

    @Override
    public void onFailedToReceiveAd(AdError error) {
        if (listener != null) {
            listener.onFailedToReceiveAd(error);
        }
        // The overlay is closed after every failed load, even with no listener, and only after the
        // listener has seen the error.
        super.closeAd();
    }

    @Override
    public void onReceivedInteraction(String description) {
        if (listener != null) {
            listener.onReceivedInteraction(description);
        }
    }

    @Override
    public void onChangeStatus(AdConstants.PlaybackState playerState) {
        if (listener != null) {
            listener.onChangeStatus(playerState);
        }
    }

    @Override
    public void onReceiveEvent(AdConstants.ViewEvent viewEvent) {
        if (listener != null) {
            listener.onReceiveEvent(viewEvent);
        }
    }

}
