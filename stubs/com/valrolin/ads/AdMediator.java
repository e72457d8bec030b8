package com.valrolin.ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad mediation (banner, interstitial and video ad networks), which cannot
 * be had here. It shows no ad: the banner layout stays hidden and the listener is told the
 * banner is hidden, and a video interstitial runs its follow-up at once.
 */
public class AdMediator {
    public enum AdNetwork {
    }

    public interface MediatorListener {
        void onBannerShown(int height);

        void onBannerHidden();
    }

    public interface DisplayCallback {
        void onAdClicked();

        void onAdClosed2();

        void onAdShown();
    }

    private LinearLayout layout;
    private AdTracker tracker;
    private MediatorListener eventListener;
    private DisplayCallback displayCallback;

    public AdMediator(Activity activity, LinearLayout layout, boolean banner) {
        this.layout = layout;
    }

    public void setTracker(AdTracker tracker) {
        this.tracker = tracker;
    }

    public void setEventListener(MediatorListener listener) {
        this.eventListener = listener;
    }

    public void setDisplayCallback(DisplayCallback callback) {
        this.displayCallback = callback;
    }

    /** No video ad: the playback that waits for it goes on at once. */
    public void showVideoInterstitial(Runnable then) {
        if (then != null) {
            then.run();
        }
    }

    public void showFallback() {
    }

    public void applyConfig(int placement) {
        noBanner();
    }

    public void startRotation() {
        noBanner();
    }

    private void noBanner() {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
        if (eventListener != null) {
            eventListener.onBannerHidden();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        layout = null;
        tracker = null;
        eventListener = null;
        displayCallback = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
