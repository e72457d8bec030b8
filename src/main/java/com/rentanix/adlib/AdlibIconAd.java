package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

import ad.overlay.AdConstants;
import ad.overlay.AdListener;
import ad.overlay.core.OverlayAd;

/**
 * A class for creating Icon Ads.
 *
 */
public class AdlibIconAd extends OverlayAd implements AdListener
{

    private String id;
    private AdListener listener;
    /**
     * LEFT until setAlign is called; it is only read in loadAd.
     */
    private AdConstants.Side side = AdConstants.Side.LEFT;
    private boolean paused = false;

    /**
     * Instantiates a new icon ad.
     *
     * @param currentContext  the current context
     * @param id the id
     */
    public AdlibIconAd( Context currentContext, String id ) {
        super(currentContext);
        this.id = id;
    }

    /**
     * Instantiates a new icon ad.
     *
     * @param currentContext  the current context
     * @param id the id
     * @param layout the layout
     */
    public AdlibIconAd( Context currentContext, String id, FrameLayout layout ){
        super(currentContext, layout);
        this.id = id;
    }

    /**
     * Sets the position of the icon.
     *
     * @param side the side
     */
    public void setAlign(AdConstants.Side side)
    {
        // Takes effect on the next loadAd, which copies the side into align.
        this.side = side;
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
     * Registers this ad as the overlay's listener and applies the alignment.
     */
    public void loadAd()
    {
        super.adListener = this;
        // align holds the constant's name, e.g. Side.LEFT becomes "LEFT".
        super.align = side.name();
        String adId = id;
        AdConstants.AdType adType = AdConstants.AdType.ICON;
    }

    /**
     * Resume ad.
     */
    public void resumeAd(){
        super.onResume();

        if (paused) {
            if (currentKey != null) {
                if (!currentKey.equals("")) {
                    if (currentAd != null) {
                    }
                }
            }
            paused = false;
        }
    }

    /**
     * Pause ad.
     */
    public void pauseAd(){
        super.onPause();
        // Records the pause so the next resumeAd can tell it follows one; resumeAd clears it.
        paused = true;

        // destroyOnPause chooses between releasing the overlay outright and only closing the
        // current ad.
        if (destroyOnPause) {
            destroyAd();
        } else {
            closeAd();
        }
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
