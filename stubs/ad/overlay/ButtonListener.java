package ad.overlay;

/**
 * Stand-in for the overlay ad SDK's button callback, which is not rebuilt here: which overlay
 * button (0 close, 1 replay, 2 sound) was touched.
 */
public interface ButtonListener {
    void onButtonTouched(int button);
}
