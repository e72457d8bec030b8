/*
 * Walks a DownloadRequest through a chain of confirmation dialogs before handing it to a
 * ResultCallback. start accepts a request only while none is pending, turns preference flags into
 * one-shot booleans, and then calls processNext. processNext checks free space and shows the first
 * prompt whose flag is still set, clearing that flag first. Each dialog's continue path calls
 * processNext again, so the chain advances until no prompt is left. A null request means idle: the
 * last step posts the callback through the handler and then clears request, callback and
 * titleEdited, while some dialog choices end the chain by nulling request without any callback.
 */
package zendenia.tubemate.v2.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.ValueCallback;

import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.helpers.DialogHelper;
import zendenia.tubemate.helpers.DialogHelper.CheckBoxDialogListener;
import zendenia.tubemate.v4.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadController {

	/**
	 * Receives the request after every prompt has passed; it is run from a runnable posted to the
	 * handler.
	 */
	public static interface ResultCallback {
		void onResult(DownloadRequest request);
	}

	/**
	 * Re-enters the prompt chain; the l.wnt warning posts it instead of calling processNext inside
	 * the dialog callback.
	 */
	Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			processNext();
		}
	};

	private DialogHelper dialogs;
	private PrefsHelper prefs;
	private Context context;
	public DownloadRequest request;
	private ResultCallback callback;
	/**
	 * Armed by start only when a chosen format's label starts with "* ", and cleared before its
	 * warning is shown.
	 */
	private boolean showWntWarning;
	/**
	 * The title dialog that is open, or null; showTitleDialog will not open a second one while
	 * this is set.
	 */
	public AlertDialog dialog;
	/**
	 * These three flags are set from preferences in start and cleared just before their dialog
	 * opens, so each prompt appears at most once per request.
	 */
	private boolean showMp3Prompt;
	private boolean showAacPrompt;
	private boolean showShinePrompt;
	/**
	 * start never resets this flag, so the metadata question is asked at most once for the life of
	 * this controller.
	 */
	private boolean showEditMetaPrompt = true;
	private Handler handler;
	/**
	 * Set once a title is entered, so the next pass skips the title prompt for type 0 items; it is
	 * reset together with the request when the callback fires.
	 */
	private boolean titleEdited;

	public DownloadController(Context context) {
		this.context = context;
		dialogs = new DialogHelper(context);
		prefs = PrefsHelper.currentInstance();
		// Bound to the looper of the constructing thread; the final callback and some dialogs are
		// posted through it.
		handler = new Handler();
	}

	/**
	 * After this, the title dialog's input handler sees a null context and does nothing.
	 */
	public void release() {
		this.context = null;
		dialogs.release();
		handler = null;
	}

	/**
	 * Returns false and changes nothing while a request is in progress; otherwise it stores the
	 * request and callback and starts the chain.
	 */
	public boolean start(DownloadRequest request, ResultCallback callback) {
		if (this.request == null) {
			this.request = request;
			this.callback = callback;
			for (VideoInfo v : request.items) {
				StreamFormat format = v.getFormat(request.formatCode);
				if (format != null && format.label != null && format.label.startsWith("* ")) {
					showWntWarning = !prefs.getBoolean("l.wnt", false);
					break;
				}
			}
			// Each prompt is armed unless its preference key is true; the same keys are passed to
			// the checkbox dialogs below.
			showMp3Prompt = !prefs.getBoolean("l.as_mp3_checked", false);
			showAacPrompt = !prefs.getBoolean("l.aac_checked", false);
			showShinePrompt = !prefs.getBoolean("l.use_faster_enc", false);

			this.processNext();
			return true;
		}
		return false;
	}

	/**
	 * The else-if chain shows only the first pending prompt on each call, and because every branch
	 * clears its flag first, the next call moves on to the next prompt.
	 */
	private void processNext() {
		ArrayList<VideoInfo> items = request.items;
		int formatCode = request.formatCode;
		boolean isAudio = false;
		long estimateSize = 0, availableSpace = -1;

		{
			int[] format = DownloadManager.findFormatRow(formatCode);
			// format[1] is a string resource id, and its text decides whether the audio or the
			// video folder is used.
			isAudio = DownloadItem.isAudioExtension(context.getString(format[1])); // [1]=extension

			try {
				for (VideoInfo v : items) {
					// The size estimate is the sum of each item's bitrate field for the chosen
					// format; a missing format throws, availableSpace stays -1, and the space
					// check is skipped.
					estimateSize += v.formats.get(formatCode).bitrate;
				}
				// Adds a margin: a sum of 100,000,000 becomes 200,000,000 when format[4] is
				// nonzero and 150,000,000 otherwise.
				if (format[4] != 0)
					estimateSize *= 2;
				else
					estimateSize *= 1.5;

				// check free space in the target folder
				String path = prefs.getString(isAudio ? "pref_folder_audio" : "pref_folder", AppConfig.storageRoot + (isAudio ? "/mp3" : "/Video"));
				// The folder is created if it is absent so that StatFs has a path to query.
				File f = new File(path);
				if (!f.exists())
					f.mkdir();
				StatFs fs = new StatFs(path);
				// getAvailableBytes exists from API 18 on; older systems multiply blocks by block
				// size, casting to long first so the product cannot overflow int.
				if (Build.VERSION.SDK_INT >= 18)
					availableSpace = fs.getAvailableBytes();
				else
					availableSpace = fs.getAvailableBlocks() * (long) fs.getBlockSize();
			} catch (Exception e) {
				Logger.logError(e);
			}
		}

		// A value of -1 means the space could not be measured, and the download is not blocked in
		// that case.
		if (availableSpace >= 0 && availableSpace < estimateSize) {
			showNoSpaceDialog(estimateSize, availableSpace);
		} else if (isAudio && items.size() > 4 && isAudio && showEditMetaPrompt) {
			showEditMetaPrompt = false;
			showEditMetaDialog();
		} else if (showWntWarning) {
			showWntWarning = false;
			dialogs.newBuilder().setTitle(R.string.warning_cap).
			setMessage(R.string.encrypted_might_not_downloadable, "l.wnt", new CheckBoxDialogListener() {
				@Override
				public void onConfirm(int which, boolean isChecked) {
					handler.post(retryRunnable);
				}
			}).setPositiveButton(android.R.string.ok).show();
		} else if (formatCode == 100018 && showMp3Prompt) {
			showMp3Prompt = false;
			showWarningDialog();
		} else if ((formatCode == 100140 || formatCode == 100141) && showAacPrompt) {
			showAacPrompt = false;
			showAacDialog();
		} else if ((formatCode == 100140 || formatCode == 100141) && showShinePrompt) {
			showShinePrompt = false;
			showShineDialog();
		} else {
			// ask title
			if (items.size() == 1 && (items.get(0).channel == null || items.get(0).type == 0 && !titleEdited)) {
				requestTitle(items.get(0).channel);
			} else {
				// The callback null check makes a repeated post a no-op; clearing request lets
				// start accept a new one.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onResult(request);
							request = null;
							callback = null;
							titleEdited = false;
						}
					}
				});
			}
		}
	}

	private void requestTitle(String title) {
		Logger.logCaller();
		showTitleDialog(title);
	}

	/**
	 * An empty entry shows a toast and reopens the dialog. Cancel or back nulls request, which
	 * ends the chain with no callback.
	 */
	public void showTitleDialog(String title) {
		if (dialog == null && request != null)
			dialog = dialogs.newBuilder().setTitle(R.string.enter_title).setInput(title, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String filename) {
					dialog = null;
					if (context != null) {
						try {
							if (filename.length() == 0) {
								dialogs.showToast(R.string.enter_title);
								showTitleDialog(filename);
							} else {
								// The entered title is stored in the first item's channel field,
								// and titleEdited stops a second title prompt.
								request.items.get(0).channel = filename;
								titleEdited = true;
								processNext();
							}
						} catch (Exception e) {
						}
					}
				}
			}).setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs on every close path, so the dialog can be opened again.
					DownloadController.this.dialog = null;
				}
			}).setNegativeButton(android.R.string.cancel, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					request = null;
				}
			}).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					request = null;
				}
			}).show();
	}

	/**
	 * The dialog cannot be cancelled, so the chain always resumes. Batches above 15 items get
	 * editing turned off with only an OK button; otherwise No turns it off and Yes keeps the
	 * default of true.
	 */
	private void showEditMetaDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(false);
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) { // no: false
							request.editMetadata = false;
						}
						processNext();
					}
				};
				if (DownloadController.this.request.items.size() > 15) {
					request.editMetadata = false;
					builder.setMessage(R.string.down_warn_edit_meta).setPositiveButton(android.R.string.ok, listener);
				} else {
					builder.setMessage(R.string.down_ask_edit_meta).
							setPositiveButton(R.string.yes, listener).
							setNegativeButton(R.string.no, listener);
				}
				builder.show();
			}
		});

	}

	/**
	 * The positive AAC button lowers formatCode by 100000. The MP3 button keeps the code, so the
	 * next pass shows the encoder prompt.
	 */
	private void showAacDialog() {
		dialogs.newBuilder().setTitle(R.string.notice).
		setMessage(R.string.please_use_m4a, "l.aac_checked", new CheckBoxDialogListener() {
			@Override
			public void onConfirm(int which, boolean isChecked) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					request.formatCode -= 100000;
				}
				processNext();
			}
		}).
		setPositiveButton(R.string.ext_aac).setNegativeButton(R.string.ext_mp3).show();
	}

	/**
	 * Shown for format 100018, with the message coming from the inflated layout.
	 */
	private void showWarningDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Choosing No drops the request, without calling processNext or the callback.
				if (which != DialogInterface.BUTTON_NEGATIVE)
					processNext();
				else
					request = null;
			}
		};
		View root = View.inflate(context, R.layout.v3_dialog_common, null);

		new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_cap).setView(root).setPositiveButton(R.string.yes, listener).setNegativeButton(R.string.no, listener).show();
	}

	/**
	 * Yes sets pref_mc_mp3_shine and clears pref_mc_legacy, while No clears only
	 * pref_mc_mp3_shine; both commit before the chain resumes.
	 */
	private void showShineDialog() {
		dialogs.newBuilder().setTitle(R.string.warning_cap).
		setMessage(R.string.do_you_want_use_mp3_shine, "l.use_faster_enc", new CheckBoxDialogListener() {
			@Override
			public void onConfirm(int which, boolean isChecked) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					prefs.putBoolean("pref_mc_mp3_shine", true).putBoolean("pref_mc_legacy", false);
				} else {
					prefs.putBoolean("pref_mc_mp3_shine", false);
				}
				prefs.commit();
				processNext();
			}
		}).
		setPositiveButton(R.string.yes).setNegativeButton(R.string.no).show();
	}

	/**
	 * Clears request first, so the chain stops and the callback never runs. Sizes print in MiB:
	 * 157,286,400 bytes shows as 150.0 MB.
	 */
	private void showNoSpaceDialog(long estimatedSize, long avail) {
		request = null;
		new AlertDialog.Builder(context).setMessage(String.format("%s\n" + "Required: %.1f MB, Free: %.1f MB", context.getString(R.string.no_space_left),
				(float) estimatedSize / 1024f / 1024f, (float) avail / 1024f / 1024f)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
}
