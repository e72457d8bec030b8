package com.valrolin.ui.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valrolin.ui.ProgressListener;

/**
 * Routes WebView progress and JavaScript dialogs through optional hooks. With no DialogConfig set,
 * every dialog callback returns false and WebView keeps its default behaviour.
 */
public class DialogChromeClient extends WebChromeClient {
    protected ProgressListener progressListener;
    private DialogConfig dialogConfig;
    protected Activity activity;

    /**
     * Drops the references to the activity and hooks. After this, the dialog callbacks return
     * false and progress goes to the default handler.
     */
    public void clear() {
        progressListener = null;
        dialogConfig = null;
        activity = null;
    }

    public DialogChromeClient(Activity activity) {
        this.activity = activity;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setDialogConfig(DialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // A listener replaces the superclass call rather than adding to it.
        if (progressListener != null) {
            progressListener.onProgress(view, progress);
        } else {
            super.onProgressChanged(view, progress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true tells WebView the app handles the dialog. With a config present but
        // dialogs disabled, true is still returned, no dialog is shown and the alert is settled
        // at once.
        if (dialogConfig != null) {
            if (dialogConfig.isDialogEnabled()) {
                new AlertDialog.Builder(activity).setTitle(dialogConfig.getTitle()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).setCancelable(true).show();
            } else {
                result.confirm();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Cancel, back and tapping outside all reach result.cancel(), so the page sees false for
        // every way out except OK. With dialogs disabled it sees false at once.
        if (dialogConfig != null) {
            if (dialogConfig.isDialogEnabled()) {
                new AlertDialog.Builder(activity).setTitle(dialogConfig.getTitle()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).setCancelable(true).show();
            } else {
                result.cancel();
            }
            return true;
        }
        return false;
    }

    /**
     * Prompts get no custom dialog. When enabled, the superclass decides, and its return value is
     * passed on unchanged. When disabled, the prompt is cancelled, so the page gets null.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (dialogConfig != null) {
            if (dialogConfig.isDialogEnabled()) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            result.cancel();
            return true;
        }
        return false;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
        // Only OK allows the page to unload. Cancel, back and tapping outside keep it. With dialogs
        // disabled it unloads at once.
        if (dialogConfig != null) {
            if (dialogConfig.isDialogEnabled()) {
                new AlertDialog.Builder(activity).setTitle(dialogConfig.getTitle()).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                }).show();
            } else {
                result.confirm();
            }
            return true;
        }
        return false;
    }
}
