/*
 * Keeps the app's playlists in memory and mirrors each one to a tab-separated ".plist" file in the
 * app directory's playlist folder. One shared instance holds the full list, a short recent list
 * and the registered listeners. Methods that change playlists save the affected file and then call
 * onPlaylistsChanged on every listener. load must run first, because playlists stays null until
 * then and most other methods iterate it. The dialog methods let the user pick an existing
 * playlist or create a new one for a batch of queue entries; both paths add the entries and save.
 */
package zendenia.tubemate.v2.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valrolin.media.SongTags;
import com.valrolin.util.FileUtils;
import com.valrolin.util.Logger;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.download.DownloadManager;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.SelectableAdapter;
import zendenia.tubemate.model.VideoInfo;
import zendenia.tubemate.v4.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

public class PlaylistManager {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static PlaylistManager instance = new PlaylistManager();
	
	public List<Playlist> playlists;
	/**
	 * After load, slot 0 holds the daily playlist; addRecent inserts behind it and caps the list
	 * at four.
	 */
	public List<Playlist>	  recentPlaylists     = new ArrayList<>();
	public List<PlaylistListener> listeners = new ArrayList<>();

	private PlaylistManager () {}

	public static PlaylistManager getInstance () {
		return instance;
	}

	/**
	 * Rebuilds playlists from scratch on each call: the daily playlist first, then every .plist
	 * file that loadPlaylist can read, in the order listFiles returns them. If the folder is
	 * missing it is created and only the daily playlist is present. Listeners are notified once,
	 * at the end.
	 */
	public void load(Context ctx, List<DownloadItem> sortedItems, Playlist dailyPlaylist) {
		playlists = new ArrayList<>();

		playlists.add(dailyPlaylist);

		// Guard keeps repeated load calls from adding the daily playlist to the recent list twice.
		if (recentPlaylists.indexOf(dailyPlaylist)<0) {
			recentPlaylists.add(dailyPlaylist);
		}

		File pldir = new File(String.format("%s/playlist", AppConfig.appDir));

		if (!pldir.exists()) {
			pldir.mkdir();
		} else {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name != null && name.endsWith(".plist");
				}
			};
			File[] files = pldir.listFiles(filter);
			if (files != null) {
				for (File f : files) {

					Playlist pl = loadPlaylist(ctx, f, sortedItems);
					if (pl != null) playlists.add(pl);
				}
			}
		}

		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public void removeListener(PlaylistListener pc) {
		listeners.remove(pc);
	}

	public void addListener(PlaylistListener pc) {
		listeners.add(pc);
	}

	/**
	 * Inserts at index 1 so slot 0 stays fixed, which requires the list to already hold an
	 * element. Example: recent [D,A,B,C] plus E becomes [D,E,A,B,C], then remove(4) drops C. A
	 * playlist already in the list keeps its place.
	 */
	public void addRecent(Playlist pl) {
		if (!recentPlaylists.contains(pl)) {
			recentPlaylists.add(1, pl);
		}
		if (recentPlaylists.size() > 4) {
			recentPlaylists.remove(4);
		}
	}

	/**
	 * Each download item is wrapped in a QueueEntry and removed from every playlist; only
	 * playlists where removal succeeded are saved.
	 */
	public void removeVideos (List<DownloadItem> items) {
		for (DownloadItem dm : items) {
			for (Playlist pl : playlists) {
				QueueEntry pe = new QueueEntry(dm);
				if (pl.removeItem(pe)) {
					save(pl);
				}
			}
		}

		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public void removeItems(Playlist pl, List<QueueEntry> items) {
		// Matches by equals, so each stored playlist equal to pl is trimmed and saved.
		for (Playlist p : playlists) {
			if (p.equals(pl)) {
				p.removeItems(items);
				save(p);
			}
		}
		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public void deletePlaylists(List<Playlist> items) {
		for (Playlist pl : items) {
			// for playlist
			playlists.remove(pl);
			// Runs on every pass but removes the whole batch the first time; later passes change
			// nothing.
			recentPlaylists.removeAll(items);
			// With recentlist

			deletePlaylist(pl);
		}

		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public void addPlaylist(Playlist pl) {
		playlists.add(pl);
		addRecent(pl);
		save(pl);

		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public void notifyListeners() {
		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	public List<Playlist> getPlaylists() {
		return playlists;
	}

	public List<Playlist> getRecentPlaylists() {
		return recentPlaylists;
	}

	/**
	 * Returns without writing when the modified flag is set. Writing happens on a new thread, so
	 * the file may not be complete when this method returns, and write failures are swallowed.
	 * Layout: a position line, then one line per entry, either S with info type, video id, file
	 * name, format code and optional subtitle, or L with a path.
	 */
	public void save(final Playlist playlist) {
		if (playlist.modified)
			return;

		new Thread() {

			@Override
			public void run() {
				PrintWriter writer = null;
				try {
					String filename = playlist.name;
					File plist = new File(String.format("%s/playlist/%s.plist", AppConfig.appDir, FileUtils.sanitizeFileName(filename)));

					writer = new PrintWriter(new FileWriter(plist));
					// loadPlaylist reads this first line with Integer.parseInt, so it must stay a
					// bare integer.
					writer.println(String.valueOf(playlist.position));

					for (QueueEntry pli : playlist) {
						if (pli.kind==QueueEntry.KIND_REMOTE) {
							// Tabs in the file name become spaces because loadPlaylist splits each
							// line on tabs.
							String line = String.format("S\t%d\t%s\t%s\t%d%s",
								pli.infoType,
								pli.videoId,
								pli.fileName.replace('\t', ' '),
								pli.formatCode,
								pli.info.subtitle!=null ? "\t"+pli.info.subtitle : "");
							writer.println(line);
						} else {
							String line = String.format("L\t%s",
								pli.title); // actually path
							writer.println(line);
						}
					}
				} catch (Exception e){
				}
				finally {
					// writer is null if opening the file threw; the resulting exception is caught
					// here.
					try { writer.close(); } catch (Exception er) { }
				}
			}
		}.start();
	}


	/**
	 * The playlist name comes from the file name minus its extension, not from the file contents.
	 * Any exception stops reading but keeps the entries read so far; a playlist that ends up null
	 * or empty has its file deleted, is taken out of the recent list, and null is returned.
	 */
	private Playlist loadPlaylist(Context ctx, File f, List<DownloadItem> sortedItems) {
		Playlist pl = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));

			String nm = f.getName();
			int pos = Integer.parseInt(reader.readLine());
			nm = nm.substring(0, nm.lastIndexOf('.'));
			pl = new Playlist(nm, pos);

			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tk = new StringTokenizer(line, "\t");
				QueueEntry pli;
				String type = tk.nextToken();
				if (type.equals("S")) {
					// Token order mirrors the S line written by save: info type, video id, then
					// the third field.
					VideoInfo vi = new VideoInfo(Integer.parseInt(tk.nextToken()), tk.nextToken());
					// The third field, written from fileName in save, is stored here as channel.
					vi.channel = tk.nextToken();
					pli = new QueueEntry(vi, Integer.parseInt(tk.nextToken()));
					if (tk.hasMoreTokens()) {
						vi.subtitle = tk.nextToken();
					}
				} else {
					String path = tk.nextToken();

					DownloadItem dm = new DownloadItem(path);
					int index;
					// indexOf uses DownloadItem.equals, so a match reuses the already-loaded item
					// and its metadata.
					if ((index = sortedItems.indexOf(dm)) != -1) {
						dm = sortedItems.get(index);
					} else {
						try {
							MediaMetadataRetriever mmr = new MediaMetadataRetriever();
							mmr.setDataSource(path);

							// A missing duration makes parseLong throw NumberFormatException,
							// which is an IllegalArgumentException and so also takes the
							// media-store branch below.
							long length = Long.parseLong(
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
							);
							dm.metadata = new SongTags(
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
								mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
								length);
							dm.endTime = length;
							mmr.release();
						} catch (IllegalArgumentException e) {
							// the file is no longer readable: drop it from the media store
							try {
								Uri metaUri = MediaStore.Files.getContentUri("external");
								ctx.getContentResolver().delete(metaUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
							} catch (Exception ex2) {
							}
							// Skips the entry entirely, so the unreadable path is not added to the
							// playlist.
							continue;
						} catch (Exception e) {
							// Other failures are only logged; the entry is still added, without
							// metadata.
							Logger.logErrorMessage(path, e);
						}
					}
					pli = new QueueEntry(dm);
				}

				pl.addItem(pli);
			}
		} catch (Exception e){
		} finally {
			try {
				// reader is null when the file could not be opened; that exception is caught.
				reader.close();
			} catch (Exception er) {

			}

			if (pl==null || pl.isEmpty()) {
				if (recentPlaylists!=null) recentPlaylists.remove(pl);

				f.delete();
				pl = null;
			}
		}
		return pl;
	}

	/**
	 * Renames only the file on disk; pl.name and the in-memory list are left as they were, and the
	 * renameTo result is ignored.
	 */
	public void renamePlaylist(Playlist pl, String newname) {
		try {
			String filename = FileUtils.sanitizeFileName(pl.name);
			File plist = new File(String.format("%s/playlist/%s.plist", AppConfig.appDir, filename));

			String newfilename = FileUtils.sanitizeFileName(newname);
			File newplist = new File(String.format("%s/playlist/%s.plist", AppConfig.appDir, newfilename));
			plist.renameTo(newplist);
		} catch (Exception e){}
	}

	public void deletePlaylist(Playlist pl) {
		try {
			String filename = FileUtils.sanitizeFileName(pl.name);

			File plist = new File(String.format("%s/playlist/%s.plist", AppConfig.appDir, filename));
			plist.delete();
		} catch (Exception e){}
	}

	/**
	 * Does nothing for a null or empty batch. With audioOnly set, both lists show only playlists
	 * whose position is 0, the value the new-playlist dialog gives audio playlists. The positive
	 * button is labelled cancel; the negative one opens the new-playlist dialog, passing mode 0
	 * for audio-only batches and 1 otherwise.
	 */
	public void showPlaylistDialog(final Activity ctx, final List<QueueEntry> items, final boolean audioOnly, final boolean warnAudio) {
		if (items==null || items.size()==0)
			return;

		LayoutInflater inflater = ctx.getLayoutInflater();
		View v = inflater.inflate(R.layout.v3_playlist_dialog, null);

		ListView lvRecent = (ListView)v.findViewById(R.id.playlist_recent);
		ListView lvPlaylist = (ListView)v.findViewById(R.id.playlist_all);

		List<String> names = new ArrayList<>();
		for (Playlist p : getRecentPlaylists()) {
			if (audioOnly && p.position == 0) {
				names.add(p.name);
			} else if (!audioOnly) {
				names.add(p.name);
			}
		}
		final List<String> allNames = new ArrayList<>();
		for (Playlist p : getPlaylists()) {
			if (audioOnly && p.position == 0) {
				allNames.add(p.name);
			} else if (!audioOnly) {
				allNames.add(p.name);
			}
		}

		// The adapters hold names only; a click is mapped back to a Playlist by name in
		// onPlaylistPicked.
		final ArrayAdapter<String> adapter = new SelectableAdapter<>(ctx, R.layout.v3_playlist_row, names);
		final ArrayAdapter<String> playlistAdapter = new SelectableAdapter<>(ctx, R.layout.v3_playlist_row, allNames);

		lvRecent.setAdapter(adapter);
		lvPlaylist.setAdapter(playlistAdapter);

		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setView(v)
			.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.new_playlist, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showNewPlaylistDialog(ctx, audioOnly ? 0 : 1, items);
				}
			}).show();

		lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				onPlaylistPicked(position, playlistAdapter, items, warnAudio, ctx, dialog);
			}});

		lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				onPlaylistPicked(position, adapter, items, warnAudio, ctx, dialog);
			}});
	}

	private void onPlaylistPicked(int position, ArrayAdapter<String> adapter, List<QueueEntry> items, boolean warnAudio, Activity ctx, AlertDialog dialog) {
		// Builds a Playlist from the clicked name and finds the stored one with indexOf, so
		// Playlist.equals must match on that name.
		Playlist pl = playlists.get(playlists.indexOf(new Playlist(adapter.getItem(position))));
		pl.addItems(items);
		addRecent(pl);
		save(pl);
		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
		// Warns when a batch containing video lands in an audio playlist.
		if (pl.position == 0 && warnAudio) {
			Toast.makeText(ctx, R.string.video_in_audioplay, Toast.LENGTH_LONG).show();
		}
		dialog.dismiss();
	}


	/**
	 * Each entry's extension comes from its file when one exists, otherwise from the string
	 * resource in column 1 of its format row. Example: one audio and one video entry set both
	 * flags, so the dialog shows only audio playlists and warns on a pick.
	 */
	public void showPlaylistChooser (Activity ctx, List<QueueEntry> items) {
		boolean containVideo = false, containAudio = false;
		for (QueueEntry entry : items) {
			String ext = entry.file != null ?
				entry.file.getExtension() :
				ctx.getString(DownloadManager.findFormatRow(entry.formatCode)[1]);
			if (DownloadItem.isAudioExtension(ext)) { containAudio = true; }
			else { containVideo = true; }
		}
		showPlaylistDialog(ctx, items, containAudio, containVideo);
	}

	/**
	 * Mode 0 disables every type radio button, mode 1 preselects video, and any other value leaves
	 * the group as the layout defines it.
	 */
	public void showNewPlaylistDialog(final Activity ctx, int playmode, final List<QueueEntry> items) {
		LayoutInflater inflater = ctx.getLayoutInflater();
		View v = inflater.inflate(R.layout.v3_playlist_new, null);
		final TextView title = (TextView)v.findViewById(R.id.new_playlist_title);
		final RadioGroup group = (RadioGroup)v.findViewById(R.id.type);

		switch (playmode) {
		case 0:
			for (int i=0; i<group.getChildCount(); i++)
				group.getChildAt(i).setEnabled(false);
			break;
		case 1:
			group.check(R.id.video);
			break;
		default:
			break;
		}

		final AlertDialog dialog = new AlertDialog.Builder(ctx)
			.setView(v)
			.setPositiveButton("Create", null)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (items != null) {
						showPlaylistChooser(ctx, items);
					}
				}
			})
			.setCancelable(false)
			.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface d) {

				// getButton only returns the button once the dialog is shown, hence the show
				// listener.
				Button b = ((AlertDialog)d).getButton(DialogInterface.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						int checked = group.getCheckedRadioButtonId();
						int pos = checked == R.id.audio ? 0 : 1;
						Playlist pl = new Playlist(title.getText().toString(), "", pos);
						// A match at any index above 0 keeps the dialog open with a snackbar;
						// otherwise the new playlist is filled and added.
						if (playlists.indexOf(pl) > 0) {
							Snackbar.make(view, R.string.already_exist, Snackbar.LENGTH_SHORT).show();
						} else {
							if (items != null) {
								pl.addItems(items);
							}

							// addPlaylist appends, moves it into the recent list, saves and
							// notifies.
							addPlaylist(pl);
							d.dismiss();
						}

					}
				});
			}
		});

		dialog.show();
	}

	public void sortPlaylists(Context ctx, int sortMode) {
		// sortMode is static on Playlist, so the chosen mode outlives this call. Listeners are
		// notified even when playlists is still null.
		Playlist.sortMode = sortMode;

		if (playlists != null) {
			PlaylistComparator comparator = new PlaylistComparator(ctx.getString(R.string.current_playlist));
			Collections.sort(playlists, comparator);
		}

		for (PlaylistListener pc : listeners) {
			pc.onPlaylistsChanged();
		}
	}

	/**
	 * Orders by name, except that a p2 named like the current-playlist string makes compare return
	 * 1, so that playlist sorts ahead of p1.
	 */
	class PlaylistComparator implements Comparator {

		String currentName;

		public PlaylistComparator (String current) {
			currentName = current;
		}

		public int compareByCurrent(Playlist p1, Playlist p2) {
			return currentName.equals(p2.name) ? 1 : p1.compareByName(p2);
		}

		@Override
		public int compare(Object object, Object object2) {
			return compareByCurrent((Playlist) object, (Playlist) object2);
		}
	}
	
}
