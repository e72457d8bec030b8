package ad.overlay.core;

import android.content.Context;
import android.widget.FrameLayout;

import ad.overlay.AdConstants;
import ad.overlay.AdListener;

/**
 * Stand-in for the overlay ad SDK's base ad, which cannot be had here. It loads and shows no ad;
 * it holds the state its subclasses set.
 */
public class OverlayAd {
    protected AdListener adListener;
    protected String align;
    protected String currentKey;
    protected Object currentAd;
    protected boolean destroyOnPause;
    protected AdConstants.BackPolicy gappingMenuState;
    protected FrameLayout layout;

    public OverlayAd(Context context) {
    }

    public OverlayAd(Context context, FrameLayout layout) {
        this.layout = layout;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setGappingMenuState(AdConstants.BackPolicy policy) {
        this.gappingMenuState = policy;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void closeAd() {
    }

    public void release() {
        adListener = null;
        layout = null;
    }
}
