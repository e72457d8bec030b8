/*
 * Keeps the app's download list in step with a database, per-item .inf files and the storage
 * folders. It runs download threads through a queue and shows download and media-playback
 * notifications. A url is resolved by startBatchResolve, and startDownload wraps the result in a
 * DownloadTask and hands it to DownloadQueue. The queue's WorkerThread starts a limited number of
 * tasks, and each task reports length, progress and status back through callbacks. Those callbacks
 * update the shared DownloadItem, the database, observers and notifications. startLoading fills
 * the list after onCreate and sets ready; downloads, lastId, postProcessList and foregroundId are
 * shared by the main thread and several worker threads.
 */
package zendenia.tubemate.v4;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.webkit.WebView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valrolin.download.DownloadCallbacks;
import com.valrolin.download.HttpDownloader;
import com.valrolin.download.HttpStatusException;
import com.valrolin.media.FileUtil;
import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.util.FileUtils;
import com.valrolin.util.NetworkUtils;
import com.valrolin.util.PrefsHelper;
import com.valrolin.util.StringUtils;
import com.valrolin.util.ViewUtils;
import com.valrolin.util.binder.BinderStub;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.AppConfig;
import zendenia.tubemate.ConverterLauncher;
import zendenia.tubemate.SizeUnits;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.b.util.YouTubeExtractor;
import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.ItemComparator;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.model.StreamFormat;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.subtitle.SubtitleDownloader;
import zendenia.tubemate.helpers.NetworkReceiver;
import zendenia.tubemate.v2.download.MediaLibrary;
import zendenia.tubemate.v2.callback.ErrorCallback;
import zendenia.tubemate.v2.callback.ResultCallback;
import zendenia.tubemate.v2.player.MediaPlayerListener;
import zendenia.tubemate.v2.player.MediaPlayerManager;
import zendenia.tubemate.v2.player.PlaylistManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Clients that bind get a BinderStub over this instance, and notification buttons reach it as
 * started-service intents, so one service object serves both paths.
 */
@SuppressLint("DefaultLocale") public class DownloadService extends Service {

	// DB
	private AppDatabase database;

	// Download Manager
	private DownloadManager resolver;

	// Download Task
	public NotificationHelper notifications;
	/**
	 * Relays error and completion messages to at most one registered ErrorCallback; with none
	 * registered, messages are dropped.
	 */
	private StatusForwarder statusForwarder = new StatusForwarder();
	/**
	 * Master list of items, shared by the UI, the loading thread, the queue worker and the task
	 * threads. addOrUpdateDownload puts new downloads at the front and addFileDownload appends
	 * scanned files, so a sort is needed to restore the order.
	 */
	private ArrayList<DownloadItem> downloads = new ArrayList<DownloadItem>();
	private ArrayList<ResultCallback> observers = new ArrayList<ResultCallback>();
	/**
	 * Run once by startLoading when loading ends, then cleared, so callbacks added later are only
	 * run by a later load.
	 */
	private List<CompletionCallback> completionCallbacks = new ArrayList<CompletionCallback>();
	/**
	 * Items waiting for conversion; their ids are persisted one per line in appDir/post.inf so the
	 * state survives a restart.
	 */
	private ArrayList<DownloadItem> postProcessList = new ArrayList<DownloadItem>();

	// State
	public boolean ready;
	/**
	 * True until the first full folder scan has stored "l.init_list" as true.
	 */
	public boolean initListPending;
	private ItemListener itemListener;
	private int bindCount = 0;
	private boolean kbpsMode;
	/**
	 * Source of new item ids: it starts at the database's highest id and is incremented before
	 * each assignment, so ids continue above the stored ones.
	 */
	public int lastId;

	// Config
	private PrefsHelper prefs;
	
	// Handler
	public MediaPlayerManager player;
	private AnalyticsTracker analytics;
	/**
	 * Downloads paused by a network change or disconnect, kept so they can be resolved and
	 * restarted once a usable network appears.
	 */
	private ArrayList<DownloadItem> pendingRetry;

	/**
	 * DownloadItem.sortMode is static, so the new mode also governs every later sort by
	 * ItemComparator, not just this one. The list is re-sorted in place before observers are told.
	 */
	public void setSortOrder(int sortOrder) {
		// Sort
		DownloadItem.sortMode = sortOrder;
		if (downloads != null) {
			ItemComparator comparator = new ItemComparator(); 
			Collections.sort(downloads, comparator);
			notifyObservers();
		}
	}
	
