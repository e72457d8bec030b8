/*
 * Shows queue entries as rows of a reorderable RecyclerView list, each with file name, an artist
 * and album line or the entry key, a duration and a thumbnail. The constructor reads the item list
 * back from the base adapter, so both index one list until setItems replaces it in both places.
 * Each bind picks thumbnail sources by entry kind and asks the shared ImageLoader for a bitmap,
 * falling back to a play icon. Holders reuse MediaListAdapter's row view, hide its extra parts and
 * show a drag handle that starts a drag on touch down.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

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
import com.valrolin.util.StringUtils;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.model.QueueEntry;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v4.R;

import java.util.List;

public class PlaylistItemAdapter extends ReorderableSelectionAdapter {
    private Context context;
    private List<QueueEntry> entries;
    private ImageLoader imageLoader;
    private LinearLayoutManager layoutManager;

    public PlaylistItemAdapter(AppCompatActivity activity, List<QueueEntry> items, LinearLayoutManager layoutManager,
            SelectionCallbacks selectionCallbacks, ItemClickListener itemClickListener, ItemMoveGuard guard, int multiMode) {
        super(activity, items, selectionCallbacks, itemClickListener, guard, multiMode);
        context = activity;
        // Reading the list back from the base adapter lets bindHolder index the same list the base
        // class holds; the unchecked cast assumes every item is a QueueEntry.
        entries = (List<QueueEntry>)super.getItems();
        this.layoutManager = layoutManager;
        imageLoader = ImageLoader.getInstance();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MediaHolder)holder, position);
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise this adapter's list and the base
     * adapter's list are both replaced before the full redraw, so positions in bindHolder match
     * the base's items.
     */
    public void setItems(List<QueueEntry> items) {
        if (items != null) {
            entries = items;
            replaceItems(items);
            notifyDataSetChanged();
        }
    }

    public MediaHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_media_list_item, parent, false);
        return new MediaHolder(v, this);
    }

    public void bindHolder(final MediaHolder holder, final int position) {
        Bitmap bm = null;
        QueueEntry item = entries.get(position);
        holder.filenameView.setText(item.fileName);

        DownloadItem dw = item.file;
        // isAudio is false for an entry without a file; it decides the artist and album line and
        // is also passed to MediaImageSource.
        boolean isAudio = dw != null && DownloadItem.isAudioExtension(item.file.getExtension());
        // Three cases: no file shows the entry key, an audio file with metadata shows for example
        // "Artist / Album", and any other file shows an empty line.
        holder.descView.setText(dw == null ? item.getKey() : (isAudio && dw.metadata != null ?
                String.format("%s / %s", dw.metadata.artist, dw.metadata.album) : ""));
        // The int cast binds to endTime before the division, so 185000 becomes 185 for
        // formatDuration; an entry without a file shows no time.
        holder.dateView.setText(dw != null ? StringUtils.formatDuration(((int) dw.endTime / 1000)) : "");

        String imagePathLocal = null, mediaPath = null, imageUrl = null;
        // A remote entry with info builds its URL from infoType and videoId and keeps the image as
        // <videoId>.jpg in the thumbnail directory. A remote entry without info falls through to
        // its file's values, which add the media file as a source. With no file, all three paths
        // stay null.
        if (item.kind == QueueEntry.KIND_REMOTE && item.info != null) {
            imageUrl = Sites.formatUrl(item.infoType, 4, item.videoId);
            imagePathLocal = String.format("%s/%s.jpg", DownloadItem.thumbnailDir, item.videoId);
        } else {
            if (dw != null) {
                imageUrl = dw.getThumbnailUrl();
                imagePathLocal = dw.getThumbnailPath();
                mediaPath = dw.getFullPath();
            }
        }

        // Any exception while building or loading the request is logged under the local path and
        // leaves bm null, so the row still gets the play icon below.
        try {
            ImageRequest imgReq = new ImageRequest(imagePathLocal, new VisibleImageCallback(layoutManager, position, holder.thumbnail, R.drawable.ic_media_play))
                    .addSource(new UrlImageSource(imageUrl));
            if (mediaPath != null) {
                imgReq.addSource(new MediaImageSource(mediaPath, isAudio));
            }
            // A null result only means no bitmap is ready yet; the callback built above holds this
            // row's image view and position for a bitmap delivered later.
            bm = imageLoader.load(imgReq);
        } catch (Exception e) {
            Logger.logErrorMessage(imagePathLocal, e);
        }
        if (bm != null) {
            holder.thumbnail.setImageBitmap(bm);
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_media_play);
        }

        // 선택.
        int bg = context.getResources().getColor(isSelected(position) ? R.color.holo_light_blue_trans : android.R.color.transparent);
        // The background is set both ways on every bind because a recycled holder keeps the colour
        // of the row it last showed.
        holder.rootView.setBackgroundColor(bg);
    }

    /**
     * Row holder for this list: the inherited status text is blanked, ccOverlay, overlayType and
     * moreButton are hidden, and the drag handle is made visible.
     */
    public class MediaHolder extends MediaListAdapter.MediaViewHolder {
        private final View moverView;
        public MediaHolder(View view, ReorderableSelectionAdapter adapter) {
            super(view, adapter);
            statusView.setText("");
            ccOverlay.setVisibility(View.GONE);
            overlayType.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            moverView = view.findViewById(R.id.dw_list_mover);
            moverView.setVisibility(View.VISIBLE);
            moverView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        // 손잡이 누를때, 드래그 시작.
                        startDrag(MediaHolder.this);
                    }
                    // Returning false leaves the touch unconsumed, so the handle's own touch
                    // handling still runs after the drag has been started.
                    return false;
                }
            });
        }

        /**
         * These colour the row light grey while it is dragged and clear it to transparent
         * afterwards, which also clears any selection colour until the row is bound again.
         */
        @Override
        public void onDragStarted() {
            rootView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onDragFinished() {
            rootView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
