/*
 * Builds the app's dialogs, toasts and thumbnails around one Context and a Handler created on the
 * constructing thread. newBuilder returns a DialogBuilder, an AlertDialog.Builder subclass whose
 * setters return the builder itself. It adds a download-item header, a tag editor, a text input,
 * and a message with an optional checkbox whose state is kept in preferences. loadThumbnail passes
 * an ImageRequest to the shared ImageLoader, with the thumbnail URL and then the local media file
 * as sources. release clears the context and handler; showToast then returns without showing
 * anything.
 */
package zendenia.tubemate.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.media.FileUtil;
import com.valrolin.media.SongTags;
import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.MediaImageSource;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.StringUtils;
import com.valrolin.util.ViewUtils;

import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v4.R;

public class DialogHelper
{
	/**
	 * Bit flags for setHeader's flags argument; setHeader(item) passes 0xF, which turns on all
	 * four.
	 */
	public static int FLAG_FOLDER = 1;
	public static int FLAG_DATE = 2;
	public static int FLAG_META = 4;
	public static int FLAG_URL = 8;

	private Context context;
	private Handler handler;

	public DialogHelper(Context context)
	{
		this.context = context;
		handler = new Handler();
	}

	public void release()
	{
		context = null;
		handler = null;
	}

	public void loadThumbnail(final DownloadItem item, final ImageView view, final int defaultResId) {
		loadThumbnail(item, view, defaultResId, null, -1);
	}

	/**
	 * One loader shared by every helper, so its requests and results are not tied to a single
	 * dialog.
	 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();

	public void loadThumbnail(final DownloadItem item, final ImageView view, final int defaultResId, final LinearLayoutManager layoutManager, final int position) {
		// Once a load has failed, onLoadFailed sets item.downloading, and from then on later calls
		// show defaultResId without trying again.
		if (!item.downloading) {
			ImageRequest request = new ImageRequest(item.getThumbnailPath(), new LoadCallback() {
				@Override
				public boolean isVisible() {
					try {
						if (layoutManager != null) {
							// Loading continues only while position is within findFirstVisibleItemPosition()-2 to findLastVisibleItemPosition()+2. For
							// example, findFirstVisibleItemPosition()=10 and findLastVisibleItemPosition()=15 keep positions 8 to 17. With no
							// layoutManager, or if either call throws, the item counts as visible.
							int start = layoutManager.findFirstVisibleItemPosition() - 2;
							// -3 means findFirstVisibleItemPosition() returned NO_POSITION; keep loading then
							if (start == -3) {
								return true;
							}
							int end = layoutManager.findLastVisibleItemPosition() + 2;
							return (position >= start && position <= end);
						}
					} catch (Exception ignore) {}
					return true;
				}

				@Override
				public void onLoaded(Bitmap bitmap) {
					// This check uses the exact visible range, narrower than isVisible's two-row
					// margin, so a bitmap that finishes for a nearby off-screen row is not put
					// into a view that may be showing another row.
					if (layoutManager == null || (position >= layoutManager.findFirstVisibleItemPosition() && position <= layoutManager.findLastVisibleItemPosition())) {
						view.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadFailed(ImageRequest request, ImageSource source) {
					if (layoutManager == null || (position >= layoutManager.findFirstVisibleItemPosition() && position <= layoutManager.findLastVisibleItemPosition())) {
						view.setImageResource(defaultResId);
					}
					item.downloading = true;
				}
			});

			request.addSource(new UrlImageSource(item.getThumbnailUrl()));
			request.addSource(new MediaImageSource(item.getFullPath(), DownloadItem.isAudioExtension(item.getExtension())));
			// A non-null return is applied at once; otherwise the view is filled later through
			// onLoaded or onLoadFailed.
			Bitmap bitmap = imageLoader.load(request);
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		} else {
			view.setImageResource(defaultResId);
		}
	}

	public void showToast(int resId) {
		showToast(context.getString(resId), Toast.LENGTH_LONG, -1, 0);
	}

	public void showToast(String msg) {
		showToast(msg, Toast.LENGTH_LONG, -1, 0);
	}

	public void showToast(final String msg, final int length, final int gravity, final int offset) {
		// After release the handler is null, so toasts are silently dropped.
		if (msg == null || msg.length() == 0 || handler == null) {
			return;
		}

		// Posting runs the toast on the Handler's thread, which is the thread that created this
		// helper, whatever thread calls showToast.
		handler.post(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(context, msg, length);
				if (gravity != -1) {
					// gravity -1 keeps the default placement; a nonzero offset is scaled by screen
					// density, e.g. 10 at density 2.0 gives a y offset of 20 pixels.
					t.setGravity(gravity, 0, (offset == 0)? offset : (int) (offset * ViewUtils.getDensity(context)));
				}
				t.show();
			}
		});
	}

	public interface ResultListener {
		void onResult(SongTags metadata, boolean changed);
	}

	/**
	 * Button listener that saves the bound checkbox to the preference key before onConfirm runs,
	 * then dismisses the dialog.
	 */
	public static abstract class CheckBoxDialogListener implements DialogInterface.OnClickListener {
		CheckBox checkBox;
		private String key;
		abstract public void onConfirm(int which, boolean isChecked);