	/**
	 * Each bind returns a fresh BinderStub around this service and counts the bind. Returning true
	 * from onUnbind asks the system to call onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		bindCount++;
		return new BinderStub(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bindCount--;
		return true;
	}

	// Callback Helper
	public interface CompletionCallback {
		/**
		 * Fired once startLoading has filled, scanned and sorted the list; it runs on the loading
		 * thread, not the main thread.
		 */
		void onComplete();
	}
	public interface ItemListener {
		/**
		 * Told when a task reports its own finish through onDownloadFinished with refresh true; a
		 * listener must be set before that happens.
		 */
		void onItemChanged(DownloadItem item);
	}

	public void addErrorCallback(ErrorCallback callback) {
		statusForwarder.setDelegate(callback);
	}

	public void removeErrorCallback(ErrorCallback callback) {
		statusForwarder.clearDelegate(callback);
	}

	/**
	 * The new observer is handed the live list object at once, so it can show current items
	 * without waiting for the next change.
	 */
	public void addObserver(ResultCallback observer) {
		observers.add(observer);
		observer.onResults(downloads);
	}

	public void removeObserver(ResultCallback observer) {
		observers.remove(observer);
	}

	/**
	 * Called after items are added, removed or re-sorted; each registered observer gets its
	 * onFailure call, which carries no data.
	 */
	public void notifyObservers() {
		for (ResultCallback observer : observers)
			observer.onFailure();
	}

	/**
	 * The value passed is a list index, not a percentage: notifyItemUpdated sends the item's
	 * position so an observer can refresh that one row.
	 */
	public void notifyObserversProgress(int progress) {
		for (ResultCallback observer : observers)
			observer.onProgress(progress);
	}

	/**
	 * indexOf gives -1 when the item is no longer in the list, and observers get that -1 as is.
	 */
	private void notifyItemUpdated(final DownloadItem item) {
		notifyObserversProgress(downloads.indexOf(item));
	}

	public void addCompletionCallback(CompletionCallback callback) {
		completionCallbacks.add(callback);
	}

	public void removeCompletionCallback(CompletionCallback callback) {
		completionCallbacks.remove(callback);
	}

	public void setItemListener(ItemListener listener) {
		itemListener = listener;
	}

	// Lifecycle
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Accept controls delegated from Notification.
		if (intent != null) {
			// These action strings come from the pending intents built by
			// NotificationHelper.createAction. Any other action, such as a media button intent, is
			// handed to MediaButtonReceiver with the player's session.
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
				case "play":
					player.resume();
					break;
				case "playNext":
					player.skipBy(1);
					break;
				case "playPrevious":
					player.skipBy(-1);
					break;
				case "pause":
					player.pause();
					break;
				case "closePlayer":
					player.close();
					break;
				default:
					MediaButtonReceiver.handleIntent(player.mediaSession, intent);
					break;
				}
			}
		}
		return 0;
	}

	public DownloadQueue queue;

	private NetworkReceiver networkReceiver;

	/**
	 * Preferences and the database come first because initListPending and lastId are read from
	 * them. The queue and NotificationHelper must exist before any task or network callback can
	 * run. Loading the list itself is left to startLoading.
	 */
	@Override
	public void onCreate() {
		ready = false;
		prefs = PrefsHelper.currentInstance();
		initListPending = ! prefs.getBoolean("l.init_list", false);
		database = AppDatabase.getInstance(this);
		lastId = database.getMaxId();
		queue = new DownloadService.DownloadQueue();
		notifications = new NotificationHelper();
		// The network listener pauses running downloads and restarts them when a usable network
		// returns. Example: downloads run on mobile data and Wi-Fi connects. The running items are
		// paused (inactive, rank TK_INIT) and passed to startBatchResolve, which resolves their
		// urls again and queues new tasks.
		networkReceiver = new NetworkReceiver(this, new NetworkReceiver.NetworkChangeListener() {
			@Override
			public void onNetworkChanged(int connectionState, int networkType) {
				// A list collected earlier is kept rather than replaced, because a second collect
				// would find nothing: the first one already reset those items' ranks to TK_INIT.
				if (connectionState != -1 && (pendingRetry == null || pendingRetry.size() == 0))
					pendingRetry = DownloadService.this.collectPausedDownloads();
				// On mobile data with the Wi-Fi-only preference on, the paused downloads stay
				// pending until another network change.
				if (networkType == ConnectivityManager.TYPE_MOBILE && prefs.getBoolean("pref_down_wifi", false))
					return;
				if (pendingRetry != null && pendingRetry.size() > 0) {
					DownloadService.this.startBatchResolve(pendingRetry);
					pendingRetry = null;
				}
			}

			@Override
			public void onDisconnected() {
				// Any earlier pending list is replaced here; the items it held were already paused
				// by the earlier collect.
				pendingRetry = DownloadService.this.collectPausedDownloads();
			}
		});
		networkReceiver.register(this);

		// Preferences
		AppConfig.applySettings(this);

		player = new MediaPlayerManager(this, getPackageName());

		// Playback notification
		if (Build.VERSION.SDK_INT >= 7) {
			// Maps player session states to the playback notification: STATE_NONE removes it,
			// while paused and playing show or refresh it. Position changes rebuild it so its
			// controls match the state.
			player.addListener(new MediaPlayerListener() {
				@Override
				public void onSessionChanged(MediaPlayer player, PlaybackStateCompat session) {
					switch (session.getState()) {
					case PlaybackStateCompat.STATE_NONE:
						notifications.clearPlayback();
						break;
					case PlaybackStateCompat.STATE_PAUSED:
					case PlaybackStateCompat.STATE_PLAYING:
						notifications.showPlayback();
						break;
					default:
						break;
					}
				}

				@Override
				public void onError(MediaPlayer player, int what, int extra) {
				}

				@Override
				public void onVideoSizeChanged(MediaPlayer player, int what,
						int percent) {
				}

				@Override
				public void onPositionChanged(MediaPlayer player, long position) {
					
					notifications.showPlayback();
				}
			});
		}
		
		// Tracker
		analytics = AnalyticsTracker.getInstance();
	}

	/**
	 * Work runs on a new thread, so ready and the completion callbacks signal when the list can be
	 * used. The database is read only when the list is empty, so a repeated call does not load
	 * items twice.
	 */
	public void startLoading() {
		new Thread() {
			public void run() {
				if (downloads.isEmpty()) {
					// The sort mode must be set before the first sort; "pref_sort" is stored as
					// text and parsed here, defaulting to "3".
					DownloadItem.sortMode = Integer.parseInt(prefs.getString("pref_sort", "3"));
					database.loadItems(downloads, null);
					if (downloads.size() > 1)
						Collections.sort(downloads, new ItemComparator());
					// verifyDownloads runs before the first-run scan, so only items that came from
					// the database are checked against the files on disk.
					verifyDownloads();
				}
				
				// Scan list
				if (initListPending) {
					// The first-run scan adds media files already in the three download folders;
					// the stored flag keeps it from running on later starts.
					scanDownloadFolders();
					prefs.putBoolean("l.init_list", true).commit();
					initListPending = false;
					System.gc();
				}

				// Initial Sort
				Collections.sort(downloads, new ItemComparator());
				PlaylistManager.getInstance().load(DownloadService.this, downloads, player.playlist);

				// Start up complete
				ready = true;
				for (CompletionCallback callback : completionCallbacks)
					callback.onComplete();
				
				completionCallbacks.clear();
				notifyObservers();
			}
		}.start();
	}
	
	public void onStart(Intent intent, int startid) {
	}

	/**
	 * Tasks are made inactive and the queue lists are emptied, then notifications are removed.
	 * notifications is set to null so that status runnables still queued on the handler find
	 * nothing to update; postStatus checks for that.
	 */
	public void onDestroy() {
		// Release resources
		if (analytics != null) {
			analytics.release(); 
			analytics = null;
		}
		queue.clearAll();
		notifications.clearAll();
		if (resolver != null)
			resolver.release();

		notifications = null;
		networkReceiver.unregister(this);
		super.onDestroy();
		
		player.release();
	}
	
	/**
	 * With the app's task swiped away, player keys are locked and the playback notification is
	 * removed on SDK levels above 7.
	 */
	public void onTaskRemoved(Intent rootIntent) {
		player.keysLocked = true;
		if (notifications != null && Build.VERSION.SDK_INT > 7)
			notifications.clearPlayback();
		super.onTaskRemoved(rootIntent);
	}

	// Download
	public void startDownload(VideoInfo info, final DownloadItem item) {
		// Unresolved info (null id) is ignored. The Kbps or KB/s choice is read here, so it
		// applies to progress shown from this start on.
		if (info.id != null) { // is Resolved
			kbpsMode = prefs.getBoolean("pref_KBps", false);

			if (item.selected) {
				// A selected item gets an empty file and a list entry but is not queued.
				item.rank = DownloadTask.TK_INIT;
				try {
					File f = new File(item.getFullPath());
					f.createNewFile();
				} catch (IOException e) {}
				addOrUpdateDownload(item, false);
				
			} else {
				// Building the task adds the item to the list, gives it an id and marks it
				// TK_DOWNLOAD before it is queued.
				DownloadTask task = new DownloadTask(HttpDownloader.createMobileClient(), info, item);
				queue.enqueue(task);
			}
			
			// Log add to queue
			if (analytics != null)
				analytics.logAddToCart(0, DownloadItem.isAudioExtension(item.getExtension()) ? "Audio" : "Video");
		}
	}

	public void renameDownload(DownloadItem item, String title) {
		// The new path keeps the folder and extension and takes a sanitized title as the base
		// name.
		String path = String.format("%s/%s.%s", item.folder, FileUtils.sanitizeFileName(title), item.getExtension());
		String msg = null;

		// Rename
		try {
			File newFile = new File(path);
			// An existing target aborts the rename; the exception message becomes the toast text.
			if (newFile.exists())
				throw new IOException(String.format("%s - %s", getString(R.string.downloader_err_file_exist), path));
			new File(item.getFullPath()).renameTo(newFile);

			// Rename related item
			String oldThumbPath = item.getThumbnailPath();
			String oldDisplayName = item.getDisplayName();
			item.setPath(path);
			// This writes the .inf file under the new display name; the old one is deleted just
			// below.
			refreshDownload(item);

			// Thumbnail / Inf
			try {
				File f = new File(String.format("%s/inf/%s.inf", AppConfig.appDir, oldDisplayName));
				if (f.exists())
					f.delete();
				// Only type 0 items have their thumbnail renamed.
				if (item.type == 0) {
					File old = new File(oldThumbPath);
					if (old.exists()) {
						String newPath = item.getThumbnailPath();
						old.renameTo(new File(newPath));
					}
				}
			} catch (Exception ex) {}
		} catch (Exception ex) {
			msg = ex.getMessage();
		}

		// Show result		
		Toast.makeText(this, String.format(
			"[%s] %s\n%s",
			getString(msg != null ?  R.string.fail : R.string.success),
			getString(R.string.rename), msg == null ? path : msg
		), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Database update mode 1 stores the item's fields, the .inf file is rewritten, and observers
	 * get the item's index.
	 */
	private void refreshDownload(DownloadItem item) {
		database.updateItem(item, 1);
		writeInfoFile(item);
		notifyItemUpdated(item);
	}

	/**
	 * Example: a size of 5,242,880 bytes gives "…: 5,120 KB", using the completed string and
	 * integer division by 1024.
	 */
	public void onDownloadFinished(DownloadItem item, boolean refresh) {
		final String fmt = String.format(
			"%s: %,d KB",
			getString(R.string.completed),
			item.size / 1024
		);

		// Set completion
		item.rank = DownloadTask.TK_FINISH;
		postStatus(item, fmt);
		// refresh is true when a DownloadTask reports its own finish. Otherwise the size is
		// saved and the post-processing entry is cleared.
		if (refresh) {
			// With refresh false (no task involved), the size is saved, the label cleared and the
			// item leaves the post-processing list, which rewrites post.inf.
			itemListener.onItemChanged(item);
		} else {
			saveSize(item);
			item.label = null;
			removePostProcess(item);
		}

		// Scan media file of output directory
		int[] formatRow = DownloadManager.findFormatRow(item.quality);
		// Quality 100018 also gets FileUtil.scanMedia with the item's metadata.
		if (item.quality == 100018) {
			FileUtil.scanMedia(this, item.getFullPath(), item.metadata);
		}

		// Skips the plain file scan only when a task finished (refresh true) an item whose format
		// row has a nonzero fifth value.
		if (!refresh || formatRow == null || formatRow[4] == 0)
			FileUtil.scanFile(this, item.getFullPath());
		item.downloading = false;

		if (!refresh)
			database.updateItem(item, 1);

		// Add to MediaLibrary
		try {
			// If the media library rejects the item with IllegalArgumentException, the item and
			// its files, stream parts included, are removed.
			MediaLibrary.getInstance(this).addItem(item);
		} catch (IllegalArgumentException iae) {
			removeDownloadFiles(item, true, true);
		}
	}


	/**
	 * Removes only the first entry that is equal to target yet has a different id and the same
	 * type, url and quality. Its database row goes too, but its files are left in place.
	 */
	public void removeDownload(DownloadItem target) {
		int index = -1;
		int id = -1;
		for (int i = 0; i < downloads.size(); i++) {
			DownloadItem item = downloads.get(i);
			if (item.equals(target)
				&& item.id != target.id
				&& item.type == target.type
				&& item.url.equals(target.url)
				&& item.quality == target.quality
			) {
				index = i;
				id = item.id;
				break;
			}
		}

		// Remove
		if (index > -1) {
			downloads.remove(index);
			try {
				database.deleteItem(id);
			} catch (Exception e) {}
		}
	}

	/**
	 * Database mode 2 stores the size; failures there are ignored. Type 0 items do not get their
	 * .inf rewritten here.
	 */
	public void saveSize(final DownloadItem item) {
		try {
			database.updateItem(item, 2);
		} catch (Exception e) {}

		if (item.type != 0)
			writeInfoFile(item);
	}

	/**
	 * Runs on the main thread through handler. The item's notification is cancelled and then
	 * reposted as a finished, non-ongoing one. The message "Canceled" only cancels it.
	 */
	public void postStatus(final DownloadItem item, final String message) {
		handler.post(new Runnable() {
			public void run() {
				if (notifications != null) {
					notifications.cancelNotification(item.id);
					if (! "Canceled".equals(message))
						notifications.updateNotification(
							item, message, false
						);
				}
			}
		});
	}

	/**
	 * Tasks are keyed by taskId, which resetState sets to the item's id, so an item id finds its
	 * task.
	 */
	public final DownloadTask getTask(int id) {
		return queue.findTask(id);
	}
	
	public boolean hasActiveTasks() {
		return queue.activeTasks.size() > 0;
	}

	/**
	 * Matching uses indexOf, so DownloadItem.equals decides what counts as the same download. A
	 * new item gets the next id, goes to the front of the list and is inserted into the database.
	 * The returned item is the one callers must keep using.
	 */
	public DownloadItem addOrUpdateDownload(DownloadItem item, boolean update) {
		int index = downloads.indexOf(item);
		if (index == -1) {
			item.id = ++lastId;
			downloads.add(0, item);
			notifyObservers();
			database.insertItem(item);
		} else {
			DownloadItem oldItem = downloads.get(index);
			// The same instance already in the list is returned unchanged.
			if (oldItem != item) {
				// update true copies the new item's download fields onto the listed one, but the
				// caller still gets back its own instance.
				if (update) {
					oldItem.type = item.type;
					oldItem.url = item.url;
					oldItem.fileSize = item.fileSize;
					oldItem.size = item.size;
					oldItem.date = item.date;
					oldItem.rank = item.rank;
					oldItem.label = null;
				} else {
					try {
						// With update false the new item is renamed with
						// FileUtils.numberedCopyName and checked again, repeating until no listed
						// item matches.
						item.setPath(FileUtils.numberedCopyName(item.getFullPath()));
						item = addOrUpdateDownload(item, update);
					} catch (Exception ex) {}
				}
			}
		}
		return item;
	}

	/**
	 * Scans the video, audio and converter folders from preferences, with defaults under
	 * AppConfig.storageRoot, without recursion.
	 */
	public void scanDownloadFolders() {
		// Check folder
		String[] itemFolders = new String[] {
			prefs.getString("pref_folder", AppConfig.storageRoot + "/Video"),
			prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3"),
			prefs.getString("pref_folder_mc", AppConfig.storageRoot + "/MediaConverter")
		};
		int len = itemFolders.length;
		for (int i = 0; i < len; i++)
			scanFolder(itemFolders[i], false);
	}

	/**
	 * Only files with the listed media extensions are added. listFiles gives null for a missing or
	 * unreadable folder, so nothing is added then. Thread.yield gives other threads a turn between
	 * files. Any exception ends the scan of this folder.
	 */
	public void scanFolder(String folder, boolean recursive) {
		try {
			File folderFile = new File(folder);
			File[] files = folderFile.listFiles(new FileUtils.ExtensionFilter(new String[] {"mp3", "mp4", "flv", "avi", "3gp", "m4a", "aac"}));
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						addFileDownload(file);
						Thread.yield();
					}
				}

				// Directory
				if (recursive) {
					File[] directories = folderFile.listFiles(new FileFilter() {
						public boolean accept(File pathname) {
							boolean directory = pathname.isDirectory();
							// With recursion on, folders whose names start with "." are skipped.
							return directory & ! pathname.getName().startsWith(".");
						}
					});

					int size = directories.length;
					for (int i = 0; i < size; i++)
						scanFolder(directories[i].getAbsolutePath(), recursive);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Items are matched by path, so a file already listed is skipped. A new entry gets the next id
	 * from setFromFile.
	 */
	public void addFileDownload(File file) {
		try {
			String path = file.getAbsolutePath();
			DownloadItem newItem = new DownloadItem(path);
			if (downloads.indexOf(newItem) == -1) {
				// Info
				newItem.setFromFile(++lastId, file);
				// Without a readable .inf file the file is taken as a finished download of its
				// current length, with no url and quality 0.
				if (! loadInfoFile(newItem)) {
					newItem.size = newItem.fileSize;
					newItem.rank = DownloadTask.TK_FINISH;
					newItem.url = null;
					newItem.quality = 0;
				}

				// Media file
				newItem.setDate(file.lastModified());
				// Appended at the end of the list; startLoading's later sort puts it in place.
				downloads.add(newItem);
				notifyObservers();
				database.insertItem(newItem);
			}
		} catch (Exception e) {}
	}

	/**
	 * Reads the layout writeInfoFile produces, one value per line: type, url, quality, size and,
	 * for types other than 1, format. Returns true only when these reads succeed. Fields set
	 * before a failing line keep their new values.
	 */
	private boolean loadInfoFile(DownloadItem item) {
		boolean result = false;
		File file = new File(String.format("%s/inf/%s.inf", AppConfig.appDir, item.getDisplayName()));

		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));

				// Load info
				String idx = reader.readLine();
				try {
					// A first line that is not a number, or that is not below
					// Sites.siteTable.length, is read as a url with type 1. In that case the lines
					// after it are quality and size.
					int type = Integer.parseInt(idx);
					if (type >= Sites.siteTable.length)
						throw new Exception();
					item.type = type;
					item.url = reader.readLine();
				} catch (Exception e) {
					// First line is the url
					item.type = 1;
					item.url = idx;
				}

				item.quality = Integer.parseInt(reader.readLine());
				item.size = Integer.parseInt(reader.readLine());
				// Example: file length 1,000 and stored size 800 give size 1,000, saved, and
				// TK_FINISH. Equal values give TK_FINISH, and a shorter file stays TK_INIT so it
				// can resume.
				if (item.fileSize >= item.size) {
					if (item.fileSize > item.size) {
						item.size = item.fileSize;
						saveSize(item);
					}
					item.rank = DownloadTask.TK_FINISH;
				} else {
					item.rank = DownloadTask.TK_INIT;
				}

				if (item.type != 1)
					item.format = reader.readLine();
				result = true;
			} catch (Exception e) {
			} finally {
				try {
					reader.close();
				} catch (Exception err) {}
			}

			// Short non-http url
			if (item.type == 0 && item.url != null
				&& ! item.url.startsWith("http") && item.url.length() < 20
			) {
				item.type = 1;
				writeInfoFile(item);
			}
		}
		return result;
	}

	public DownloadItem getDownloadAt(int index) {
		return downloads.get(index);
	}
	
	/**
	 * Uses a probe item built from the path, so the lookup matches by DownloadItem.equals. Returns
	 * null when nothing matches or when building the probe throws.
	 */
	public DownloadItem findDownload(String path) {
		try {
			int index = downloads.indexOf(new DownloadItem(path));
			if (index != -1)
				return downloads.get(index);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns the live list, not a copy; callers see and affect the same items the service uses.
	 */
	public ArrayList<DownloadItem> getDownloads() {
		return downloads;
	}
	
	/**
	 * Linear search returning the first item with this id, or null.
	 */
	public DownloadItem findDownloadById(int id) {
		DownloadItem match = null;
		for (DownloadItem item : downloads) {
			if (item.id == id) {
				match = item;
				break;
			}
		}
		return match;
	}

	/**
	 * Try to cancel the task.
	 * @param taskId Task id
	 * @param notify true to cancel the notification
	 */
	public void cancelTask(int taskId, boolean notify) {
		if (notify)
			notifications.cancelNotification(taskId);
		// A probe task holding only this id matches the queued one, since DownloadTask.equals
		// compares taskId alone. Errors from the removal are ignored.
		try {
			queue.removeTask(new DownloadTask(taskId));
		} catch (Exception e) {}
	}

	public void deleteSubtitleFile(DownloadItem item) {
		try {
			// The subtitle file sits beside the media file with the same base name and a .smi
			// extension.
			File text = new File(String.format("%s/%s", new File(item.getFullPath()).getParent(), item.getBaseName() + ".smi"));
			text.delete();
		} catch (Exception e) {}
		// enabled tracks whether a subtitle exists; it is cleared even when the delete failed.
		item.enabled = false;
	}

	/**
	 * Each line of post.inf is an item id. Ids found in the list mark that item TK_POSTPROC with a
	 * retry label and add it to postProcessList. A line that is not a number ends the read.
	 */
	public void loadPostProcessList() {
		try {
			File f = new File(String.format("%s/post.inf", AppConfig.appDir));
			if (f.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(f));
				String line = null;
				while ((line = reader.readLine()) != null) {
					DownloadItem item = findDownloadById(Integer.parseInt(line));
					if (item != null) {
						item.rank = DownloadTask.TK_POSTPROC;
						item.label = getString(R.string.please_retry_postprocessing);
						postProcessList.add(item);
					}
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Writes the ids on a new thread. An empty list deletes post.inf instead of leaving an empty
	 * file.
	 */
	public void savePostProcessList() {
		// To asynchronously
		new Thread() {
			public void run() {
				File postFile = new File(String.format("%s/post.inf", AppConfig.appDir));
				if (postProcessList.size() > 0) {
					PrintWriter writer = null;
					try {
						File f = FileUtils.createFile(postFile.getAbsolutePath());
						writer = new PrintWriter(new FileWriter(f));
						for (DownloadItem item : postProcessList) {
							writer.println(item.id);
						}
					} catch (Exception e) {
					} finally {
						try {
							writer.close();
						} catch (Exception ex) {}
					}

				} else {
					postFile.delete();
				}
			}
		}.start();
	}

	/**
	 * Returns null when mediaInfo is null. A new item is marked not visible and is not added to
	 * the list here; that happens when a task is built for it.
	 */
	public DownloadItem createDownload(VideoInfo mediaInfo, String path, int type) {
		DownloadItem item = null;
		if (mediaInfo != null) {
			try {
				DownloadItem newItem = new DownloadItem(mediaInfo, path, type);
				try {
					int index = downloads.indexOf(newItem);
					// An equal item that differs in type, url or quality is a "save as": the path
					// is renamed with numberedCopyName and checked again. An identical item is
					// reused as it stands.
					if (index != -1) {
						item = downloads.get(index);
						// Save as
						if (item.type != newItem.type
							|| item.url == null || ! item.url.equals(newItem.url)
							|| item.quality != newItem.quality
						) {
							item = createDownload(mediaInfo, FileUtils.numberedCopyName(path), type);
						}
					} else {					
						newItem.visible = false;
						item = newItem;
					}
				} catch (Exception e) {
					// If the lookup throws, the fresh item is returned without its thumbnail url.
					return newItem;
				}

				// Others
				try {
					// format holds the thumbnail url for items made here.
					if (mediaInfo.thumbnailUrl != null)
						item.format = mediaInfo.thumbnailUrl;
				} catch (Exception e) {}
			} catch (Exception e) { }
		}
		return item;
	}

	/**
	 * The target folder is created when missing. Rename works within one mount point; if it fails
	 * the file is copied and the original deleted. setPath runs only after the file has moved, so
	 * on failure the item keeps its old path.
	 */
	public void moveDownload(DownloadItem item, String dir) {
		String from = item.getFullPath();
		File targetPath = new File(dir);
		if (! targetPath.exists())
			targetPath.mkdirs();
		String to = String.format("%s/%s", dir, item.fileName);
		String msg = null;

		// Try rename or copy
		try {
			File newFile = new File(to);
			if (newFile.exists())
				throw new IOException(getString(R.string.downloader_err_file_exist));

			File oldFile = new File(from);
			try {
				// For the same mount point
				if (! oldFile.renameTo(newFile))
					throw new Exception();
			} catch (Exception ex) {
				// For another mount point
				FileUtils.copyFile(oldFile, newFile);
				oldFile.delete();
			}

			// Rename related item
			item.setPath(to);
			refreshDownload(item);
			FileUtil.scanFile(this, item.getFullPath());
		} catch (Exception ex) {
			msg = ex.getMessage();
		}

		// Show result
		Toast.makeText(this, String.format(
			"[%s] %s/%s\n%s",
			getString(msg != null ?  R.string.fail : R.string.success),
			to, item.fileName, msg == null ? "" : msg
		), Toast.LENGTH_LONG).show();
	}


	/**
	 * Measures the bytes on disk, or -1 when the file is missing or is not a regular file. For a
	 * type 1 item with a separate audio stream (format row fifth value above 0) and an empty main
	 * file, the .m4v video part is measured instead.
	 */
	@SuppressLint("DefaultLocale") private long getPartialSize(DownloadItem item) {
		long size = 0;
		try {
			String toFile = item.getFullPath();

			File f = new File(toFile);
			File m4v = null;
			int[] formatRow = DownloadManager.findFormatRow(item.quality);
			if (item.type == 1
					&& formatRow != null && formatRow[4] > 0
					&& f.length() == 0) {
				m4v = new File(String.format("%s%s",
						toFile.substring(
								0, toFile.lastIndexOf('.') + 1),
						getString(R.string.ext_m4v)));
			}

			if (m4v == null || ! m4v.exists())
				m4v = f;

			if (! m4v.exists() || ! m4v.isFile()) {
				size = -1;
			} else {
				size = m4v.length();

				// Add temporary parts
				if (item.size != size) {
					for (int i = 1; i < 10; i++) {
						String tempFile = String.format("%s/.temp/%s_%d.tmp",
								m4v.getParent(), m4v.getName(), i);
						File temp = new File(tempFile);
						if (! temp.exists()) {
							break;
						} else {
							size += temp.length();
						}
					}
				}
			}
		} catch (Exception e) {}
		return size;
	}

	/**
	 * Removes each item through removeDownloadFiles, so file deletion for each runs on its own
	 * thread.
	 */
	public void removeDownloads(List<DownloadItem> items, boolean files, boolean streamParts) {
		// Remove files
		for (DownloadItem item : items)
			removeDownloadFiles(item, files, streamParts);
	}

	/**
	 * The list entry is removed on the caller's thread so observers update at once. The database
	 * row and files are removed on a new thread.
	 */
	public void removeDownloadFiles(final DownloadItem item, final boolean file, final boolean streamParts) {
		// Remove from list
		downloads.remove(item);
		notifyObservers();

		// Delete files
		new Thread() {
			public void run() {
				// Delete Converter list
				if (item.rank == DownloadTask.TK_POSTPROC)
					removePostProcess(item);

				// Delete database
				try {
					if (item.id != -1)
						database.deleteItem(item.id);
				} catch (Exception e) {}

				if (file) {
					// Check Media Converter
					int mcIndex = -1;
					// Files in a converter app's folder are deleted by that app through a
					// DELETE_FILE intent to its activity; other files are deleted here.
					if (item.folder.contains(AppConfig.mcPackages[1])) {
						mcIndex = 1;
					} else if (item.folder.contains(AppConfig.mcPackages[0])) {
						mcIndex = 0;
					}

					if (mcIndex == -1) {
						// When the delete succeeds on SDK 11 or later, the file's MediaStore row
						// is removed too, matched by its path.
						if (new File(item.getFullPath()).delete()
							&& Build.VERSION.SDK_INT >= 11
						) {
							try {
								Uri MEDIA_URI = MediaStore.Files.getContentUri("external");
								getContentResolver().delete(MEDIA_URI, MediaStore.Files.FileColumns.DATA + "=?", new String[] { item.getFullPath() });
							} catch (Exception e) {}
						}	
					} else {
						// Ask Media Converter to delete the file
						Intent delFile = new Intent("DELETE_FILE");
						delFile.putExtra("FILE", item.getFullPath());
						delFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						delFile.setClassName(AppConfig.mcPackages[mcIndex],
								AppConfig.mcPackages[mcIndex] + (mcIndex == 0 ? ".MainActivity" : ".BaseActivity"));
						startActivity(delFile);
					}

					// Video & audio stream
					if (streamParts && item.type == 1) {
						try {
							int[] convFormat = DownloadManager.findFormatRow(item.quality);
							if (convFormat != null && convFormat[4] > 0) {
								String base = String.format("%s/%s", item.folder, item.getBaseName());
								File m4v = new File(String.format("%s.%s", base, getString(R.string.ext_m4v)));
								m4v.delete();
								File m4a = new File(String.format("%s.%s", base, getString(R.string.ext_m4a)));
								m4a.delete();
							}
						} catch (Exception e) {}
					}

					// Temporary files
					String prefix = item.fileName.substring(0, item.fileName.lastIndexOf('.') + 1);
					try {
						File[] temps = new File(item.folder + "/.temp").listFiles(new FilenameFilter() {
							public boolean accept(File dir, String filename) {
								return filename.startsWith(prefix);
							}
						});
						for (File temp : temps)
							temp.delete();
					} catch (Exception e) {}

					// Thumbnail file
					try {
						new File(item.getThumbnailPath()).delete();
					} catch (Exception e) {}

					// Subtitle
					deleteSubtitleFile(item);
				}
			}
		}.start();
	}

	/**
	 * Layout read back by loadInfoFile: type, url, quality and size on separate lines, then format
	 * when set. A null url is written as the text "null". Write failures are ignored.
	 */
	private void writeInfoFile(DownloadItem item) {
		File infoFile = new File(String.format("%s/inf/%s.inf", AppConfig.appDir, item.getDisplayName()));
		PrintWriter writer = null;
		try {
			File f = FileUtils.createFile(infoFile.getAbsolutePath());
			writer = new PrintWriter(new FileWriter(f));
			writer.println(String.valueOf(item.type));
			writer.println(item.url);
			writer.println(String.valueOf(item.quality));
			writer.println(String.valueOf(item.size));
			if (item.format != null)
				writer.println(item.format);
		} catch (Exception e) {
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {}
		}
	}

	/**
	 * Example: 5,000 gives "5,000 bytes"; 2,000,000 gives "1,953 KB" by integer division;
	 * 157,286,400 gives "150.0 MB". The switch points are 10 KB and 100 MB, counted in units of
	 * 1024.
	 */
	@SuppressLint("DefaultLocale") public static String formatSize(long size) {
		String text;

		if (size < 10 * 1024) {
			text = String.format("%,d bytes", size);
		} else {
			if (size < 100 * 1024 * 1024) {
				text = String.format("%,d KB", size / 1024);
			} else {
				text = String.format("%,1.1f MB", (double) size
					/ 1024d / 1024d);
			}
		}
		return text;
	}
	
	/**
	 * The player uses the same resolver as its loader, so both share one instance.
	 */
	public void setStreamResolver(DownloadManager streamResolver) {
		resolver = streamResolver;
		if (player != null)
			player.setLoader(resolver);
	}

	/**
	 * Reconciles loaded items with the files on disk. Items waiting for post-processing are
	 * skipped, so the post list must be loaded first.
	 */
	public void verifyDownloads() {
		loadPostProcessList();

		// Scan files in folder
		int sz = downloads.size();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < sz; i++) {
			try {
				DownloadItem item = downloads.get(i);
				if (postProcessList.contains(item))
					continue;

				// Example: item.size 10,000 and 6,000 bytes on disk give fileSize 6,000 and
				// TK_INIT (resumable). 12,000 on disk gives size 12,000, saved, and TK_FINISH.
				long size = getPartialSize(item);
				if (size >= 0) {
					paths.add(item.getFullPath());

					// With size 0 and 0 bytes on disk, nothing is deleted and the item just
					// returns to TK_INIT.
					if (item.size == 0) {
						// With no known size the item starts again from nothing: its file goes,
						// its entry stays.
						if (size != 0) {
							new File(item.getFullPath()).delete();
							item.fileSize = 0;
						}
						item.rank = DownloadTask.TK_INIT;
					} else {
						if (size >= item.size) {
							item.fileSize = size;
							if (item.fileSize > item.size) {
								item.size = item.fileSize;
								saveSize(item);
							}
							item.rank = DownloadTask.TK_FINISH;
						} else {
							// Partially downloaded
							item.fileSize = size;
							if (item.fileSize >= item.size)
								item.fileSize = item.size - 1;
							item.rank = DownloadTask.TK_INIT;
						}
					}

					// We check if subtitle file exist
					File subtitleFile = new File(String.format("%s/%s.smi", item.folder, item.getBaseName()));
					item.enabled = subtitleFile.exists();

				} else if (item.rank != DownloadTask.TK_POSTPROC) {
					downloads.remove(i--);
					notifyObservers();
					try {
						if (item.id != -1)
							database.deleteItem(item.id);
					} catch (Exception e) {}
					sz = downloads.size();
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * The resolver is created on first use with the "pref_https" preference. Each item becomes a
	 * related VideoInfo of type and url, with its file name carried in channel. Request code 3 is
	 * passed to startAsync.
	 */
	public void startBatchResolve(final ArrayList<DownloadItem> items) {
		if (resolver == null)
			resolver = new DownloadManager(this, prefs.getBoolean("pref_https", true));

		VideoInfo mediaInfo = new VideoInfo();
		mediaInfo.related = new ArrayList<VideoInfo>();

		for (DownloadItem item : items) {
			VideoInfo newItem = new VideoInfo(item.type, item.url);
			newItem.channel = item.fileName;
			mediaInfo.related.add(newItem);
		}

		resolver.startAsync(3, mediaInfo, new DownloadManager.DownloadListener() {
			@Override
			public void onResult(int type, VideoInfo streams, int requestCode, Exception e) {
				// A result without a related list is used for the first item only. Otherwise each
				// item is matched by type and url, and items with no match are not started.
				if (streams.related == null) {
					startDownload(streams, items.get(0));
					
				} else {
					for (DownloadItem item : items) {
						int index = streams.related.indexOf(new VideoInfo(item.type, item.url));
						if (index != -1) {
							VideoInfo resolved = streams.related.get(index);
							startDownload(resolved, item);
						}
					}
				}
			}

			@Override
			public void onStatus(int type, VideoInfo streams, int progress) {
			}

			@Override
			public void onMessage(int what, String message, String item) {}

			@Override
			public void onLog(String message) {}

			@Override
			public boolean isCancelled() { return false; }

			@Override
			public boolean shouldOverride(String item) { return false; }

			@Override
			public WebView getWebView() { return null; }
		});
	}

	/**
	 * Each change rewrites post.inf on a background thread.
	 */
	public void addPostProcess(DownloadItem item) {
		postProcessList.add(item);
		savePostProcessList();
	}

	public void removePostProcess(DownloadItem item) {
		postProcessList.remove(item);
		savePostProcessList();
	}

	/**
	 * Only items ranked TK_DOWNLOAD are collected. Each is paused, so its rank becomes TK_INIT
	 * before it is returned.
	 */
	public ArrayList<DownloadItem> collectPausedDownloads() {
		ArrayList<DownloadItem> paused = new ArrayList<DownloadItem>();
		for (DownloadItem item : downloads) {
			if (item.rank == DownloadTask.TK_DOWNLOAD) {
				pauseTask(item);
				paused.add(item);
			}
		}
		return paused;
	}

	/**
	 * The task's isActive then reports false, so the worker drops it from its lists. The item is
	 * back at TK_INIT and can be restarted.
	 */
	public void pauseTask(DownloadItem item) {
		try {
			DownloadTask task = getTask(item.id);
			if (task != null)
				task.active = false;
			item.rank = DownloadTask.TK_INIT;
		} catch (Exception e) {}
	}

	/**
	 * Runs on a new thread. It deletes .tmp files in the video and audio .temp folders and the ad
	 * folder. It also deletes cached .jpg images and .inf files that no listed item claims.
	 */
	public void cleanTempFiles() {
		new Thread() {
			public void run() {
				try {
					FileFilter tempFilter = new FileFilter() {
						public boolean accept(File file) {
							return file != null ? file.getName().endsWith(".tmp") : false;
						}
					};

					// Delete temp files
					FileUtils.deleteFiles(DownloadService.this.prefs.getString("pref_folder", AppConfig.storageRoot + "/Video") + "/.temp",
							tempFilter);
					FileUtils.deleteFiles(DownloadService.this.prefs.getString("pref_folder_audio", AppConfig.storageRoot + "/mp3") + "/.temp",
							tempFilter);

					// Advertisements
					FileUtils.deleteFiles(AppConfig.appDir + "/ad", (FileFilter) null);
					int count = 0;

					// Image cache
					File imageCache = new File(AppConfig.imageDir);
					if (imageCache != null) {
						File[] images = imageCache.listFiles(new FileUtils.ExtensionFilter(new String[] { "jpg" }));
						ArrayList<DownloadItem> unusedItems = (ArrayList<DownloadItem>) downloads.clone();

						if (images != null) {
							for (File cache : images) {
								DownloadItem target = null;
								for (DownloadItem item : unusedItems) {
									// Name
									String eid = cache.getName();
									String vid = eid.substring(0, eid.lastIndexOf('.'));
									// An image is kept when its name without extension equals an
									// item's url or base name. The matching item is taken off the
									// copy, so it can claim only one file.
									if (vid.equals(item.url) | vid.equals(item.getBaseName())) {
										target = item;
										break;
									}
								}
								if (target != null) {
									unusedItems.remove(target);
								} else {
									cache.delete();
									count++;
								}
							}
						}
					}
					count = 0;

					FileUtils.deleteFiles(AppConfig.appDir + "/ad", (FileFilter) null);
					// Inf files
					File infCaches = new File(AppConfig.appDir + "/inf");
					if (infCaches != null) {
						
						File[] infs = infCaches.listFiles(new FilenameFilter() {
							public boolean accept(File file, String s) {
								return s.endsWith(".inf");
							}
						});

						// A fresh copy of the list is used, so items that claimed an image can
						// also claim an .inf file, matched by base name.
						ArrayList<DownloadItem> unusedItems = (ArrayList<DownloadItem>) downloads.clone();
						if (infs != null) {
							for (File caches : infs) {
								DownloadItem target = null;
								for (DownloadItem item : unusedItems) {
									if (caches.getName()
										.substring(0, caches.getName().lastIndexOf('.'))
										.equals(item.getBaseName())) {
										target = item;
										break;
									}
								}
								if (target != null) {
									unusedItems.remove(target);
								} else {
									count++;
									caches.delete();
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Tasks move through three lists: activeTasks holds every queued or running task, pendingTasks
	 * those waiting, and runningTasks those started. Lookups and removals use DownloadTask.equals,
	 * so taskId alone identifies a task.
	 */
	public class DownloadQueue {
		public ArrayList<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
		private WorkerThread worker = new WorkerThread();
		public ArrayList<DownloadTask> runningTasks = new ArrayList<DownloadTask>();
		public ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();

		/**
		 * An active task with the same id makes the new one a no-op. An inactive one is cancelled
		 * and replaced. A Thread can be started only once, so a finished worker is replaced by a
		 * new one.
		 */
		public void enqueue(DownloadTask task) {
			if (activeTasks.contains(task)) {
				DownloadTask present = activeTasks.get(activeTasks.indexOf(task));
				if (present.active)
					return;
				else
					cancelTask(present.taskId, true);
			}

			// Enqueue new task
			activeTasks.add(task);
			pendingTasks.add(task);

			// Start queue
			if (worker.getState() == Thread.State.NEW) {
				worker.start();
			} else if (worker.getState() == Thread.State.TERMINATED) {
				worker = new WorkerThread();
				worker.start();
			}
		}

		public void clearAll() {
			clearList(activeTasks);
			clearList(pendingTasks);
			clearList(runningTasks);
		}

		/**
		 * Tasks are made inactive before the lists are cleared, so a running task's isActive then
		 * reports false.
		 */
		private void clearList(ArrayList<DownloadTask> tasks) {
			for (int i = 0; i < tasks.size(); i++) {
				DownloadTask task = tasks.get(i);
				task.active = false;
			}
			tasks.clear();
		}

		public void removeTask(DownloadTask task) {
			// The key finds the queued task by id: it is stopped, then dropped from every list.
			int index = activeTasks.indexOf(task);
			if (index != -1)
				activeTasks.get(index).active = false;
			activeTasks.remove(task);
			pendingTasks.remove(task);
			runningTasks.remove(task);
		}

		public DownloadTask findTask(int taskId) {
			DownloadTask task = null;
			try {
				// indexOf gives -1 when nothing matches, get then throws, and the catch turns that
				// into null.
				task = activeTasks.get(activeTasks.indexOf(new DownloadTask(taskId)));
			} catch (Exception e) {}
			return task;
		}

		/**
		 * Polls once a second. It drops running tasks that report inactive and starts pending ones
		 * until AppConfig.maxDownloads are running. Pending tasks that are inactive are discarded.
		 * After ten quiet one-second polls with no active task, the thread ends; enqueue starts a
		 * new one.
		 */
		public class WorkerThread extends Thread {
			public void run() {
				synchronized (this) {
					try {
						ArrayList<DownloadTask> idleTasks = new ArrayList<DownloadTask>();
						for (int idle = 0; idle < 10; idle++) {
							while (activeTasks.size() > 0) {
								// Remove finished tasks
								for (int i = 0; i < runningTasks.size(); i++) {
									DownloadTask task = runningTasks.get(i);
									if (! task.isActive()) // Running to idle
										idleTasks.add(task);
								}

								// Bulk remove
								if (idleTasks.size() > 0) {
									activeTasks.removeAll(idleTasks);
									runningTasks.removeAll(idleTasks);
									idleTasks.clear();
									System.gc();
								}

								// Task start
								while (runningTasks.size() < AppConfig.maxDownloads) {
									if (pendingTasks.size() > 0) {
										DownloadTask task = pendingTasks.remove(0);
										if (task.isActive()) {
											// Pending to run
											runningTasks.add(task);
											task.start();
										} else {
											// Not active
											activeTasks.remove(task);												
										} 
									} else {
										break;
									}
								}

								// Pool to next
								try {
									Thread.sleep(1000);
									// Resetting idle after each busy poll means the ten-poll
									// countdown starts only once activeTasks is empty.
									idle = 0;
								} catch (InterruptedException ie) {
									idle = 0;
								}
							}

							// Wait for a next
							try {
								Thread.sleep(1000);
							} catch (InterruptedException ie) {}
						}
					} catch (Exception e) {}
				}
			}
		}
	}

	// Download finished, conversion next
	public class DownloadTask extends Thread implements DownloadCallbacks {

		// Public
		public boolean active;
		/**
		 * Set to the item's id by resetState, so the queue, notifications and item lookups share
		 * one id.
		 */
		public int taskId;

		/**
		 * Values stored in DownloadItem.rank: TK_INIT is ready to start or resume, TK_FINISH is
		 * done, TK_DOWNLOAD is running and TK_POSTPROC is waiting for conversion.
		 */
		public static final int TK_INIT = 2;
		public static final int TK_FINISH = 1;
		public static final int TK_DOWNLOAD = 4;
		public static final int TK_POSTPROC = 8;

		// Method fields
		private HttpDownloader downloader;
		public DownloadItem item;
		public VideoInfo mediaInfo;
		private StreamFormat primaryStream;
		private StreamFormat audioStream;
		private boolean needsConversion;

		// Status and Variables
		public String speedText;
		public long startOffset;
		public boolean completed;
		public boolean dropped;
		public String errorMessage = "";
		public int errorCode = -1;
		int retryCount;
		public boolean multiPart = false;
		/**
		 * Bytes of earlier parts or streams already counted in item.size; onProgress adds it to
		 * the downloader's per-part progress.
		 */
		private long partOffset;
		long lastTimeMillis;
		private boolean fastMode;
		/**
		 * Changes with the stage reached: D11 or D21 once downloading starts, D12 or D22 after the
		 * first progress. It is logged with any error.
		 */
		private String analyticsTag = "D99";
		private boolean tagSet = false;

		/**
		 * Probe constructor holding only an id, used for equals-based lookups and removals.
		 */
		public DownloadTask(int id) {
			taskId = id;
		}

		public DownloadTask(HttpDownloader http, VideoInfo streams, DownloadItem info) {

			item = info;
			mediaInfo = streams;
			// active starts as the "l.bgf" preference. A task still inactive when the worker
			// reaches it is dropped instead of started.
			active = prefs.getBoolean("l.bgf", false);
			fastMode = DownloadService.this.prefs.getBoolean("pref_down_fast", true);
			primaryStream = streams.getFormat(item.quality);
			int[] formatRow = DownloadManager.findFormatRow(item.quality);

			// A positive fifth value in the format row selects a separate audio stream by that
			// value. It falls back to DownloadManager.audioItag and then to 139. A negative value
			// marks the output for conversion after download.
			if (formatRow != null) {
				if (formatRow[4] > 0) {
					audioStream = streams.getFormat(formatRow[4]);
					if (audioStream == null)
						audioStream = streams.getFormat(DownloadManager.audioItag);
					if (audioStream == null)
						audioStream = streams.getFormat(139);
				} else if (formatRow[4] < 0) {
					needsConversion = true;
				}
			}

			// For type 0 results a missing stream falls back to format 90000. A placeholder format
			// with empty strings is used if that is missing too, so later code can read
			// primaryStream without a null check.
			if (primaryStream == null) {
				if (streams.type == 0) {
					primaryStream = streams.getFormat(90000);
				}
			}

			// Fallback stream
			if (primaryStream == null)
				primaryStream = new StreamFormat(90000, "", "");
			downloader = http;

			// streams.author is filled from HttpDownloader.getCookies when empty and is then
			// passed to the downloader as cookies.
			if (streams.author == null)
				streams.author = HttpDownloader.getCookies(primaryStream.url);

			if (streams.author != null)
				downloader.setCookies(streams.author);

			// Initialize
			downloader.setListener(this);
			// resetState adds the item to the list and sets taskId, so it must run before
			// notifyItemUpdated and before the task is queued.
			resetState();
			notifyItemUpdated(item);
			try {
				FileUtils.createFile(item.getFullPath());
			} catch (Exception e) {}
		}

		/**
		 * addOrUpdateDownload may return a different item (an existing entry or a renamed copy),
		 * so item is reassigned and taskId follows its id.
		 */
		private void resetState() {
			startOffset = 0;
			completed = false;
			dropped = false;
			retryCount = 0;
			item = addOrUpdateDownload(item, false);
			taskId = item.id;
			item.rank = DownloadTask.TK_DOWNLOAD;
		}

		@Override
		public int getStopCode() { return 0; }

		@Override
		public boolean isActive() {
			return active;
		}

		/**
		 * The downloader reports progress within the current part, and multi-part mode adds
		 * partOffset to reach the total. item.fileSize still holds the previous total when the
		 * speed is computed.
		 */
		@Override
		public void onProgress(long progress, long[][] ranges) {
			item.label = null;

			if (! tagSet) {
				if (fastMode)
					analyticsTag = "D12";
				else
					analyticsTag = "D22";
				tagSet = true;
			}

			progress += multiPart ? partOffset : 0;
			long timeMillis = System.currentTimeMillis();
			// Bytes divided by milliseconds is roughly KB/s. Example: 512,000 bytes over 1,000 ms
			// gives 512, shown as "512 KB/s". In bit mode that is 4,096 Kbps, which is 1,024 or
			// more, so it shows as "4.0 Mbps".
			int KBps = (int) ((progress - item.fileSize) / Math.max(1L, timeMillis - lastTimeMillis));
			if (kbpsMode) {
				speedText = String.format("%,d KB/s", KBps);
			} else {
				KBps *= 8;
				if (KBps < 1024) {
					speedText = String.format("%,d Kbps", KBps);
				} else {
					speedText = String.format("%,1.1f Mbps", KBps / 1024d);
				}
			}

			// Progress data
			item.fileSize = progress;

			if (multiPart) {
				// Ranges from the downloader cover the current part only. Each range's position
				// and end are shifted by an equal share of partOffset so the bars reflect the
				// whole download.
				long partStep = partOffset / ranges.length;
				item.ranges = new long[ranges.length][3];
				for (int i = 0; i < ranges.length; i++) {
					item.ranges[i][0] = ranges[i][0];
					item.ranges[i][1] = ranges[i][1] + partStep;
					item.ranges[i][2] = ranges[i][2] + partStep;
				}
			} else {
				// Update data
				if (item.ranges != ranges)
					item.ranges = ranges;
			}

			// Update UI
			if (timeMillis - lastTimeMillis != 0) {
				// The notification is refreshed only when the clock has moved since the last
				// update. The update is skipped once the item is finished, and the ongoing
				// notification is shown only while the task is active.
				lastTimeMillis = timeMillis;
				// Post tasks to Main Thread
				handler.post(new Runnable() { public void run() {
					if (item != null) {
						if (item.rank == TK_FINISH)
							return;

						notifyItemUpdated(item);
						String percent = "N/A";
						if (item.size != 0)
							percent = String.valueOf((int) (item.fileSize * 100 / item.size));
						String text = String.format(
							"%s/%s (%s%%, %s)",
							DownloadService.formatSize(item.fileSize),
							DownloadService.formatSize(item.size), percent, speedText
						);
						if (active) {
							notifications.updateNotification(
								item, text, true
							);
						}
					}
				}});
			}
		} // end of onProgress

		/**
		 * Any exception from the download goes to handleError and skips finish, so an item that
		 * fails is never marked complete.
		 */
		public void run() {
			notifyConnecting();
			try {
				downloadFile();
				finish();
			} catch (Exception e) {
				handleError(e);
			}
		}

		/**
		 * Starting the clock here makes the first speed reading cover the time since connecting.
		 */
		private void notifyConnecting() {
			notifications.notifyProgress(item, getString(R.string.connecting_server));
			lastTimeMillis = System.currentTimeMillis();
		}

		/**
		 * prepareFile records the bytes already on disk as startOffset, so each download resumes
		 * where the file ends.
		 */
		private void downloadFile() throws Exception {
			String fullPath = item.getFullPath();
			File fileTarget;

			try {
				fileTarget = prepareFile(fullPath);
			} catch (Exception e) {
				throw e;
			}

			// Don't re-download a complete file
			if (! (item.size == 0 || item.size != fileTarget.length())
				|| ! item.visible
			) {
				audioStream = null;

			} else {
				// With a separate audio stream, the video goes to <base>.m4v and the audio to
				// <base>.m4a, leaving the final file for conversion.
				if (audioStream != null)
					fileTarget = prepareFile(String.format(
						"%s/%s.%s",
						item.folder, item.getBaseName(), getString(R.string.ext_m4v)));

				item.label = null;
				// Connection count
				int numbers = 0;
				// Fast mode downloads in segments over several connections: "pref_down_conn_wifi"
				// on Wi-Fi (default 4), otherwise "pref_down_conn_mobile" (default 2).
				if (fastMode) {
					analyticsTag = "D11";
					if (NetworkUtils.getNetworkType(getApplicationContext()) == ConnectivityManager.TYPE_WIFI)
						numbers = Integer.parseInt(prefs.getString("pref_down_conn_wifi", "4"));
					else
						numbers = Integer.parseInt(prefs.getString("pref_down_conn_mobile", "2"));
				} else {
					analyticsTag = "D21";
				}

				// Resume
				downloader.setResumeOffset(startOffset);

				// Primary stream
				try {
					// A stream that lists several urls is fetched part by part into
					// <base>_<i>.<ext>, each resuming from its own length. item.index and
					// item.retries give the "#index/retries" shown in the notification title, and
					// index returns to -1 after the last part.
					ArrayList<String> items = primaryStream.getItems();
					if (items != null) {
						multiPart = true;
						item.index = 0;
						item.retries = items.size();
						for (int i = 0; i < items.size(); i++) {
							item.index++;
							File tempFile = prepareFile(String.format("%s/%s_%d.%s", item.folder, item.getBaseName(), i, item.getExtension()));
							long size = tempFile.length();
							downloader.setResumeOffset(size);							
							try {
							if (fastMode) {
								downloader.downloadSegmented(items.get(i), tempFile, numbers);
							} else {
								downloader.downloadResumable(items.get(i), tempFile);
							}
							} catch (HttpStatusException hsx) {
								// 416 is taken as "nothing left to fetch": size and fileSize are
								// set to startOffset, so finish sees a complete file. Example:
								// resuming at 8,000 bytes gives both values 8,000.
								if (hsx.statusCode == 416) { // range not satisfiable
									item.fileSize = item.size = startOffset;
								} else {
									throw hsx;
								}
							}
						}
						item.index = -1;
					} else {						
						if (fastMode) {
							downloader.downloadSegmented(primaryStream.url, fileTarget, numbers);
						} else {						
							downloader.downloadResumable(primaryStream.url, fileTarget);
						}
					}
				} catch (HttpStatusException hsx) {
					if (hsx.statusCode == 416) { // range not satisfiable
						item.fileSize = item.size = startOffset;
					} else {
						throw hsx;
					}
				}

				// Audio stream downloading, check size first
				if (audioStream != null && item.size == item.fileSize) {
					// multiPart makes onTotalLength add the audio length to item.size and makes
					// onProgress offset by the video bytes.
					multiPart = true;
					File adtsFile = prepareFile(String.format(
						"%s/%s.%s",
						item.folder, item.getBaseName(),
						getString(R.string.ext_m4a)
					));

					long audioOffset = adtsFile.length();
					downloader.setResumeOffset(audioOffset);
					try {
						if (fastMode) {
							downloader.downloadSegmented(audioStream.url,
								adtsFile, numbers);
						} else {
							downloader.downloadResumable(audioStream.url,
								adtsFile);
						}
					} catch (HttpStatusException hsx) {
						if (hsx.statusCode == 416) { // range not satisfiable
							item.fileSize = item.size = startOffset;
						} else {
							throw hsx;
						}
					}
				}
			}
		}

		// Subtitle
		private void fetchSubtitles() {
			// The subtitle language is "pref_down_cap_l", else the device language, else "en". The
			// .smi file goes beside the media, and enabled records whether the download succeeded.
			try {
				SubtitleDownloader subtitleDLer = new SubtitleDownloader(mediaInfo.id);
				Locale locale = DownloadService.this.getResources().getConfiguration().locale;
				String langCode = DownloadService.this.prefs.getString("pref_down_cap_l",
					(locale != null && locale.getLanguage() != null) ? locale.getLanguage() : "en");
				item.enabled = subtitleDLer.downloadSubtitles(
					langCode, String.format(
						"%s/%s.smi", item.folder, item.getBaseName()),
						mediaInfo.subtitle
					);
			} catch (Exception e) {}
		}

		/**
		 * Builds a user message and an errorCode, then resets the item so it can be resumed and
		 * logs the failure. HTTP errors give errorCode 0. HTTP codes other than 401, 403 and 404
		 * keep errorMessage's previous value. IOExceptions give 2 for an unwritable folder and 1
		 * for a full disk; other IOExceptions with a message keep the previous code.
		 */
		private void handleError(Exception e) {
			String analyticsMessage = e.toString();
			String statusCode = null;

			if (e instanceof HttpStatusException) {
				statusCode = String.valueOf(((HttpStatusException) e).statusCode);
				switch (((HttpStatusException) e).statusCode) {
				case 401:	// Unauthorized, session is out of date
					errorMessage = getString(R.string.session_is_out_of_date);
					break;
				case 403:
					errorMessage = getString(R.string.encrypted_might_not_downloadable);
					// A 403 on a stream labelled with "*" while the extractor cache key is set
					// counts toward AppConfig.counter. The first such error sets it to 1. The
					// second sets -1 and flips "l.yt_djs", removing "l.dxjf" and "l.dxju" when the
					// flag was true.
					if (primaryStream.label != null
						&& primaryStream.label.charAt(0) == '*'
						&& YouTubeExtractor.cacheKey != null
					) {
						analyticsMessage = String.format(
							"403_%s/%s_%s", YouTubeExtractor.cacheKey, Build.VERSION.SDK_INT, Build.MODEL);
						
						if (analytics != null) {
							analytics.logTyped((byte) 64, 
									String.format("F_403_%s", YouTubeExtractor.cacheKey));
						}

						// Check count
						if (AppConfig.counter == 0) {
							AppConfig.counter = 1;
						} else {
							AppConfig.counter = -1;
							boolean atFirst = prefs.getBoolean("l.yt_djs", true);
							prefs.putBoolean("l.yt_djs", ! atFirst);
							if (atFirst) {
								prefs.remove("l.dxjf").remove("l.dxju");
							}
							prefs.commit();
						}
					} else {
						analyticsMessage = String.format("403/%s", primaryStream.url);
					}
					break;
				case 404:
					errorMessage = getString(R.string.file_not_found);
					break;
				}


				// The failed result is removed from the resolver before the status is shown.
				if (resolver != null)
					resolver.removeItem(mediaInfo);
				errorCode = 0;

			} else {
				// Get log message
				errorMessage = e .getLocalizedMessage() != null ? e .getLocalizedMessage() : e .toString();
				statusCode = e .toString().replace("Exception", "E").replace("java.", "");
				if (e instanceof MalformedURLException) {
					analyticsMessage = String.format("MUE:%s/%d_%s", primaryStream.url, item.type, item.url);
					errorCode = 0;

				} else if (e instanceof IOException) {
					// Check Read only
					String s = e .getMessage();
					if (s != null) {
						if (s.contains("EACCES")
							| s.contains("ENOENT")
							| s.contains("EROFS")
							| s.contains("Permission denied")
						) {
							errorMessage = String.format(
								"[%s] %s\n%s\n\n%s\n%s\n : %s",
								getString(R.string.error),
								getString(R.string.not_writable),
								item.folder,
								getString(R.string.please_change_folder),
								getString(R.string.please_disconnect_from_pc), s
							);
							errorCode = 2;

						} else if (s.contains("ENOSPC")
							|| s.contains("No space")
						) {
							errorMessage = getString(R.string.no_space_left);
							errorCode = 1;
						}
					} else {
						errorCode = 0;
					}
				} else {
					errorCode = 0;
				}
			}

			errorMessage = String.format("%s: %s", getString(R.string.interrupted), errorMessage);
			postStatus(item, errorMessage);
			item.rank = DownloadTask.TK_INIT;

			// Check offset of file
			long fileSize = getPartialSize(item);
			// Example: 6,000 bytes on disk give fileSize 5,999. A size of 1 or less, or -1 for a
			// missing file, gives 0.
			item.fileSize = fileSize > 1 ? fileSize - 1 : 0;

			Bundle dat = new Bundle();
			dat.putString("msg", errorMessage);
			notifyItemUpdated(item);
			// Code -1 marks an error for the forwarded delegate; finish sends code 1 for a
			// completion.
			statusForwarder.onError(-1, errorMessage + "\n : " + item.getFullPath());
			active = false;

			// Analyze error
			if (analytics != null)
		    	analytics.logEventSimple(analyticsTag, analyticsMessage, item.url);

			String url;
			String eosUrl = String.format("%s/%s", item.url, statusCode);
			// The url and status code are cut to 100 characters before being logged.
			if (eosUrl.length() > 100) {
				url = eosUrl.substring(0, 100);
			} else {
				url = eosUrl;
			}

			// Log spend
			if (analytics != null)
				analytics.logVirtualCurrencySpend(mediaInfo, item.quality, true, url, DownloadService.this);
		}

		/**
		 * A download counts as complete only when its size is known and fully received. A separate
		 * audio stream or a needed conversion leads to TK_POSTPROC; otherwise onDownloadFinished
		 * marks it TK_FINISH. An incomplete download is dropped while the task is active and
		 * cancelled otherwise, and either way it returns to TK_INIT.
		 */
		private void finish() {
			item.ranges = null;
			String currency = null;
			int cancel = 0;
			if (item.size != 0 && item.fileSize == item.size) {
				completed = true;

				// Post processing
				if (audioStream != null || needsConversion) {
					item.rank = DownloadTask.TK_POSTPROC;
					String msg = String.format(
						"%s %s",
						getString(R.string.in_postprocessing),
						getString(R.string.please_wait)
					);
					item.label = msg;
					notifications.updateNotification(item, msg, true);

				} else {
					onDownloadFinished(item, true);
				}

				// Tracker
				if (primaryStream.label != null
					&& primaryStream.label.startsWith("*")
					&& YouTubeExtractor.cacheKey != null && analytics != null)
					analytics.logTyped((byte) 64, String.format("S_%s", YouTubeExtractor.cacheKey));

				// Subtitle
				if (mediaInfo.subtitle != null
					&& prefs.getBoolean("pref_down_cap", true))
					fetchSubtitles();

			} else {
				if (active) {
					// Dropped
					dropped = true;
					currency = "Dropped";
					String txt = String.format(
						"%s: %,d / %,d KB",
						getString(R.string.interrupted),
						item.fileSize / 1024, item.size / 1024
					);
					postStatus(item, txt);
					cancelTask(taskId, false);
					item.rank = DownloadTask.TK_INIT;

					// Analysis
					if (primaryStream.label != null
						&& primaryStream.label.charAt(0) == '*'
						&& YouTubeExtractor.cacheKey != null && analytics != null)
						analytics.logTyped((byte) 64, String.format("S_%s", YouTubeExtractor.cacheKey));

				} else {
					// Canceled
					cancel = -1;
					postStatus(item, "Canceled");
					cancelTask(taskId, false);
					item.rank = DownloadTask.TK_INIT;

					// Analysis
					if (primaryStream.label != null
						&& primaryStream.label.charAt(0) == '*'
						&& YouTubeExtractor.cacheKey != null && analytics != null)
						analytics.logTyped((byte) 64, String.format("S_%s", YouTubeExtractor.cacheKey));
				}
			}

			YouTubeExtractor.cacheKey = null;
			item.label = null;
			notifyObservers();
			// A finished single-url download reports completion through the forwarder. A finished
			// multi-part one goes to the converter with -8 to join its parts.
			if (item.rank == TK_FINISH) {
				if (primaryStream.getItems() == null) {
					statusForwarder.onError(1, getString(R.string.completed) + "\n : " + item.getFullPath());
				} else {
					item.rank = TK_POSTPROC;
					item.label = getString(R.string.in_postprocessing);
					ConverterLauncher.convertItem(DownloadService.this, -8, item);
				}

			} else if (item.rank == TK_POSTPROC) {
				int[] convertFormat = DownloadManager.findFormatRow(item.quality);
				item.rank = TK_POSTPROC;
				item.label = getString(R.string.in_postprocessing);
				ConverterLauncher.convertItem(
					DownloadService.this,
					primaryStream.getItems() == null ? convertFormat[4] : -8,
					item
				);

				// Keep list
				addPostProcess(item);
			}

			active = false;

			// Log spend
			if (analytics != null && cancel == 0)
				analytics.logVirtualCurrencySpend(mediaInfo, item.quality, true, currency, DownloadService.this);
		}

		/**
		 * The length on disk becomes both the resume point and the current progress; a new empty
		 * file gives 0 for both.
		 */
		private File prepareFile(String path) {
			File f = FileUtils.createFile(path);
			item.fileSize = startOffset = f.length();
			return f;
		}

		/**
		 * The comparison with item.size uses size divided by SizeUnits.divisor(). Any exception
		 * while updating pauses the task.
		 */
		@Override
		public void onTotalLength(long size) {
			try {
				// The size is updated and saved only when the reported length
				// differs. In multi-part mode the earlier total becomes partOffset before the new
				// length is added. Parts of 3,000 and then 2,000 bytes give partOffset 3,000 and
				// size 5,000, so 500 bytes into the second part shows as 3,500.
				if (item.size != size / SizeUnits.divisor()) {
					if (multiPart) {
						partOffset = item.size; // By recent subitem's size
						item.size += size;
					} else {
						item.size = size;
					}

					// Save the new size
					saveSize(item);
				}

				notifyItemUpdated(item);
				if (active) {
					notifications.notifyProgress(
						item,
						String.format(
							"%s/%s",
							DownloadService.formatSize(item.fileSize),
							DownloadService.formatSize(item.size)
						)
					);
				}

			} catch (Exception e) {
				pauseTask(item);
			}
		}

		/**
		 * Only taskId is compared, so a probe task built from an id finds the real one in the
		 * queue lists.
		 */
		public boolean equals(Object o) {
			return (o instanceof DownloadTask && taskId == ((DownloadTask) o).taskId);
		}

		/**
		 * Status is shown only while active. Code 1000 shows a retry count. Code 10 shows merge
		 * progress as one range from 0 to 100, so the notification draws a single bar at that
		 * percentage.
		 */
		@Override
		public void onStatus(int what, Bundle message) {
			String text = null;
			if (active) {
				switch (what) {
				case 1000:
					text = String.format("%s (%d)",
							getString(R.string.retrying),
							message.getInt("prg"));
					break;
				case 10:
					int progress = message.getInt("prg");
					text = String.format("%s (%d%%)",
							getString(R.string.merging_files),
							progress);
					item.ranges = new long[1][3];
					item.ranges[0][0] = 0;
					item.ranges[0][1] = progress;
					item.ranges[0][2] = 100;
					break;
				}

				if (text != null) {
					notifications.notifyProgress(item, text);
					item.label = text;
					notifyItemUpdated(item);
				}
			}
		}
	}

	/**
	 * Manages per-item download notifications, keyed by item id, and the playback notification
	 * with id 412. The first ongoing notification while none is in the foreground puts the service
	 * in the foreground, and foregroundId records which one.
	 */
	public class NotificationHelper {

		// Variables
		private long foregroundSince;
		private int textColor;
		public NotificationManagerCompat compat = NotificationManagerCompat.from(DownloadService.this);
		private final int iconWidth;
		private final int iconHeight;

		static final String CHANNEL_ID = "downloads";

		public void clearAll() {
			notificationEntries.clear();
			if (foregroundId != -1)
				stopNotification(foregroundId);
			compat.cancelAll();
		}

		/**
		 * The channel is needed from SDK 26. Title text color is read only below SDK 21, where the
		 * remote views set it by hand. The large-icon size is used to scale artwork.
		 */
		public NotificationHelper() {
			// Since Android 8 a notification shows only in a channel.
			if (Build.VERSION.SDK_INT >= 26)
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

			// Cache colors
			if (Build.VERSION.SDK_INT < 21)
				textColor = ViewUtils.getNotificationTextColor(DownloadService.this);

			iconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
			iconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		}

		// Foreground service
		void showForeground(int id, Notification notification) {
			// foregroundId is set before startForeground so later updates for this id are treated
			// as foreground.
			foregroundId = id;
			startForeground(id, notification);
		}

		void stopNotification(int id) {
			stopForeground(id, true);
		}

		/**
		 * Resets foregroundId so the next ongoing notification can take the foreground, then
		 * leaves the foreground state.
		 */
		void stopForeground(int id, boolean removeNotification) {
			foregroundId = -1;
			DownloadService.this.stopForeground(removeNotification);
		}

		private void notifyProgress(DownloadItem item, String desc) {
			updateNotification(item, desc, true);
		}

		// Update
		private void updateNotification(DownloadItem item, String desc, boolean ongoing) {

			// Display
			int icon = ongoing
				? R.drawable.d_icon_download
				: R.drawable.d_icon_download_complete;

			// Ongoing updates reuse the stored entry, so the notification keeps the time it first
			// appeared. A final notification gets the current time and is not stored.
			NotificationEntry entry = new NotificationEntry(item.id);
			if (ongoing) {
				int idx = notificationEntries.indexOf(entry);
				if (idx != -1) {
					entry = notificationEntries.get(idx);
				} else {
					entry = new NotificationEntry(item.id, System.currentTimeMillis());
					notificationEntries.add(entry);
				}
			} else {
				entry.timestamp = System.currentTimeMillis();
			}

			String title;
			// index is 0 or more only during a multi-part download, giving titles like "clip.mp4
			// #2/5".
			if (item.index >= 0) {
				title = item.fileName + " #" + item.index + "/" + item.retries;

			} else {
				title = item.fileName;
			}

			// Remote view
			RemoteViews remoteView = buildRemoteViews(item, desc, entry, icon);

			// Intent
			Intent intent = new Intent(DownloadService.this, TubeMate.class);
			intent.setAction("tm.L");
			PendingIntent pending = PendingIntent.getActivity(
				DownloadService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE
			);

			// Build
			Notification notification = null;
			// On SDK 14 or later the compat builder is tried first. A failure there, or an older
			// SDK, falls back to the legacy Notification constructor with the same icon, title and
			// time.
			if (Build.VERSION.SDK_INT >= 14) {
				try {
					NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, CHANNEL_ID)
					.setSmallIcon(icon)
					.setWhen(entry.timestamp)
					.setTicker(title)
					.setContentIntent(pending);

					if (remoteView != null)
						builder.setContent(remoteView);
					else
						builder
							.setContentTitle(title)
							.setContentText(desc);
					notification = builder.build();
				} catch (Exception e) {}
			}

			// Legacy
			if (notification == null) {
				notification = new Notification(icon, title, entry.timestamp);

				// Next, set the action for the Intent
				notification.contentIntent = pending;
				notification.contentView = remoteView;
			}

			// Ongoing notifications cannot be swiped away. Final ones alert once and play the
			// default sound only when "pref_ui_noti_sound" is on.
			if (ongoing) {
				notification.flags = Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
				if (prefs.getBoolean("pref_ui_noti_sound", false))
					notification.defaults |= Notification.DEFAULT_SOUND;
			}

			// Update
			if (ongoing && foregroundId == -1) {
				showForeground(item.id, notification);

			} else {
				try {
					compat.notify(item.id, notification);
				} catch (Exception e) {}
			}
		} // end of updateNotification

		/**
		 * Returns null when the item has no ranges, so the caller falls back to a plain title and
		 * text. One layout is chosen per range count from 1 to 5, and noti_6 for six or more.
		 */
		private RemoteViews buildRemoteViews(DownloadItem item, String desc, NotificationEntry entry, int icon) {
			RemoteViews remoteView = null;
			final long ranges[][] = item.ranges;

			// Progress
			if (ranges != null) {
				if (entry.lastProgress != ranges) {
					entry.lastProgress = ranges;
				}

				// Inflate & update
				switch (ranges.length) {
				case 1:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_1);
					break;
				case 2:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_2);
					break;
				case 3:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_3);
					break;
				case 4:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_4);
					break;
				case 5:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_5);
					break;
				default:
					remoteView = new RemoteViews(getPackageName(), R.layout.noti_6);
					break;
				}

				// Controls
				remoteView.setTextViewText(R.id.noti_tv_title, item.fileName);
				if (Build.VERSION.SDK_INT < 21)
					remoteView.setTextColor(R.id.noti_tv_title, textColor);

				for (int j = 0; j < ranges.length && j < 6; j++) {
					int progressId = R.id.noti_progress_1;
					switch (j) {
					case 0:
						progressId = R.id.noti_progress_1;
						break;
					case 1:
						progressId = R.id.noti_progress_2;
						break;
					case 2:
						progressId = R.id.noti_progress_3;
						break;
					case 3:
						progressId = R.id.noti_progress_4;
						break;
					case 4:
						progressId = R.id.noti_progress_5;
						break;
					case 5:
						progressId = R.id.noti_progress_6;
						break;
					}
					// Each bar shows (position minus start) times 100 over (end minus start).
					// Example: range [0, 250, 1000] gives 25. A zero-length range leaves its bar
					// unset, and ranges beyond six are not drawn.
					final long total = ranges[j][2] - ranges[j][0];
					if (total != 0)
						remoteView.setProgressBar(
							progressId, 100,
							(int) ((ranges[j][1] - ranges[j][0]) * 100 / total),
							false
						);
				}

				// Description
				remoteView.setTextViewText(R.id.noti_tv_desc, desc);

				// Clock
				try {
					remoteView.setTextViewText(
						R.id.noti_tv_clock,
						new SimpleDateFormat("HH:mm", AppConfig.locale).format(System.currentTimeMillis())
					);
				} catch (Exception ex) {}

				// Icon
				remoteView.setImageViewResource(R.id.noti_icon, icon);
			}
			return remoteView;
		}

		/**
		 * The entry is dropped so a later ongoing update starts with a new time. A notification
		 * that holds the foreground also ends the foreground state.
		 */
		public void cancelNotification(int id) {
			notificationEntries.remove(new NotificationEntry(id));
			if (foregroundId == id)
				stopNotification(id);
			else
				try {
					compat.cancel(id);
				} catch (Exception e) {}
		}

		/**
		 * Only acts while playback is shown (foregroundSince not -1), and removes notification 412
		 * by leaving the foreground or cancelling it.
		 */
		public void clearPlayback() {
			if (foregroundSince != -1) {
				if (foregroundId == 412)
					stopNotification(412);
				else
					try {
						compat.cancel(412);
					} catch (Exception e) {}
				foregroundSince = -1;
			}
		}

		/**
		 * All actions share request code 1 but differ by action string, so the system keeps them
		 * as separate pending intents. onStartCommand dispatches on that action.
		 */
		private NotificationCompat.Action createAction(int iconId, String title, String action) {
			Intent intent = new Intent(DownloadService.this, DownloadService.class);
			intent.setAction(action);
			PendingIntent pi = PendingIntent.getService(DownloadService.this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			return new NotificationCompat.Action.Builder(iconId, title, pi).build();
		}

		/**
		 * The start time is set only when playback is not already shown, so refreshes keep the
		 * original time. Artwork given by ART_URI is loaded; otherwise the ALBUM_ART bitmap from
		 * the metadata is used.
		 */
		public void showPlayback() {
			// Check playback started
			if (foregroundSince == -1)
				foregroundSince = System.currentTimeMillis();

			// Get active metadata
			MediaMetadataCompat metadata = player.getMetadata();
			if (metadata != null) {
				if (Build.VERSION.SDK_INT >= 7) {
					try {
						String artUri = metadata.getString("android.media.metadata.ART_URI");
						if (artUri != null) {
							loadArtwork(metadata, artUri);
						} else {
							showMediaNotification(metadata, metadata.getBitmap("android.media.metadata.ALBUM_ART"));
						}
					} catch (Exception e) {}
				} else {
					// Legacy
					Intent intent = new Intent(DownloadService.this, TubeMate.class);
					intent.setAction("tm.P");
					PendingIntent pending = PendingIntent.getActivity(
							DownloadService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

					// Duration and position are turned from milliseconds into seconds for the
					// "current / total" text.
					int totalTime = player.getDuration() / 1000;
					int currentTime = totalTime != 0 ? (int)player.getCurrentPosition() / 1000 : 0;

					String s = String.format("%s / %s",
							StringUtils.formatDuration(currentTime),
							StringUtils.formatDuration(totalTime));
					Notification notification = new NotificationCompat.Builder(DownloadService.this, CHANNEL_ID)
							.setSmallIcon(R.drawable.ic_media_play)
							.setWhen(foregroundSince)
							.setTicker(metadata.getString("android.media.metadata.TITLE"))
							.setContentIntent(pending)
							.setContentTitle(metadata.getString("android.media.metadata.TITLE"))
							.setContentText(s).build();
					notification.flags = Notification.FLAG_ONGOING_EVENT;

					// Play Item 
					if (foregroundId == -1)
						showForeground(412, notification);
					else
						compat.notify(412, notification);
				}
			}
		} // end of showPlayback

		/**
		 * A cached bitmap returned by load is shown at once. Otherwise the callback scales the
		 * loaded image to the large-icon size with the given corner values, or shows the play icon
		 * when loading fails.
		 */
		private void loadArtwork(final MediaMetadataCompat metadata, String source) {
			LoadCallback callback = new LoadCallback() {
				@Override
				public boolean isVisible() {
					return true;
				}

				@Override
				public void onLoaded(Bitmap bitmap) {
					Bitmap big = ViewUtils.scaleBitmap(bitmap, iconWidth, iconHeight, 12, 12, true);
					showMediaNotification(metadata, big);
				}

				@Override
				public void onLoadFailed(ImageRequest request, ImageSource source) {
					showMediaNotification(metadata, BitmapFactory.decodeResource(DownloadService.this.getResources(), R.drawable.ic_media_play));
				}
			};
			ImageRequest request = new ImageRequest(callback);
			if (source.startsWith("http"))
				request.addSource(new UrlImageSource(source));
			else
				request.setPath(source);

			Bitmap bitmap = ImageLoader.getInstance().load(request);
			if (bitmap != null) {
				showMediaNotification(metadata, bitmap);
			}
		}

		/**
		 * Shows previous, play or pause, next and close; the compact view keeps actions 1 to 3.
		 * The notification is ongoing and shows a chronometer only while playing. Its when is now
		 * minus the position, so 30,000 ms into a track the chronometer starts at 0:30.
		 */
		private void showMediaNotification(MediaMetadataCompat metadata, Bitmap artwork) {
			Intent intent = new Intent(DownloadService.this, TubeMate.class);
			intent.setAction("tm.P");
			PendingIntent pending = PendingIntent.getActivity(
					DownloadService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			// Playback controls
			PlaybackStateCompat playbackState = player.getPlaybackState();
			NotificationCompat.Action playAction = null;
			if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
				playAction = createAction(
						R.drawable.ic_pause_white_24dp, "Pause", "pause");
			} else {
				playAction = createAction(
						R.drawable.ic_play_white_24dp, "Play", "play");
			}

			// Dismiss intent
			Intent dismissIntent = new Intent(DownloadService.this, DownloadService.class);
			dismissIntent.setAction("closePlayer");
			PendingIntent.getService(getApplicationContext(), 1, dismissIntent, PendingIntent.FLAG_IMMUTABLE);

			Notification notification = new NotificationCompat.Builder(DownloadService.this, CHANNEL_ID)
				.setContentIntent(pending)
				.setPriority(0)
				.setVisibility(1)
				.setCategory("transport")
				.setContentTitle(metadata.getString("android.media.metadata.TITLE"))
				.setContentText(metadata.getString("android.media.metadata.TITLE"))
				.setTicker(metadata.getString("android.media.metadata.TITLE"))
				.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
				.setWhen(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ? System.currentTimeMillis() - playbackState.getPosition() : 0)
				.setShowWhen(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
				.setUsesChronometer(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING)
				.setSmallIcon(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ?
						R.drawable.ic_play_white_24dp :
				R.drawable.ic_pause_white_24dp)
				.setAutoCancel(false)
				.addAction(createAction(R.drawable.ic_skip_previous_white_24dp, "Play Previous", "playPrevious"))
				.addAction(playAction)
				.addAction(createAction(R.drawable.ic_skip_next_white_24dp, "Play Next", "playNext"))
				.addAction(createAction(R.drawable.ic_x_dark, "Close", "closePlayer"))
				.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(player.getSessionToken()).setShowActionsInCompactView(1, 2, 3))
				.setLargeIcon(artwork).build();

			// Play Item 
			if (foregroundId == -1)
				showForeground(412, notification);
			else
				compat.notify(412, notification);
		} // end of showMediaNotification

		// Helper class
		public class NotificationEntry {
			/**
			 * Entries match by notification id, so a probe made from an id finds or removes the
			 * stored entry. lastProgress holds the last ranges array drawn.
			 */
			public NotificationEntry(int id) {
				notificationId = id;
			}
			public int notificationId;
			@Override
			public boolean equals(Object o) {
				return (o instanceof NotificationEntry && notificationId == ((NotificationEntry) o).notificationId) 
						|| super.equals(o);
			}
			public NotificationEntry(int id, long time) {
				notificationId = id;
				timestamp = time;
			}
			public long timestamp;
			public long[][] lastProgress;
		}
	}

	/**
	 * Stored on the service but read and written only by NotificationHelper, holding one entry per
	 * ongoing download notification.
	 */
	public ArrayList<NotificationHelper.NotificationEntry> notificationEntries = new ArrayList<NotificationHelper.NotificationEntry>();
	/**
	 * Created with the service on the main thread, so posted runnables run on the main thread,
	 * where notification and observer updates are made.
	 */
	Handler handler = new Handler();	

	/** Forwards download events
	 */
	class StatusForwarder implements ErrorCallback {
		/**
		 * One delegate at a time: setting replaces the previous one, and clearing works only for
		 * the callback currently set.
		 */
		private ErrorCallback delegate;
		public void setDelegate(ErrorCallback delegate) {
			this.delegate = delegate;
		}
		public void clearDelegate(ErrorCallback callback) {
			if (delegate == callback)
				delegate = null;
		}
		@Override
		public void onError(int code, String message) {
			if (delegate != null)
				delegate.onError(code, message);
		}
	}

	/**
	 * Id of the notification holding the foreground, or -1 when none does; updateNotification and
	 * showPlayback read it to choose between startForeground and a plain notify.
	 */
	private int foregroundId = -1;
}
