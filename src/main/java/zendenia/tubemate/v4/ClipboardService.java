/*
 * Watches the clipboard and, when copied text holds a matching video-page link, shows a floating,
 * draggable shortcut icon over other apps; tapping it opens the link in TubeMate. The clipboard
 * listener is set up in onCreate only when the "l.clipboard" preference is on. Matches are acted
 * on only while AppConfig.clipboardEnabled is set. The overlay windows are a container holding the
 * icon and a bottom-centered remove target. They are added lazily by addOverlayViews, which must
 * run before showShortcut or onTouch use them. A HideTask on the main handler closes the icon
 * after 10 seconds unless a drag or new match cancels or restarts it, and the close animation's
 * end removes the icon.
 */
package zendenia.tubemate.v4;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.helpers.PermissionManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClipboardService extends Service implements OnTouchListener {

    /**
     * Created in addOverlayViews; HideTask posts to it, so auto-hide works only after the overlay
     * views exist.
     */
    private Handler handler;
    private ClipboardManager clipboardManager;
    private OnPrimaryClipChangedListener clipListener;
    private ImageView shortcutIcon;
    private Animation openAnimation, closeAnimation;
    private ViewGroup overlayLayout;
    private ImageView removeIcon;
    private WindowManager windowManager;
    /**
     * Icon size in pixels from the fab_size dimension; both overlay windows are 1.25 times this.
     */
    private int fabSize;
    /**
     * Overlay offsets captured at ACTION_DOWN; each move is applied relative to these.
     */
    private int dragStartX, dragStartY;
    private int dragDeltaX, dragDeltaY;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, used to measure how far it has moved.
     */
    private float touchStartRawX, touchStartRawY;
    /**
     * Stays true until the finger moves more than 8 px on either axis; on ACTION_UP it decides
     * between opening the link and treating the gesture as a drag.
     */
    private boolean tapCandidate = true;
    /**
     * Rest offset from the bottom-right corner; the close animation puts the icon back here.
     */
    private int defaultX, defaultY;
    private LayoutParams overlayParams;
    /**
     * The pending auto-hide, or null when none is queued.
     */
    private HideTask hideTask;

    public ClipboardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Publishes the running instance through AppConfig; cleared again in onDestroy.
        AppConfig.clipboardService = this;
        // With the preference off, neither the listener nor the overlays are created, so onDestroy
        // finds clipboardManager and windowManager both null.
        final boolean useClip = PrefsHelper.currentInstance().getBoolean("l.clipboard", true);
        if (useClip) {
            clipListener = new OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // Checked on every change, so matching can be switched off without
                    // unregistering the listener.
                    if (AppConfig.clipboardEnabled) {
                        ClipData clip = clipboardManager.getPrimaryClip();
                        if (clip != null) {
                            // Accepts http or https links to the listed hosts and takes everything
                            // up to a space or closing brace; the pattern is compiled on each
                            // clipboard change.
                            Pattern urlPattern = Pattern.compile("http[s]*:\\/\\/(\\p{Alnum}*.(instagram.com/p/|youtube.com|facebook.com/story)|youtu.be/|vimeo.com/|openload.co/)[^} ]*");

                            int itemCount = clip.getItemCount();
                            // Each matching item calls showShortcut, so with several matches the
                            // last URL ends up as the icon's tag.
                            for (int i = 0; i < itemCount; i++) {
                                Item item = clip.getItemAt(i);
                                // coerceToText turns non-text items such as URIs or intents into
                                // text before matching.
                                String text = item.coerceToText(ClipboardService.this).toString();
                                Matcher matcher = urlPattern.matcher(text);
                                if (matcher.find()) {
                                    showShortcut(matcher.group(0));
                                }
                            }
                        }
                    }
                }
            };

            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.addPrimaryClipChangedListener(clipListener);

            // Overlays are added up front only when permission is already held; otherwise
            // showShortcut adds them later or asks for permission.
            if (PermissionManager.canDrawOverlays(this)) {
                addOverlayViews();
            }
        }
    }

    @Override
    public void onDestroy() {
        AppConfig.clipboardService = null;
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }

        // windowManager is non-null only after addOverlayViews, so both views exist here. The
        // listener is cleared so a close animation ending later does not touch removed views.
        if (windowManager != null) {
            windowManager.removeView(overlayLayout);
            windowManager.removeView(removeIcon);
            closeAnimation.setAnimationListener(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it is killed, without promising another
        // onStartCommand call.
        return START_STICKY_COMPATIBILITY;
    }
    
    public void addOverlayViews() {
        // TYPE_TOAST on API 19–24, TYPE_SYSTEM_ALERT on other levels.
        int type = ((Build.VERSION.SDK_INT >= 19) && (Build.VERSION.SDK_INT < 25))
                ? LayoutParams.TYPE_TOAST
                : LayoutParams.TYPE_SYSTEM_ALERT;
        // Other methods treat a non-null windowManager as the sign that this setup has already
        // run.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        handler = new Handler();

        Resources r = getResources();
        fabSize = (int) r.getDimension(R.dimen.fab_size);
        openAnimation = AnimationUtils.loadAnimation(this, R.anim.clip_open);
        closeAnimation = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Guarded on shortcutIcon so an end callback after the icon is gone does nothing;
                // it then hides the container, stops touch handling and resets both offsets to the
                // rest margin.
                if (shortcutIcon != null) {
                    overlayLayout.removeView(shortcutIcon);
                    overlayLayout.setVisibility(View.GONE);
                    overlayLayout.setOnTouchListener(null);
                    shortcutIcon = null;

                    overlayParams.x = defaultX;
                    overlayParams.y = defaultX;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The -1/-2 size is replaced just below by a square of 1.25 × fabSize. FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath.
        LayoutParams params = new LayoutParams(-1, -2, type, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = params.height = (int) (fabSize * 1.25);
        removeIcon = new ImageView(this);
        removeIcon.setImageResource(R.drawable.ic_fab_remove);
        windowManager.addView(removeIcon, params);
        // Added hidden; it becomes visible only while the icon is dragged.
        removeIcon.setVisibility(View.GONE);

        overlayParams = new LayoutParams(-2, -2, type, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With right|bottom gravity, x and y are distances from the right and bottom edges, which
        // is why onTouch subtracts the finger's movement.
        overlayParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        overlayParams.height = overlayParams.width = (int) (fabSize * 1.25);
        defaultX = (int) r.getDimension(R.dimen.margin_xxlarge);
        defaultY = (int) r.getDimension(R.dimen.margin_xxlarge);
        overlayParams.x = defaultX;
        overlayParams.y = defaultY;

        overlayLayout = new FrameLayout(this);
        // Added once and afterwards only shown or hidden by visibility.
        windowManager.addView(overlayLayout, overlayParams);
        overlayLayout.setVisibility(View.GONE);
    }

    public void showShortcut(final String url) {
        if (!PermissionManager.canDrawOverlays(this)) {
            // Without overlay permission, DialogActivity gets the message as "m" and the URL as
            // "u"; it requests permission and opens the URL afterward.
            startActivity(new Intent(this, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("m", getString(R.string.for_clipboard_shortcut))
                    .putExtra("u", url));
            return;
        }

        // Covers permission granted after onCreate ran.
        if (windowManager == null) {
            addOverlayViews();
        }

        // An icon already on screen is reused and only its URL tag changes.
        if (shortcutIcon == null) {
            shortcutIcon = new ImageView(this);
            shortcutIcon.setImageResource(R.mipmap.tubemate3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fabSize, fabSize);
            params.gravity = Gravity.CENTER;
            params.height = params.width = fabSize;
            overlayLayout.addView(shortcutIcon, params);
        }

        shortcutIcon.setTag(url);

        overlayLayout.setVisibility(View.VISIBLE);
        overlayLayout.setOnTouchListener(this);
        // Pushes the current params, since the close animation may have moved the icon back to the
        // rest offsets.
        windowManager.updateViewLayout(overlayLayout, overlayParams);

        shortcutIcon.startAnimation(openAnimation);
        rescheduleHide();
    }

    private void rescheduleHide() {
        // Only one auto-hide is ever queued; a new match restarts the 10 second countdown.
        if (hideTask != null) {
            hideTask.cancel();
        }
        hideTask = new HideTask();
        hideTask.schedule();
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        // Worked drag: the finger moves right 20 px and up 30 px, so the deltas are (20, −30).
        // Then x = start − 20, moving the icon toward the right edge, and y = start + 30, moving
        // it up from the bottom.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStartX = overlayParams.x;
                dragStartY = overlayParams.y;
                dragDeltaX = dragDeltaY = 0;
                tapCandidate = true;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                dragDeltaX = (int) (event.getRawX() - touchStartRawX);
                dragDeltaY = (int) (event.getRawY() - touchStartRawY);
                if (tapCandidate && (Math.abs(dragDeltaX) > 8 || Math.abs(dragDeltaY) > 8)) {
                    tapCandidate = false;
                }

                overlayParams.x = dragStartX - dragDeltaX;
                overlayParams.y = dragStartY - dragDeltaY;
                // The first move shows the remove target disabled; later moves enable it only
                // while the icon is over it.
                if (removeIcon.getVisibility() == View.GONE) {
                    removeIcon.setVisibility(View.VISIBLE);
                    removeIcon.setEnabled(false);
                } else {
                    removeIcon.setEnabled(isOverRemoveZone());
                }

                // v is the overlay container, the only view given this listener.
                windowManager.updateViewLayout(v, overlayParams);
                // Dragging cancels the auto-hide; release restarts it unless the icon was tapped
                // or dropped on the remove target.
                if (hideTask != null) {
                    hideTask.cancel();
                    hideTask = null;
                }
                break;

            case MotionEvent.ACTION_UP:
                // A tap closes the icon and opens the tagged URL as ACTION_VIEW in TubeMate, then
                // logs the URL's host to analytics.
                if (shortcutIcon != null && tapCandidate) {
                    String tag = (String) shortcutIcon.getTag();
                    shortcutIcon.startAnimation(closeAnimation);
                    Uri uri = Uri.parse(tag);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setClass(this, TubeMate.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    if (tracker != null) {
                        tracker.logAddToCart(8, uri.getHost());
                    }
                } else if (isOverRemoveZone()) {
                    if (hideTask != null) {
                        hideTask.cancel();
                        hideTask = null;
                    }
                    shortcutIcon.startAnimation(closeAnimation);
                } else {
                    rescheduleHide();
                }
                removeIcon.setVisibility(View.GONE);
                break;
        }

        // Returning false does not consume the event.
        return false;
    }

    /**
     * True when the icon's bottom offset is under the remove icon's width w, and its x offset is
     * within w of the remove icon's left screen coordinate. E.g. w = 70 and left = 500: y = 40
     * with x = 520 gives true, while y = 80 gives false.
     */
    public boolean isOverRemoveZone() {
        int[] loc = new int[2];
        removeIcon.getLocationOnScreen(loc);
        int w = removeIcon.getWidth();
        return overlayParams.y < w && overlayParams.x > loc[0] - w && overlayParams.x < loc[0] + w;
    }

    /**
     * Runs on the handler created in addOverlayViews; schedule and cancel add or remove this same
     * instance.
     */
    public class HideTask implements Runnable {
        public void schedule() {
            handler.postDelayed(this, 10000);
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // The identity check skips a task that has already been replaced; either way the field
            // is cleared afterward.
            if (hideTask == this && shortcutIcon != null) {
                shortcutIcon.startAnimation(closeAnimation);
            }
            hideTask = null;
        }
    }
}
