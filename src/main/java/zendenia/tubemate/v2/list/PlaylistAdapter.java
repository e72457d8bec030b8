/*
 * Shows each playlist as a row with a title, a thumbnail taken from its first entry, a type icon
 * and a selection highlight, on top of ReorderableSelectionAdapter's selection and reordering
 * support. The constructor reads the parent's item list into playlists, and setItems swaps both
 * lists together so bindHolder always indexes the same data the parent holds. RecyclerView calls
 * onCreateViewHolder and onBindViewHolder, which hand off to createHolder and bindHolder.
 * Thumbnails come from the shared ImageLoader singleton, and the layout manager and row position
 * are passed to each request's callback.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.MediaImageSource;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.ui.imageloader.VisibleImageCallback;
import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.ReorderableSelectionAdapter;
import com.valrolin.ui.selection.SelectionCallbacks;
import com.valrolin.ui.selection.touch.ItemMoveGuard;
import com.valrolin.util.Logger;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.Playlist;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v4.R;

import java.util.List;

public class PlaylistAdapter extends ReorderableSelectionAdapter {

    private Context context;
    private List<Playlist> playlists;
    private ImageLoader imageLoader;
    public final LinearLayoutManager layoutManager;
    private final int bottomMargin;

    public PlaylistAdapter(AppCompatActivity activity, List<Playlist> items, LinearLayoutManager layoutManager,
            SelectionCallbacks selectionCallbacks, ItemClickListener itemClickListener, ItemMoveGuard guard, int multiMode) {
        super(activity, items, selectionCallbacks, itemClickListener, guard, multiMode);
        context = activity;
        // Reads the list back from the parent rather than using items directly, so this adapter
        // and the parent share one list reference.
        playlists = (List<Playlist>)super.getItems();
        imageLoader = ImageLoader.getInstance();
        this.layoutManager = layoutManager;
        // getDimension returns a float in pixels; the cast truncates it to whole pixels for
        // setMargins.
        bottomMargin = (int)activity.getResources().getDimension(R.dimen.drawer_list_bottom_margin);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PlaylistHolder)holder, position);
    }

    /**
     * A null list is ignored, leaving the current rows in place. Otherwise the local reference and
     * the parent's list are replaced together before the full refresh.
     */
    public void setItems(List<Playlist> items) {
        if (items != null) {
            playlists = items;
            replaceItems(items);
            notifyDataSetChanged();
        }
    }

    // 목록 표시.
    public PlaylistHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_playlist_item, parent, false);
        return new PlaylistHolder(v, this);
    }

    /**
     * Every bind sets the image, type icon, background and margins again, because recycled holders
     * still carry the values from their previous row.
     */
    public void bindHolder(final PlaylistHolder holder, final int position) {
        Bitmap bm = null;

        Playlist playlist = playlists.get(position);
        holder.titleView.setText(playlist.name);

        // 미디어 이미지.
        if (playlist.size() > 0) {
            // Only the first entry supplies the thumbnail. A playlist with no entries skips
            // loading and falls through to the ic_media_play drawable.
            QueueEntry entry = playlist.get(0);
            String imageUrl = null, imagePathLocal = null, mediaPath = null;
            // A remote entry with info builds its image URL from infoType and videoId, and caches
            // it locally as videoId.jpg under DownloadItem.thumbnailDir. Any other entry uses its
            // file's thumbnail URL and path, and also its full media path. If the file is null,
            // all three stay null.
            if (entry.kind == QueueEntry.KIND_REMOTE && entry.info != null) {
                // 미디어가 URL일때.
                imageUrl = Sites.formatUrl(entry.infoType, 4, entry.videoId);
                imagePathLocal = String.format("%s/%s.jpg", DownloadItem.thumbnailDir, entry.videoId);
            } else {
                if (entry.file != null) {
                    imageUrl = entry.file.getThumbnailUrl();
                    imagePathLocal = entry.file.getThumbnailPath();
                    mediaPath = entry.file.getFullPath();
                }
            }

            try {
                // The request tries the local path and the URL source, and adds a media-file
                // source only when a media path exists. The isAudio flag comes from the file's
                // extension.
                ImageRequest imgReq = new ImageRequest(imagePathLocal,
                        new VisibleImageCallback(layoutManager, position, holder.imageView, R.drawable.ic_media_play))
                        .addSource(new UrlImageSource(imageUrl));
                if (mediaPath != null) {
                    boolean isAudio = DownloadItem.isAudioExtension(entry.file.getExtension());
                    imgReq.addSource(new MediaImageSource(mediaPath, isAudio));
                }
                // A null result, or an exception that is logged here, leaves bm null, and the row
                // then shows the ic_media_play drawable.
                bm = imageLoader.load(imgReq);
            } catch (Exception e) {
                Logger.logError(e);
            }
        }
        if (bm != null) {
            holder.imageView.setImageBitmap(bm);
        } else {
            holder.imageView.setImageResource(R.drawable.ic_media_play);
        }
        // 미디어 유형.
        if (playlist.position == 0) {
            holder.typeView.setImageResource(R.drawable.music_min);
        } else {
            holder.typeView.setImageResource(R.drawable.video_min);
        }

        // 선택.
        int bg = context.getResources().getColor(isSelected(position) ?
                R.color.holo_light_blue_trans : android.R.color.transparent);
        holder.rootView.setBackgroundColor(bg);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the last row gets the extra bottom margin. Every other row is set back to zero so a
        // recycled former last row loses it.
        if (position == playlists.size()-1)
            llp.setMargins(0, 0, 0, bottomMargin);
        else
            llp.setMargins(0, 0, 0, 0);
        holder.rootView.setLayoutParams(llp);
    }

    /**
     * Binds the row's child views once. The more and play buttons pass their clicks to the holder
     * itself, which the DraggableViewHolder base receives as a click listener. The drag hooks are
     * empty, so playlist rows show no drag feedback.
     */
    public class PlaylistHolder extends ReorderableSelectionAdapter.DraggableViewHolder {
        private final View rootView;
        private final TextView titleView;
        private final ImageView imageView;
        private final ImageView typeView;
        private final View moreView;

        public PlaylistHolder(View v, ReorderableSelectionAdapter adapter) {
            super(v, adapter);
            rootView = v;
            titleView = (TextView)v.findViewById(R.id.playlist_title);
            imageView = (ImageView)v.findViewById(R.id.playlist_image);
            typeView = (ImageView)v.findViewById(R.id.playlist_type);
            moreView = v.findViewById(R.id.playlist_more);
            moreView.setOnClickListener(this);
            v.findViewById(R.id.playlist_play).setOnClickListener(this);
        }

        @Override
        public void onDragStarted() {
        }

        @Override
        public void onDragFinished() {
        }
    }
}
