/*
 * Shows the playlists held by the PlaylistManager singleton and, one at a time, the items of a
 * chosen playlist in a second list that fades in over the first. selectedIndex is the shared state
 * that switches between the two modes: -1 means the overview list, and any other value is the
 * index into playlists of the open playlist; click, menu, action-mode and back-press handling all
 * branch on it. A row click slides the list up and then opens details, and hideDetails reverses
 * this and clears selectedIndex. A floating menu offers save-as-new, rename, delete and
 * play-as-audio through dialogs that write to the manager. The fragment listens to the manager
 * while its view exists, reloads on the UI thread when told of changes, forwards touches to the
 * activity and casts the host listener to ServiceCallbacks to start playback.
 */
package zendenia.tubemate.v2.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v2.list.PlaylistItemAdapter;
import zendenia.tubemate.v2.list.PlaylistAdapter;
import zendenia.tubemate.v2.player.PlaylistListener;
import zendenia.tubemate.v2.player.PlaylistManager;
import zendenia.tubemate.v4.R;
import zendenia.tubemate.v4.TubeMate.ServiceCallbacks;

import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.ImageSource;
import com.valrolin.ui.imageloader.LoadCallback;
import com.valrolin.ui.imageloader.MediaImageSource;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectionCallbacks;
import com.valrolin.ui.selection.touch.ItemMoveGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistFragment extends BaseFragment
    implements View.OnClickListener, View.OnTouchListener,
    SelectionCallbacks, ItemMoveGuard, ItemClickListener, PlaylistListener {

    /**
     * Replaced by the manager's list in onCreateView and resetState; selectedIndex indexes into
     * it.
     */
    private List<Playlist> playlists = new ArrayList<>();
    public PlaylistAdapter playlistAdapter;
    private PlaylistItemAdapter detailAdapter;
    private RecyclerView playlistRecyclerView;
    private RecyclerView detailRecyclerView;
    /**
     * Set by showPlaylistDetails and reset to -1 only when the hide animation ends, so
     * isPlaylistOpen stays true while details fade out.
     */
    private int selectedIndex = -1;
    /**
     * Bitmap for the details header, taken from the clicked row or from the image loader, and
     * shown by showPlaylistDetails when not null.
     */
    private Bitmap thumbnail;

    private View detailsLayout;
    private View fab;
    private LinearLayout menuLayout;
    private TextView renameView;
    private View deleteView;
    private View playAsAudioView;

    private TextView titleView;
    private PlaylistManager playlistStore;
    /**
     * Set true when the slide animation after a row click ends, and false by openPlaylistByTitle;
     * isDetailReady needs it, so after opening by title handleBackPress does not close details.
     */
    private boolean detailAnimated;
    /**
     * Obtained in onAttach from a ListenerProvider host and cleared in onDetach; playback paths
     * cast it to ServiceCallbacks.
     */
    private FragmentListener listener;

    public static class Builder {
        /**
         * The arguments stay empty; no state is passed through the builder.
         */
        Bundle arguments = new Bundle();

        public PlaylistFragment build() {
            PlaylistFragment f = new PlaylistFragment();
            f.setArguments(arguments);
            return f;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView, resetState and the listener registration all use this manager.
        playlistStore = PlaylistManager.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_playlist, container, false);

        playlistRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        detailsLayout = rootView.findViewById(R.id.playlist_details_layout);
        titleView = (TextView) rootView.findViewById(R.id.playlist_title);

        rootView.findViewById(R.id.playlist_back).setVisibility(View.VISIBLE);
        // A click on the root, outside the lists, closes the details pane.
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideDetails();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        playlists = playlistStore.getPlaylists();
        // Both adapters get this fragment as click, selection and move callbacks, so the callback
        // methods here tell the two lists apart by isPlaylistOpen.
        playlistAdapter = new PlaylistAdapter((AppCompatActivity) getContext(), playlists,
                manager, this, this, this, 1);
        playlistRecyclerView.setAdapter(playlistAdapter);
        playlistRecyclerView.setLayoutManager(manager);
        DefaultItemAnimator playlistAnimator = new DefaultItemAnimator();
        playlistRecyclerView.setItemAnimator(playlistAnimator);
        playlistAdapter.attachToRecyclerView(playlistRecyclerView, false);
        playlistRecyclerView.setOnTouchListener(this);

        LinearLayoutManager detailManager = new LinearLayoutManager(getContext());
        // Starts empty; showPlaylistDetails fills it with the chosen playlist.
        detailAdapter = new PlaylistItemAdapter((AppCompatActivity) getContext(), new ArrayList<>(),
                detailManager, this, this, this, 1);
        detailRecyclerView = (RecyclerView) detailsLayout.findViewById(R.id.playlist_details_recyclerview);
        // Kept transparent so showPlaylistDetails can fade it in and hideDetails can fade it out.
        detailRecyclerView.setAlpha(0);
        detailRecyclerView.setAdapter(detailAdapter);
        detailRecyclerView.setLayoutManager(detailManager);
        DefaultItemAnimator detailAnimator = new DefaultItemAnimator();
        detailRecyclerView.setItemAnimator(detailAnimator);
        detailAdapter.attachToRecyclerView(detailRecyclerView, false);
        detailRecyclerView.setOnTouchListener(this);

        fab = rootView.findViewById(R.id.playlist_fab);
        fab.setOnClickListener(this);

        menuLayout = (LinearLayout)rootView.findViewById(R.id.playlist_menu_layout);
        renameView = (TextView)rootView.findViewById(R.id.playlist_menu_rename);
        deleteView = rootView.findViewById(R.id.playlist_menu_delete);
        playAsAudioView = rootView.findViewById(R.id.playlist_play_as_audio);
        menuLayout.setVisibility(View.GONE);

        // If the view is rebuilt while a playlist was open, the details pane is shown again for
        // the same index.
        if (isPlaylistOpen()) {
            showPlaylistDetails(selectedIndex);
        }

        // Registered here and removed in onDestroyView, so change callbacks only arrive while the
        // views exist.
        playlistStore.addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        playlistStore.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider)context).getListener(this);
        }
        // Readiness is reported on every attach.
        if (listener != null) listener.onFragmentReady(this);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public int getMenuResId() {
        // An open playlist gets the item menu; the overview gets the playlist selection menu.
        return isPlaylistOpen() ? R.menu.action_menu_playlist : R.menu.selected_menu;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selectedPositions) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.delete_selected:
                if (isPlaylistOpen()) {
                    Playlist playlist = playlists.get(selectedIndex);
                    // Items are gathered first and removed in one call, so each position is read
                    // from the unchanged playlist; removing them one by one would shift the later
                    // positions.
                    List toDelete = new ArrayList<>();
                    for (int pos : selectedPositions) {
                        toDelete.add(playlist.get(pos));
                    }
                    playlistStore.removeItems(playlist, toDelete);
                    detailAdapter.notifyDataSetChanged();
                } else {
                    // Deletes whole playlists when the overview is showing.
                    List<Playlist> toDelete = new ArrayList<>();
                    for (int pos : selectedPositions) {
                        // The first playlist can't be deleted.
                        if (pos == 0) continue;
                        toDelete.add(playlists.get(pos));
                    }
                    playlistStore.deletePlaylists(toDelete);
                }
                mode.finish();
                handled = true;
                break;
            case R.id.move_selected:
                // The items of the open playlist at the selected positions go to the manager's
                // chooser, which picks the target playlist.
                List toMove = new ArrayList<>();
                for (int pos : selectedPositions) {
                    toMove.add(playlists.get(selectedIndex).get(pos));
                }

                playlistStore.showPlaylistChooser(getActivity(), toMove);
                mode.finish();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onItemCheckedChanged(ActionMode mode, int position, boolean checked, int selectedItemCount) {
        // The title shows the selected count, e.g. "3".
        mode.setTitle(String.valueOf(selectedItemCount));
    }

    @Override
    public void onItemClick(final View view, int position) {
        // -1 means no adapter position, so nothing happens.
        if (position == -1) return;

        // Let the activity know about the touch, without an event.
        ((View.OnTouchListener)getActivity()).onTouch(view, null);

        // Any click closes an open floating menu first.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }

        // In the overview the position is a playlist index; in details it is an item index within
        // the open playlist.
        if (!isPlaylistOpen()) {
            final Playlist playlist = playlists.get(position);

            switch (view.getId()) {
                // The play button starts the whole playlist with -1 as the start argument; the
                // detail list passes the tapped index instead.
                case R.id.playlist_play:
                    ((ServiceCallbacks)listener).playMedia(playlist, -1, playlist.position);
                    break;
                case R.id.playlist_more:
                    showPlaylistMenu(view, position, playlist);
                    break;
                default:
                    // The row image must hold a BitmapDrawable or this cast throws; its bitmap
                    // becomes the details header.
                    ImageView imageView = (ImageView)view.findViewById(R.id.playlist_image);
                    thumbnail = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // Slides the list up by the row's y so the row lines up with the top, e.g. a
                    // row at y 240 moves by -240; details open only when that animation ends.
                    playlistRecyclerView.animate()
                        .translationY(-view.getY())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                showPlaylistDetails(position);
                                detailAnimated = true;
                            }
                        });
                    break;
            }
        } else {
            final Playlist playlist = playlists.get(selectedIndex);
            // In details mode a tap plays the open playlist from the tapped item, when a listener
            // is attached.
            if (listener != null) {
                ((ServiceCallbacks)listener).playMedia(playlist, position, playlist.position);
            }
        }
    }

    private void showPlaylistMenu(View view, int position, final Playlist playlist) {
        // Row 0 is the playlist that can't be deleted, so its menu offers saving a new playlist
        // instead of editing or deleting.
        final boolean addMode = position == 0;
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        if (addMode) {
            renameView.setText(R.string.save_new_playlist);
            deleteView.setVisibility(View.GONE);
        } else {
            renameView.setText(R.string.edit);
            deleteView.setVisibility(View.VISIBLE);
        }
        // Position 1 marks a video playlist, since 0 gets the music icon and is set when audio is
        // checked. Only video playlists offer play as audio, which passes 0 where a normal play
        // passes the playlist's own value.
        if (playlist.position == 1) {
            playAsAudioView.setVisibility(View.VISIBLE);
            playAsAudioView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ServiceCallbacks)listener).playMedia(playlist, -1, 0);
                    menuLayout.setVisibility(View.GONE);
                }
            });
        } else {
            playAsAudioView.setVisibility(View.GONE);
        }

        // Places the menu two row heights above the row's top on screen: a row at 800 with height
        // 120 puts it at 560.
        menuLayout.setY(location[1] - (view.getHeight() * 2));
        menuLayout.setVisibility(View.VISIBLE);

        // The handlers are set on each menu open so they capture this row's playlist and mode.
        renameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dialog for the playlist name.
                View root = LayoutInflater.from(getContext()).inflate(R.layout.v3_playlist_new, null);
                final RadioGroup typeGroup = (RadioGroup)root.findViewById(R.id.type);
                final TextView titleInput = (TextView)root.findViewById(R.id.new_playlist_title);

                if (addMode) {
                    // Saving from a video playlist preselects video; from an audio playlist the
                    // type radios are disabled, so the choice stays as the layout has it.
                    if (playlist.position != 0) {
                        typeGroup.check(R.id.video);
                    } else {
                        for (int i = 0; i < typeGroup.getChildCount(); i++) {
                            typeGroup.getChildAt(i).setEnabled(false);
                        }
                    }
                } else {
                    titleInput.setText(playlist.getName());
                    typeGroup.setVisibility(View.GONE);
                    ((TextView)root.findViewById(R.id.new_playlist_header)).setText(R.string.edit);
                }

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setView(root)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setCancelable(true).create();
                // The positive button is wired here so the dialog stays open on a duplicate name.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button button = ((AlertDialog)dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The duplicate check uses Playlist equality through indexOf; a
                                // match at index 0 is not treated as a duplicate, since the check
                                // needs an index above 0.
                                String playlistName = titleInput.getText().toString();
                                Playlist newPlaylist = new Playlist(playlistName);
                                if (playlistStore.playlists.indexOf(newPlaylist) > 0) {
                                    // Warn
                                    Snackbar.make(view, R.string.already_exist, Snackbar.LENGTH_SHORT)
                                            .show();
                                    return;
                                }

                                if (addMode) {
                                    // The new playlist copies the source playlist's items; audio
                                    // checked gives type 0, and anything else gives 1.
                                    newPlaylist.addItems(playlist);
                                    newPlaylist.position = (typeGroup.getCheckedRadioButtonId() == R.id.audio) ?
                                            0 : 1;
                                    playlistStore.addPlaylist(newPlaylist);
                                } else {
                                    // The store renames its record and the in-memory name is set
                                    // too, so the adapter and the open title show the new name.
                                    playlistStore.renamePlaylist(playlist, playlistName);
                                    playlist.name = playlistName;
                                    if (isPlaylistOpen()) titleView.setText(playlistName);
                                }

                                playlistAdapter.notifyDataSetChanged();
                                dialogInterface.dismiss();
                            }
                        });
                    }
                });
                dialog.show();
                // The floating menu closes as soon as the dialog is shown.
                menuLayout.setVisibility(View.GONE);
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete the list item.
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.do_you_really_want_remove_it)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes only this playlist, redraws the overview and leaves
                                // details if they were open.
                                playlistStore.deletePlaylists(Collections.singletonList(playlist));
                                playlistAdapter.notifyDataSetChanged();
                                if (isPlaylistOpen()) hideDetails();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).setCancelable(true)
                        .show();
                menuLayout.setVisibility(View.GONE);
            }
        });

        // A one-shot listener: the first touch on the showing list hides the menu and puts this
        // fragment back as the touch listener, and returning false lets the list still handle that
        // touch.
        if (!isPlaylistOpen()) {
            playlistRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuLayout.setVisibility(View.GONE);
                    playlistRecyclerView.setOnTouchListener(PlaylistFragment.this);
                    return false;
                }
            });
        } else {
            detailRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    menuLayout.setVisibility(View.GONE);
                    detailRecyclerView.setOnTouchListener(PlaylistFragment.this);
                    return false;
                }
            });
        }
    }

    public void openPlaylistByTitle(String title) {
        detailAnimated = false;
        // Every playlist whose name equals title is opened; the loop doesn't stop, so with
        // repeated names the last match stays open.
        for (int i = 0; i < playlists.size(); i++) {
            Playlist playlist = playlists.get(i);
            if (playlist.name.equals(title)) {
                final int position = i;
                if (isPlaylistOpen()) hideDetails();

                // The header image comes from the first item: a downloaded file gives its own
                // thumbnail path and URL, and otherwise both are built from the item's video id.
                if (!playlist.isEmpty()) {
                    QueueEntry firstItem = playlist.get(0);
                    String thumbnailFile = null;
                    String thumbnailUrl = null;
                    DownloadItem file = firstItem.file;

                    if (file != null) {
                        thumbnailFile = file.getThumbnailPath();
                        thumbnailUrl = file.getThumbnailUrl();
                    } else if (firstItem.info != null) {
                        thumbnailUrl = Sites.formatUrl(firstItem.infoType, 4, firstItem.videoId);
                        thumbnailFile = String.format("%s/%s.jpg", DownloadItem.thumbnailDir, firstItem.videoId);
                    }
                    if (thumbnailUrl != null && thumbnailFile != null) {
                        // Any loader error is ignored, and details still open without a new image.
                        try {
                            // The request targets the file path with the URL as its source;
                            // onLoaded sets the header when a load finishes later, and load's
                            // return value is kept in thumbnail so showPlaylistDetails can show a
                            // bitmap at once.
                            ImageRequest r = new ImageRequest(thumbnailFile, new LoadCallback() {
                                public boolean isVisible() {
                                    return true;
                                }
                                public void onLoaded(Bitmap bm) {
                                    thumbnail = bm;
                                    ImageView img = (ImageView) detailsLayout.findViewById(R.id.playlist_image);
                                    img.setImageBitmap(thumbnail);
                                }
                                public void onLoadFailed(ImageRequest request, ImageSource failedSource) {
                                }
                            }).addSource(new UrlImageSource(thumbnailUrl));
                            if (false) r.addSource(new MediaImageSource(null, DownloadItem.isAudioExtension(file.getFullPath())));
                            thumbnail = ImageLoader.getInstance().load(r);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Opens details whether or not the playlist has items.
                showPlaylistDetails(position);
            }
        }
    }

    private void showPlaylistDetails(int position) {
        // Setting selectedIndex first makes isPlaylistOpen true before the listeners and adapters
        // run.
        final Playlist playlist = playlists.get(position);
        selectedIndex = position;

        if (thumbnail != null) {
            ImageView img = (ImageView)detailsLayout.findViewById(R.id.playlist_image);
            img.setImageBitmap(thumbnail);
        }
        // The detail play button starts the playlist at item 0.
        detailsLayout.findViewById(R.id.playlist_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ServiceCallbacks) listener).playMedia(playlist, 0, playlist.position);
            }
        });
        detailsLayout.findViewById(R.id.playlist_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu from details passes selectedIndex, so add mode applies when the open
                // playlist is row 0.
                showPlaylistMenu(view, selectedIndex, playlist);
            }
        });
        ImageView imgView = (ImageView)detailsLayout.findViewById(R.id.playlist_type);
        // Type 0 shows the music icon, and any other value shows the video icon.
        imgView.setImageResource(playlist.position == 0 ?
                R.drawable.music_min : R.drawable.video_min);

        // The list and FAB are hidden; the list keeps its slide offset until hideDetails clears
        // it.
        playlistRecyclerView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        titleView.setText(playlist.name);
        detailAdapter.setItems(playlist);
        detailsLayout.setVisibility(View.VISIBLE);
        // The listener is cleared because the view's animator keeps the one hideDetails set, which
        // would otherwise hide details again when this fade-in ends.
        detailRecyclerView.animate().alpha(1).setListener(null);
    }

    /**
     * Redraws only row 0.
     */
    public void refreshFirstItem() {
        if (playlistAdapter != null) playlistAdapter.notifyItemChanged(0);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Let the activity know about the touch, without an event.
        ((View.OnTouchListener)getActivity()).onTouch(view, null);
        return false;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    @Override
    public boolean canMove(int fromPos, int toPos) {
        // We can move playlist items.
        return true;
    }

    @Override
    public void onMoveRejected(int fromPosition, int toPosition) {
        // Saves the open playlist after a drag, so selectedIndex must point at a playlist.
        playlistStore.save(playlists.get(selectedIndex));
    }

    public boolean isPlaylistOpen() {
        return selectedIndex >= 0;
    }

    public boolean isDetailReady() {
        // True only once a row click's slide animation has finished.
        return isPlaylistOpen() && detailAnimated;
    }

    private void hideDetails() {
        // Fades out first; the visibility swaps and selectedIndex clears only at the end.
        detailRecyclerView.animate()
            .alpha(0)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    detailsLayout.setVisibility(View.GONE);
                    playlistRecyclerView.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.VISIBLE);
                    // Undoes the slide from the row click only when an offset remains.
                    if (playlistRecyclerView.getY() != 0) playlistRecyclerView.animate().translationY(0).setListener(null);
                    selectedIndex = -1;
                }
            });
    }

    @Override
    public boolean canDismiss(int position) {
        return false;
    }

    @Override
    public void resetState() {
        // The manager is null before onCreate; otherwise this reloads the list and redraws the
        // overview, and redraws details only when a playlist is open.
        if (playlistStore != null) {
            playlists = playlistStore.getPlaylists();
            playlistAdapter.setItems(playlists);
            playlistAdapter.notifyDataSetChanged();
            if (isPlaylistOpen()) detailAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        // The FAB opens the manager's new-playlist dialog with -1 and no items.
        playlistStore.showNewPlaylistDialog(getActivity(), -1, null);
    }

    @Override
    public boolean handleBackPress() {
        // A back press closes selection mode first, then details; false tells the caller nothing
        // was handled.
        if (detailAdapter.isActionModeActive()) {
            detailAdapter.finishActionMode();
        } else if (isDetailReady()) {
            hideDetails();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void dismissSearchAndSelection() {
        // Ends selection in whichever list is showing.
        if (isPlaylistOpen()) {
            detailAdapter.finishActionMode();
        } else {
            playlistAdapter.finishActionMode();
        }
    }

    @Override
    public void onPlaylistsChanged() {
        // The manager may report from the service's start-up thread, with a new list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetState();
                dismissSearchAndSelection();
                // After the reload, the open playlist is closed when the fragment is visible.
                if (isVisible() & isPlaylistOpen()) {
                    hideDetails();
                }
            }
        });
    }

    /**
     * Returns false so the list under the touch still handles it; the activity must implement
     * View.OnTouchListener or the cast throws.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Forward touches to the activity.
        ((View.OnTouchListener)getActivity()).onTouch(v, event);
        return false;
    }
}
