/*
 * Shows a WebView's full-screen content, such as HTML5 video. It moves the page's custom view into
 * a reusable container on the activity's decor view and sets the window's full-screen flag.
 * onShowCustomView and onHideCustomView pair up around the customView field, which is non-null
 * while full screen is up. It also caches the video poster and the loading view, and asks the user
 * before granting a site location access.
 */
package com.valrolin.ui.e;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.valrolin.ui.R;

@TargetApi(7)
public class FullScreenChromeClient extends DialogChromeClient {
    private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Inflated once in the constructor and reused for every show; it is attached to the decor view
     * only while a custom view is shown.
     */
    private final FrameLayout fullScreenContainer;
    /**
     * Non-null exactly between a successful show and the matching hide; isCustomViewShowing reads
     * it.
     */
    private View customView;
    /**
     * Optional overlay placed inside the custom view when that view is a FrameLayout, and taken
     * out again on hide.
     */
    private View customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    protected Bitmap defaultVideoPoster;
    protected View videoLoadingView;
    protected BaseWebView webView;
    public FullScreenListener fullScreenListener;

    public FullScreenChromeClient(Activity activity, BaseWebView webView) {
        super(activity);
        this.webView = webView;
        fullScreenContainer = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.custom_full_screen, null);
    }

    public void setVideoLoadingView(View videoLoadingView) {
        this.videoLoadingView = videoLoadingView;
    }

    @Override
    public void clear() {
        super.clear();
        webView = null;
        defaultVideoPoster = null;
        videoLoadingView = null;
        customViewCallback = null;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view at a time: the new one is declined by telling WebView it was hidden
        // at once.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        setFullScreen(true);
        if (customViewContainer != null && (view instanceof FrameLayout)) {
            ((FrameLayout) view).addView(customViewContainer);
        }
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        // Detaching first keeps addView from throwing if the container is still attached to the
        // decor view.
        decorView.removeView(fullScreenContainer);
        fullScreenContainer.addView(view, FULL_SCREEN_PARAMS);
        decorView.addView(fullScreenContainer, FULL_SCREEN_PARAMS);
        customView = view;
        customViewCallback = callback;
        fullScreenContainer.setVisibility(View.VISIBLE);
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenShow();
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        // Runs before customView is cleared so setFullScreen can still reset that view's system UI
        // flags.
        setFullScreen(false);
        if (customViewContainer != null && (customView instanceof FrameLayout)) {
            ((FrameLayout) customView).removeView(customViewContainer);
        }
        customView.setVisibility(View.GONE);
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(fullScreenContainer);
        fullScreenContainer.removeView(customView);
        customView = null;
        // Tells WebView the view is gone; the page is then resumed and made visible again.
        customViewCallback.onCustomViewHidden();
        webView.onResume();
        webView.setVisibility(View.VISIBLE);
        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenHide();
        }
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Decoded once from resources and cached until clear() drops it.
        if (defaultVideoPoster == null) {
            defaultVideoPoster = BitmapFactory.decodeResource(webView.getResources(), R.drawable.default_video_poster);
        }
        return defaultVideoPoster;
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (videoLoadingView == null) {
            videoLoadingView = LayoutInflater.from(activity).inflate(R.layout.video_loading_progress, null);
        }
        // The cached view may still sit in an earlier parent; removing it there lets the caller
        // attach the same instance again without an IllegalStateException.
        ViewParent parent = videoLoadingView.getParent();
        if (parent != null && (parent instanceof ViewGroup)) {
            ((ViewGroup) parent).removeView(videoLoadingView);
        }
        return videoLoadingView;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        final String requestOrigin = origin;
        final GeolocationPermissions.Callback permissionCallback = callback;
        // With no live activity to host a dialog, the request is denied without asking.
        if (activity == null || activity.isFinishing()) {
            permissionCallback.invoke(requestOrigin, false, false);
            return;
        }
        // Only OK grants access; Cancel, back and tapping outside deny. The last argument false
        // means the choice is not remembered for later requests.
        new AlertDialog.Builder(activity).setTitle(requestOrigin).setMessage("Allow this site to access your location?").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionCallback.invoke(requestOrigin, true, false);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionCallback.invoke(requestOrigin, false, false);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionCallback.invoke(requestOrigin, false, false);
            }
        }).setCancelable(true).show();
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    public void setCustomViewContainer(ViewGroup customViewContainer) {
        this.customViewContainer = customViewContainer;
    }

    private void setFullScreen(boolean enabled) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Sets or clears only the full-screen bit and keeps the window's other flags;
        // setAttributes then applies the change.
        if (enabled) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (customView != null) {
                // Clears any system UI visibility flags the page set on the custom view while in
                // full screen.
                customView.setSystemUiVisibility(0);
            }
        }
        window.setAttributes(attrs);
    }

    public interface FullScreenListener {
        void onFullScreenShow();
        void onFullScreenHide();
    }
}
