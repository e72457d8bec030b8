package ad.overlay;

/**
 * Stand-in for the overlay ad SDK's button callback, which cannot be had here: which overlay
 * button (0 close, 1 replay, 2 sound) was touched.
 */
public interface ButtonListener {
    void onButtonTouched(int button);
}
