/*
 * Connects the overlay-permission steps. onCreate either forwards at once or shows the message.
 * The button sends the user to this app's overlay settings page. onActivityResult either forwards
 * the URL or, on Android O and later, relaunches the dialog with its intent.
 */
package zendenia.tubemate.v4;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import zendenia.tubemate.helpers.PermissionManager;

/**
 * Asks for overlay permission, shows extra "m", and once permission is granted opens extra "u" in
 * the main activity. If the permission is already held, as when it is relaunched after the grant,
 * it opens "u" at once; it finishes immediately if no message is given.
 */
public class DialogActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_actiity);
        // Full width, height wrapping the content.
        getWindow().setLayout(-1, -2);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.tubemate3);
        messageView = (TextView) findViewById(R.id.text);
        findViewById(R.id.button).setOnClickListener(this);

        if (PermissionManager.canDrawOverlays(this)) {
            openTarget();
        } else {
            showMessageFrom(getIntent());
        }
    }

    @Override
    public void onBackPressed() {
        // not allow to quit this dialog
    }

    @Override
    protected void onNewIntent(Intent intent) {
        showMessageFrom(intent);
        super.onNewIntent(intent);
    }

    private void showMessageFrom(Intent intent) {
        String msg = intent.getStringExtra("m");
        if (msg == null) {
            finish();
        } else {
            messageView.setText(msg);
        }
    }

    @Override
    public void onClick(View v) {
        if (PermissionManager.canDrawOverlays(this)) {
            openTarget();
        } else {
            // The "package:" URI opens the overlay setting for this app specifically.
            Uri uri = Uri.parse("package:" + getPackageName());
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri),
                    PermissionManager.OVERLAY_REQUEST_CODE);
        }
    }

    /**
     * Builds a fresh ACTION_VIEW intent for TubeMate from "u". Without a URL the activity simply
     * finishes.
     */
    private void openTarget() {
        Intent targetIntent = getIntent();
        if (targetIntent != null) {
            String url = targetIntent.getStringExtra("u");
            if (url != null) {
                targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                targetIntent.setClass(this, TubeMate.class);
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(targetIntent);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionManager.OVERLAY_REQUEST_CODE &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // reopen this dialog with the same intent
            Intent targetIntent = getIntent();
            // A relaunch with no original intent carries only the shown message and no "u", so the
            // later forward just finishes.
            if (targetIntent == null) {
                targetIntent = new Intent(this, DialogActivity.class)
                        .putExtra("m", messageView.getText().toString());
            }
            startActivity(targetIntent);
            finish();
        } else if (PermissionManager.canDrawOverlays(this)) {
            openTarget();
        }
    }
}