		public void bindCheckBox(CheckBox checkBox, String key) {
			this.checkBox = checkBox;
			this.key = key;
			// The checkbox starts out showing the stored preference, which defaults to unchecked.
			checkBox.setChecked(PrefsHelper.currentInstance().getBoolean(key, false));
		}

		public void onClick(DialogInterface dialog, int which) {
			boolean isChecked = false;
			// With no bound checkbox, onConfirm always receives false and no preference is
			// written.
			if (checkBox != null) {
				isChecked = checkBox.isChecked();
				if (key != null) {
					PrefsHelper.currentInstance().putBoolean(key, isChecked).commit();
				}
			}
			onConfirm(which, isChecked);
			dialog.dismiss();
		}
	}

	// Custom AlertDialog
	public class DialogBuilder extends AlertDialog.Builder {
		/**
		 * listener is set only by setCheckBoxMessage and is used by the text-based button setters;
		 * show() clears it.
		 */
		private Context context;
		private CheckBoxDialogListener listener;
		private String key;
		private boolean hasPref;
		private int iconId = -1;

		public DialogBuilder(Context context) {
			super(context);
			this.context = context;
		}

		public DialogBuilder setInput(String hint, final ValueCallback<String> callback) {
			final EditText editor = new EditText(context) ;
			if (hint != null) {
				// The hint is placed in the field as editable starting text, so OK returns it
				// unchanged if the user types nothing.
				editor.setText(hint);
			}
			setView(editor);

			// positive button
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String val = editor.getText().toString();
					callback.onReceiveValue(val);
				}
			});
			// negative button
			setNegativeButton(android.R.string.cancel, null);
			return this;
		}

		public DialogBuilder setMessage(int messageId, String key, CheckBoxDialogListener listener) {
			return setCheckBoxMessage(context.getString(messageId), key, null, false, listener);
		}

		public DialogBuilder setMessage(String message, String key, CheckBoxDialogListener listener) {
			return setCheckBoxMessage(message, key, null, false, listener);
		}

		public DialogBuilder setCheckBoxMessage(String message, String key, String checkBoxText, boolean supportHtml, CheckBoxDialogListener listener) {
			this.listener = listener!=null ? listener : new CheckBoxDialogListener() {
				public void onConfirm(int which, boolean isChecked) {
					// empty callback
				}
			};
			// a key without checkbox text lets show() skip the dialog once the pref is set
			this.key = key;
			this.hasPref = key != null && checkBoxText == null;

			View view = View.inflate(context, R.layout.v3_dialog_common, null);
			TextView tv = view.findViewById(R.id.text);
			if (supportHtml) {
				// HTML ignores plain newlines, so each one becomes <br> to keep the line breaks;
				// LinkMovementMethod makes the links tappable.
				String text = message.replace("\n", "<br>");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					tv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
				}
				else {
					tv.setText(Html.fromHtml(text));
				}
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else {
				tv.setText(message);
			}
			// The warning icon is used only if setIcon ran before this call. Set any
			// custom icon first.
			if (iconId == -1) {
				setIcon(R.drawable.ic_warning_black_24dp);
			}

			CheckBox checkBox = view.findViewById(R.id.checkbox);
			// Without a key the checkbox is hidden and never bound, so onConfirm receives false.
			if (key == null) {
				checkBox.setVisibility(View.GONE);
			}
			else {
				if (checkBoxText != null) checkBox.setText(checkBoxText);
				this.listener.bindCheckBox(checkBox, key);
			}
			setView(view);
			return this;
		}

		public DialogBuilder setHeader(DownloadItem item) {
			return setHeader(item, 0xF);
		}

		public DialogBuilder setHeader(DownloadItem item, int flags) {
			View view = View.inflate(context, R.layout.v3_header_with_image_title_desc, null);
			final ImageView image = view.findViewById(R.id.image);
			loadThumbnail(item, image, R.drawable.ic_menu_play);
			TextView tv = view.findViewById(R.id.title);
			tv.setText(item.fileName);
			tv = view.findViewById(R.id.time);
			// The cast binds before the division, so the time is divided by 1000 with integer
			// division, e.g. 125900 becomes 125.
			tv.setText(StringUtils.formatDuration((int) item.endTime / 1000));

			tv = view.findViewById(R.id.date);
			if ((flags & FLAG_DATE) > 0) {
				tv.setText(item.date);
			}
			else {
				tv.setVisibility(View.GONE);
			}

			tv = view.findViewById(R.id.folder);
			if (item.folder == null || (flags & FLAG_FOLDER) == 0) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setText(item.folder);
			}

			tv = view.findViewById(R.id.meta);
			if (item.metadata == null || (flags & FLAG_META) == 0) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setText(item.metadata.artist + " / " + item.metadata.album);
			}

			tv = view.findViewById(R.id.url);
			if (item.url == null || (flags & FLAG_URL) == 0) {
				tv.setVisibility(View.GONE);
			}
			else {
				tv.setText(DownloadManager.buildStreamUrl(item));
			}

			// image aspect wrap (image 높이 == layout 높이)
			final View layout = view.findViewById(R.id.layout);
			// The layout's height is only known after layout, so the image height is copied in a
			// global layout callback.
			layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
					params.height = layout.getHeight();
					image.setLayoutParams(params);
					// Removing the listener needs API 16; on older versions it stays registered
					// and runs again on every layout pass.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});

			// header view
			setCustomTitle(view);
			return this;
		}

		public DialogBuilder setMetaEditor(DownloadItem item, final boolean allowEdit, final ResultListener listener, int clickedId) {
			View view = View.inflate(context, R.layout.v3_dialog_metaedit, null);

			final EditText titleEdit = view.findViewById(R.id.EditTitle);
			final EditText artistEdit = view.findViewById(R.id.EditArtist);
			final EditText albumEdit = view.findViewById(R.id.EditAlbum);

			// Tags read from the file come first, then the item's stored metadata, then its base
			// name as the title.
			SongTags metadata = FileUtil.readTags(context, item.getFullPath());
			if (metadata == null) {
				metadata = item.metadata != null? item.metadata : new SongTags(item.getBaseName(), null, null);
			}
			if (metadata != null) {
				// When editing is not allowed, the title field stays empty as well as disabled.
				if (metadata.title != null && allowEdit) titleEdit.setText(metadata.title);
				if (metadata.artist != null) artistEdit.setText(metadata.artist);
				if (metadata.album != null) albumEdit.setText(metadata.album);
			}
			if (allowEdit == false) {
				titleEdit.setEnabled(false);
			}
			else {
				// Swap exchanges title and artist, and the album follows only if it matched the
				// artist: title A, artist B, album B becomes B, A, A.
				view.findViewById(R.id.ButtonSwap).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String title = titleEdit.getText().toString();
						String artist = artistEdit.getText().toString();
						String album = albumEdit.getText().toString();

						titleEdit.setText(artist);
						artistEdit.setText(title);
						if (artist.equals(album)) albumEdit.setText(title);
					}
				});
			}

			// Id 2002 is the edit action, which hides the album-art option; other callers get a
			// checkbox that writes pref_album_art (default true) as soon as it changes.
			if (clickedId == 2002) {
				View layout = view.findViewById(R.id.add_album_art_layout);
				layout.setVisibility(View.GONE);
			}
			else {
				CheckBox cb = view.findViewById(R.id.add_album_art);
				cb.setChecked(PrefsHelper.currentInstance().getBoolean("pref_album_art", true));
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PrefsHelper.currentInstance().putBoolean("pref_album_art", isChecked).commit();
					}
				});
			}

			setView(view);
			// A snapshot of the tags first shown, so OK can report whether the user's fields
			// differ from them.
			final SongTags shownTags = metadata;
			// positive button
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SongTags metadata = new SongTags(titleEdit.getText().toString(),
							albumEdit.getText().toString(), artistEdit.getText().toString());
					// No negative button is added here; the caller chooses how the dialog is
					// cancelled.
					listener.onResult(metadata, !metadata.equals(shownTags));
				}
			});
			return this;
		}

		public DialogBuilder setPositiveButton(int textId) {
			return setPositiveButton(context.getString(textId));
		}

		public DialogBuilder setPositiveButton(CharSequence text) {
			// Passes the listener stored by setCheckBoxMessage, so that call must come first for
			// the button to save the checkbox and call onConfirm; otherwise the button gets a null
			// listener.
			super.setPositiveButton(text, listener);
			return this;
		}

		public DialogBuilder setNegativeButton(int textId) {
			return setNegativeButton(context.getString(textId));
		}

		public DialogBuilder setNegativeButton(CharSequence text) {
			super.setNegativeButton(text, listener);
			return this;
		}

		public DialogBuilder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		public DialogBuilder setMessage(int textId) {
			super.setMessage(textId);
			return this;
		}

		public DialogBuilder setView(View view) {
			super.setView(view);
			return this;
		}

		public DialogBuilder setCancelable(boolean cancelable) {
			super.setCancelable(cancelable);
			return this;
		}

		@Override
		public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			// The declared return type is the base builder, so chained calls after setItems reach
			// only base methods, while show() still runs this class's override.
			super.setItems(items, listener);
			return this;
		}

		@Override
		public AlertDialog show() {
			// When the stored preference is already set, the listener is told BUTTON_NEUTRAL with
			// false and null is returned instead of a dialog, so callers must allow a null result.
			if (hasPref == true && PrefsHelper.currentInstance().getBoolean(key, false) == true) {
				if (listener != null) {
					listener.onConfirm(DialogInterface.BUTTON_NEUTRAL, false);
				}
				key = null;
				listener = null;
				return null; // Don't show dialog when checked "Don't show again"
			}
			// key and listener are cleared on both paths so the builder no longer holds them once
			// show() has run.
			key = null;
			listener = null;
			return super.show();
		}

		// Returns this builder, so that the builder's own setters can follow the title.
		public DialogBuilder setTitle(int titleId) {
			super.setTitle(titleId);
			return this;
		}

		public DialogBuilder setIcon(int iconId) {
			// Recording the id tells setCheckBoxMessage that a custom icon is already set, so it
			// skips the warning icon.
			this.iconId = iconId;
			super.setIcon(iconId);
			return this;
		}
	}

	/**
	 * DialogBuilder is an inner class, so each builder can reach this helper's loadThumbnail from
	 * setHeader.
	 */
	public DialogBuilder newBuilder() {
		return new DialogBuilder(context);
	}
}
