/*
 * Lists HistoryItem entries as reorderable, selectable rows with an icon, a title and the URL as a
 * description. Web entries load a favicon for the page's host through the shared ImageLoader, and
 * other entries show the drawable stored in their type. The readOnly flag decides whether rows get
 * a delete button. Drag start and finish tint the row, and the parent adapter handles the
 * reordering itself.
 */
package zendenia.tubemate.v2.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolin.ui.imageloader.ImageLoader;
import com.valrolin.ui.imageloader.ImageRequest;
import com.valrolin.ui.imageloader.UrlImageSource;
import com.valrolin.ui.imageloader.VisibleImageCallback;
import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.ReorderableSelectionAdapter;
import com.valrolin.ui.selection.SelectionCallbacks;
import com.valrolin.ui.selection.touch.ItemMoveGuard;
import com.valrolin.util.Logger;

import zendenia.tubemate.AppConfig;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v4.R;

import java.net.URL;
import java.util.List;

public class UrlListAdapter extends ReorderableSelectionAdapter {

    private ImageLoader imageLoader;
    private List<HistoryItem> urlItems;
    public Handler handler;
    private LinearLayoutManager layoutManager;
    public boolean readOnly;

    public UrlListAdapter(AppCompatActivity activity, List items, LinearLayoutManager layoutManager, SelectionCallbacks selectionCallbacks, ItemClickListener itemClickListener, ItemMoveGuard guard, int multiMode, boolean readOnly) {
        super(activity, items, selectionCallbacks, itemClickListener, guard, multiMode);
        imageLoader = ImageLoader.getInstance();
        // Shares the parent's list reference, so bindHolder sees the same items the parent
        // reorders.
        urlItems = (List<HistoryItem>)super.getItems();
        this.readOnly = readOnly;
        handler = new Handler();
        this.layoutManager = layoutManager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((UrlHolder)holder, position);
    }

    public UrlHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_url_list_item, parent, false);
        return new UrlHolder(v, this);
    }

    public void bindHolder(UrlHolder holder, int position) {
        final HistoryItem item = urlItems.get(position);
        // 아이콘.
        if (item.type == R.drawable.ic_web_dark) {
            loadFavicon(holder, item, position);
        } else {
            holder.iconView.setImageResource(item.type);
        }
        // 타이틀.
        holder.titleView.setText(item.title);

        // 설명.
        holder.descView.setText(item.url);
    }

    /**
     * Fetches the favicon for the item's host. The remote source is the host's /favicon.ico over
     * plain http, whatever scheme the item's URL uses. The local cache is a dot-prefixed file
     * named after the host inside AppConfig.imageDir, so all pages on the same host share one icon
     * file. If the URL fails to parse or the load throws, the error is logged and no icon is set
     * here.
     */
    private void loadFavicon(UrlHolder holder, final HistoryItem item, int position) {
        try {
            URL imageUrl = new URL(item.url);
            String imagePathRemote = "http://" + imageUrl.getHost() + "/favicon.ico";
            String imagePathLocal = AppConfig.imageDir + "/." + imageUrl.getHost();
            ImageRequest req = new ImageRequest(imagePathLocal, new VisibleImageCallback(layoutManager, position, holder.iconView, R.drawable.ic_web_dark))
                    .addSource(new UrlImageSource(imagePathRemote));
            // A null bitmap means nothing is ready yet, so the default web drawable is shown.
            Bitmap bm = imageLoader.load(req);
            if (bm != null) {
                holder.iconView.setImageBitmap(bm);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_web_dark);
            }
        }
        catch (Exception e) {
            Logger.logError(e);
        }
    }

    public class UrlHolder extends ReorderableSelectionAdapter.DraggableViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView descView;
        private final ImageView deleteView;
        /**
         * readOnly is read when each holder is built, so changing it later affects only holders
         * created afterwards. In read-only mode the delete button is hidden; otherwise its clicks
         * go to this holder.
         */
        public UrlHolder(View v, ReorderableSelectionAdapter adapter) {
            super(v, adapter);
            iconView = (ImageView) v.findViewById(R.id.icon);
            titleView = (TextView) v.findViewById(R.id.title);
            descView = (TextView) v.findViewById(R.id.desc);
            deleteView = (ImageView) v.findViewById(R.id.delete);
            if (readOnly)
                deleteView.setVisibility(View.GONE);
            else
                deleteView.setOnClickListener(this);
        }

        @Override
        public void onDragStarted() {
            // The light grey tint marks the row being dragged, and onDragFinished clears it back
            // to transparent.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onDragFinished() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
