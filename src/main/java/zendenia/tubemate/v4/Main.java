/*
 * Launch screen that runs startup in stages. These are an optional logo fade, terms consent,
 * release notes with preference migration on a version change, an optional old-version check, and
 * runtime permission checks. At the end its own intent is handed to TubeMate. Each stage moves to
 * the next through a callback: animation end, a dialog button, the notes close button or back
 * press, an activity result, or PermissionCallback. An intent with the boolean extra "TubeMate"
 * skips straight to permissions. Preferences hold the logo count and consent, and supply the last
 * version code compared against the current one.
 */
package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.LanguageWrapper;
import zendenia.tubemate.helpers.PermissionManager;

public class Main extends Activity implements PermissionManager.PermissionCallback {
    private boolean destroyed;
    private PermissionManager permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked by the delayed runnable so no dialog or next stage starts after the activity is
        // destroyed.
        destroyed = false;

        permissionHelper = new PermissionManager(this);
        setContentView(R.layout.welcome_01);

        try {
            // Fills the version title and build labels; any lookup failure just leaves them as
            // laid out.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.title)).setText(String.format("TubeMate %s", pinfo.versionName));
            ((TextView) findViewById(R.id.build)).setText(String.format("build_%d", pinfo.versionCode));
        } catch (Exception ignored) {
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                if (intent.getBooleanExtra("TubeMate", false)) {
                    // Posted rather than called so the permission check runs after onCreate
                    // returns. The early return also skips the logo, terms and background load.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            checkPermissions();
                        }
                    });
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        // animate logo
        int logo = 0;
        PrefsHelper prefs = PrefsHelper.currentInstance();
        logo = prefs.getInt("l.logo", 0);

        // The counter is bumped each time the logo plays, so launches with a count of 0, 1 and 2
        // animate and later ones go straight on.
        if (prefs != null && logo < 3) {
            showLogoAnimation();
            logo++;
            prefs.putInt("l.logo", logo).commit();
        } else {
            checkTermsThenContinue();
        }

        // Starts background loading alongside the logo or terms step.
        AppConfig.startBackgroundLoad(this);
    }

    private void showLogoAnimation() {
        // The new logo and background fade in over 3 s while the old logo fades out; the fade-in's
        // end continues the flow.
        Animation logoAnim = new AlphaAnimation(0, 1.0f);
        Animation logoAnimOld = new AlphaAnimation(1.0f, 0);
        logoAnimOld.setDuration(3000);
        logoAnim.setDuration(3000);
        logoAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        logoAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                checkTermsThenContinue();
            }
        });
        findViewById(R.id.logo).startAnimation(logoAnim);
        findViewById(R.id.bg).startAnimation(logoAnim);
        findViewById(R.id.log_old).startAnimation(logoAnimOld);
    }

    private void checkTermsThenContinue() {
        findViewById(R.id.log_old).setVisibility(View.GONE);
        // Waits 1 s, then shows the terms until "l.tos" is true, otherwise moves on to the version
        // check.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!destroyed) {
                    PrefsHelper prefs = PrefsHelper.currentInstance();
                    if (prefs != null && !prefs.getBoolean("l.tos", false)) {
                        showTermsDialog();
                    } else {
                        checkVersionChange();
                    }
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    protected void showTermsDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.terms_of_service)
                .setMessage(R.string.tubemate_must_be_used_for_private_purpose)
                .setCancelable(true)
                .setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Consent is stored so the dialog is not shown again.
                        PrefsHelper.currentInstance()
                                .putBoolean("l.tos", true)
                                .commit();
                        checkVersionChange();
                    }
                })
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Disagreeing closes the launch screen and nothing further starts.
                        finish();
                    }
                });

        alert.show();
    }

    protected void checkVersionChange() {
        // check version change
        try {
            PrefsHelper prefs = PrefsHelper.currentInstance();
            int oldCode = prefs.getInt("l.last_ver_code", 0);
            // On a version mismatch it drops "l.cfx", shows release notes and migrates
            // preferences, and the flow resumes from the notes close button. An exception here
            // falls through to maybeCheckOldVersion.
            if (oldCode != AppConfig.versionCode) {
                Editor ed = prefs.getEditor();
                ed.remove("l.cfx").commit();
                showReleaseNotes();
                migratePreferences(oldCode);
                return;
            }
        } catch (Exception ignored) {
        }

        maybeCheckOldVersion();
    }

    private void maybeCheckOldVersion() {
        // "l.check_old" defaults to true. VersionChecker's result comes back through
        // onActivityResult with request code 0, which leads to checkPermissions.
        if (PrefsHelper.currentInstance().getBoolean("l.check_old", true)) {
            startActivityForResult(new Intent(this, VersionChecker.class), 0);
        } else {
            checkPermissions();
        }
    }

    /**
     * Steps are chosen by the old version code. E.g. 0 (no stored version) runs the <598, <614 and
     * <650 steps; 600 runs only the <614 and <650 steps; 700 runs none.
     */
    private void migratePreferences(int oldCode) {
        PrefsHelper prefs = PrefsHelper.currentInstance();
        if (oldCode < 598) {
            prefs.getEditor().remove("l.dxju").commit();
        } else if (oldCode >= 602 && oldCode < 605) {
            String folder = prefs.getString("pref_folder", AppConfig.storageRoot + "/Video");
            if (folder == null) {
                Editor editor = prefs.getEditor();
                editor.remove("pref_folder").remove("pref_folder_audio").commit();
            }
        }
        if (oldCode < 614) {
            // remove unused prefs,
            // store the ACRA version number as an int
            prefs.getEditor()
                    .remove("acra")
                    .remove("l_acra_bug_fix")
                    .remove("mn")
                    .commit();
            try {
                String key = "acra.lastVersionNr";
                // A version stored as a string, e.g. "42", is rewritten as the int 42; a parse
                // failure is swallowed.
                Object lastVersion = prefs.getAll().get(key);
                if (lastVersion != null) {
                    if (lastVersion instanceof String) {
                        int intVersion = Integer.valueOf((String) lastVersion);
                        prefs.getEditor().remove(key).putInt(key, intVersion).commit();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (oldCode < 650) {
            // turn on the HTTPS option
            prefs.getEditor()
                    .putBoolean("pref_https", true)
                    .commit();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showReleaseNotes() {
        final WebView webView = (WebView) findViewById(R.id.welcome_wv);
        final View closeButton = findViewById(R.id.welcome_btn_close);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The notes, close button and hidden warning switch visibility only once the page finishes
        // loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                closeButton.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.welcome_warning).setVisibility(View.INVISIBLE);
                super.onPageFinished(v, url);
            }
        });

        // The request carries the locale's language and the current version code.
        webView.loadUrl(String.format("https://m.releasenotes.example/rel_note.jsp?lang=%s&to=%d&footer=no", AppConfig.locale.getLanguage(), AppConfig.versionCode));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                // Closing the notes continues to the old-version check.
                maybeCheckOldVersion();
            }
        });
    }

    public void checkPermissions() {
        permissionHelper.checkPermissions(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On Android O and later, returning from overlay settings restarts Main fresh. Every other
        // result, including VersionChecker's, goes on to the permission check.
        if (requestCode == PermissionManager.OVERLAY_REQUEST_CODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent restart = new Intent(getApplicationContext(), Main.class);
            startActivity(restart);
            finish();
        } else {
            checkPermissions();
        }
    }

    @Override
    public void onBackPressed() {
        // back pressed while the release notes are shown
        if (findViewById(R.id.welcome_wv).getVisibility() == View.VISIBLE) {
            maybeCheckOldVersion();
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager turns the result into onComplete or onGiveUp.
        permissionHelper.onPermissionResult(this, requestCode);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Applies AppConfig.locale to every resource this activity loads.
        base = LanguageWrapper.wrap(base, AppConfig.locale);
        super.attachBaseContext(base);
    }

    @Override
    public void onGiveUp() {
        finish();
    }

    @Override
    public void onComplete(boolean skipped) {
        // Clipboard watching is enabled according to "l.clipboard" before TubeMate starts.
        AppConfig.setClipboardEnabled(this, PrefsHelper.currentInstance().getBoolean("l.clipboard", true));
        Intent i = getIntent();
        // The launch intent is reused, so its action, data and extras reach TubeMate unchanged.
        i.setClass(this, TubeMate.class);
        startActivity(i);
        finish();
    }
}
