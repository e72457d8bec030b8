package com.valrolin.ads;

/**
 * Base class for custom ad tracking
 */
public abstract class AdTracker {
    static final String[] TYPE_NAMES = new String[] { "banner", "interstitial", "video", "dialog" };

    /**
     * Valid types are 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String typeName(int type) {
        return TYPE_NAMES[type];
    }

    /**
     * Tracks an ad event
     * @param network which the event belongs to
     * @param type ad type, an index into TYPE_NAMES
     * @param event the event name i.e. impression
     * @param bid extra event data, or null
     */
    public abstract void trackEventWithData(AdMediator.AdNetwork network, int type, String event, Object bid);

    /**
     * Tracks an ad event
     * @param network which the event belongs to
     * @param type ad type, an index into TYPE_NAMES
     * @param event the event name i.e. impression
     */
    public void trackEvent(AdMediator.AdNetwork network, int type, String event) {
        // Plain events carry no extra data, so bid is always null here.
        trackEventWithData(network, type, event, null);
    }

    /**
     * Tracks a click
     * @param network which the event belongs to
     * @param type ad type, an index into TYPE_NAMES
     */
    public void trackClick(AdMediator.AdNetwork network, int type) {
        // Clicks go through the same hook under the fixed event name "click".
        trackEventWithData(network, type, "click", null);
    }
}
