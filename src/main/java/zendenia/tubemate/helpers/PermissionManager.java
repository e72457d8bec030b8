/*
 * Runs the startup permission prompts and reports through one PermissionCallback. checkPermissions
 * enters checkAndRequest: on API 23 and above with a required permission missing it explains why
 * and requests them by reflection, using the attempt count as request code, and onPermissionResult
 * re-enters when that code comes back. Once permissions are held, an overlay prompt follows if
 * clipboard detection is enabled, and otherwise onComplete is called. onGiveUp and the onComplete
 * of the last branch clear the callback, after which checkAndRequest returns false.
 */
package zendenia.tubemate.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.Reflect;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v4.R;

public class PermissionManager {
    private PermissionCallback callback;
    /**
     * Checked as a set: one missing entry prompts for all of them.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };
    /**
     * Request code for the overlay settings screen.
     */
    public static int OVERLAY_REQUEST_CODE = 1;
    /**
     * Incremented by each permission prompt; its current value is also the request code, so only
     * the latest request's result is acted on.
     */
    public int permissionAttempts = 0;
    public int overlayAttempts = 0;

    public interface PermissionCallback{
        void onComplete(boolean skipped);
        void onGiveUp();
    }

    public PermissionManager(PermissionCallback callback){
        this.callback = callback;
    }

    @SuppressLint("NewApi")
    public static boolean canDrawOverlays(Context context){
        // Below API level 25 overlays are reported as allowed without asking Settings.
        if (Build.VERSION.SDK_INT < 25) return true;
        return Settings.canDrawOverlays(context);
    }

    public boolean checkPermissions(final Activity activity){
        return checkAndRequest(activity, false);
    }

    private boolean checkAndRequest(final Activity activity, final boolean skipped) {
        if(callback == null) return false;

        if (Build.VERSION.SDK_INT >= 23 && !AppConfig.hasPermissions(activity, REQUIRED_PERMISSIONS)) {
            // request : (REQUIRES_DANGEROUS_PERMISSION) WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION
            if(permissionAttempts++ > 2){
                callback.onGiveUp();
                callback = null;
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String message = String.format("%s\n\n- WRITE_STORAGE : %s\n- READ_PHONE_STATE : %s\n- LOCATION : %s",
                        activity.getString(R.string.permissions_are_required),
                        activity.getString(R.string.to_save_files),
                        activity.getString(R.string.to_stop_music_at_phone_call),
                        activity.getString(R.string.for_advertisement_only)
                );
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The code is the already incremented count, e.g. 1 after the
                                // first prompt, matching the test in onPermissionResult.
                                requestPermissionsSafely(activity, REQUIRED_PERMISSIONS, permissionAttempts);
                            }
                        });
                builder.show();
            }
        } else if(AppConfig.clipboardEnabled && !canDrawOverlays(activity)){
            // request : SYSTEM_ALERT_WINDOW
            final boolean force = overlayAttempts++ > 1;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(force ? R.string.clipboard_detection_is_disabled : R.string.for_clipboard_shortcut))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(force){
                                PrefsHelper.currentInstance().putBoolean("l.clipboard", false).commit();
                                callback.onComplete(skipped);
                            }else {
                                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE);

                            }
                        }
                    });
            if(force){
                builder.setNegativeButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, OVERLAY_REQUEST_CODE);
                        }
                    });
            }
            builder.show();
        }else{
            // Reached when permissions are held and no overlay prompt is due; skipped tells
            // whether this followed a permission result.
            callback.onComplete(skipped);
            callback = null;
        }

        // true only means the flow was still active, not that everything is granted.
        return true;
    }

    public boolean requestPermissionsSafely(Activity activity, String[] permissions, int code) {
        try{
            // Calls Activity.requestPermissions(String[], int) by reflection; any failure is
            // logged and false returned.
            Reflect.invokeMethodWithArgs(activity, "requestPermissions", new Class[]{String[].class, int.class},
                    new Object[]{permissions, Integer.valueOf(code)});
            return true;
        }catch (Exception e){
            Logger.logError(e);
        }
        return false;
    }

    public void onPermissionResult(Activity activity, int requestCode){
        // Results carrying an older code are ignored.
        if (requestCode == permissionAttempts) checkAndRequest(activity, true);
    }
}
