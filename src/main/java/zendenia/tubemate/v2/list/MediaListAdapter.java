/*
 * Shows download entries in a reorderable, selectable RecyclerView and filters them by file name.
 * Two lists are kept: allItems is a copy of the full set and serves as the filter source, while
 * visibleItems is the superclass's current list, which binding and getItem read. replaceItems
 * resets both lists, but filter results replace only the visible one. Binding builds a title, a
 * size and percentage status that is cached in the item's label, one progress bar per download
 * range, a thumbnail through ImageLoader, a selection tint and an extra bottom margin on the last
 * row.
 */
package zendenia.tubemate.v2.list;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.valrolin.util.StringUtils;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.v4.DownloadService;
import zendenia.tubemate.v4.R;

import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends ReorderableSelectionAdapter implements Filterable
{
    /**
     * Screen density, used to convert the 8dp progress-bar height into pixels.
     */
    private final float density;
    private final ImageLoader imageLoader;
    private List<DownloadItem> visibleItems;
    private List<DownloadItem> allItems;
    private final LinearLayoutManager layoutManager;
    /**
     * Zero makes titles use the file name even when metadata exists; any other value prefers the
     * metadata title.
     */
    private final int viewMode;
    private final int bottomMargin;
    private Filter filter;

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos)
    {
        bindHolder((MediaViewHolder)holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    public MediaListAdapter(AppCompatActivity activity, List<DownloadItem> items, int viewMode, LinearLayoutManager lm, SelectionCallbacks callbacks, ItemClickListener clickListener, ItemMoveGuard itemMoveGuard, int rightIconId)
    {
        super(activity, items, callbacks, clickListener, itemMoveGuard, rightIconId);

        // visibleItems refers to the superclass list while allItems is an independent copy, so
        // filtering can shrink the visible list without losing entries.
        visibleItems = super.getItems();
        allItems = new ArrayList<>(items);
        layoutManager = lm;
        imageLoader = ImageLoader.getInstance();

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        density = dm.density;
        this.viewMode = viewMode;

        // Pixel size of the margin added beneath the last row.
        bottomMargin = (int) activity.getResources().getDimension(R.dimen.drawer_list_bottom_margin);
    }

    @Override
    public void replaceItems(List items)
    {
        // A new data set also becomes the new filter source; a filter already applied is not
        // re-run on it.
        visibleItems = items;
        allItems = new ArrayList<>(visibleItems);
        super.replaceItems(items);
    }

    public DownloadItem getItem(int index)
    {
        return visibleItems.get(index);
    }

    public MediaViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_media_list_item, parent, false);

        return new MediaViewHolder(v, this);
    }

    public void bindHolder(MediaViewHolder holder, final int pos)
    {
        DownloadItem di = visibleItems.get(pos);

        String title;
        // Title choice: the metadata title when metadata is present and viewMode is nonzero;
        // otherwise the file name, with " #index/retries" appended when index is non-negative,
        // e.g. "clip.mp4 #2/5".
        if (di.metadata != null && viewMode != 0) {
            title = di.metadata.title;
        } else if (di.index >= 0) {
            title = di.fileName + " #" + di.index + "/" + di.retries;
        } else {
            title = di.fileName;
        }
        holder.filenameView.setText(title);
        // The description is "artist / album" from the metadata, or empty when there is no
        // metadata.
        holder.descView.setText(di.metadata == null ? "" : String.format("%s / %s", di.metadata.artist, di.metadata.album));
        holder.dateView.setText(StringUtils.formatDuration((int) di.endTime / 1000));

        // the formatted status is kept in label unless rank is 4 or 8
        String status;
        // A cached label skips the computation below. Otherwise the status is the formatted
        // downloaded size plus a percentage: fileSize 50 of size 200 gives 25, shown as the size
        // followed by "(25%)". At exactly 100 only the size is shown, and an unknown total (size
        // 0) shows "(N/A)".
        if (di.label != null) {
            status = di.label;
        } else {
            if (di.size != 0) {
                int per = (int) (di.fileSize * 100 / di.size);
                if (per == 100) {
                    status = DownloadService.formatSize(di.fileSize);
                } else {
                    status = String.format("%s(%d%%)", DownloadService.formatSize(di.fileSize), per);
                }
            } else {
                status = String.format("%s(N/A)", DownloadService.formatSize(di.fileSize));
            }
            if (di.rank != 4 && di.rank != 8) {
                di.label = status;
            }
        }
        holder.statusView.setText(status);

        // Colours are checked in order: rank 4 or 8 is green; otherwise rank 2, or a downloaded
        // size that differs from the total, is red; a complete item is gray when both sizes are
        // zero and dark grey otherwise.
        if (di.rank == 4 || di.rank == 8) {
            holder.statusView.setTextColor(Color.GREEN);
        } else if (di.rank == 2 || di.size != di.fileSize) {
            holder.statusView.setTextColor(Color.RED);
        } else {
            if (di.size == 0) {
                holder.statusView.setTextColor(Color.GRAY);
            } else {
                holder.statusView.setTextColor(ContextCompat.getColor(activity, R.color.text_dark_grey));
            }
        }
        // INVISIBLE rather than GONE keeps the overlays' space in the thumbnail layout.
        holder.ccOverlay.setVisibility(di.enabled ? View.VISIBLE : View.INVISIBLE);
        holder.overlayType.setVisibility(di.audioOnly ? View.VISIBLE : View.INVISIBLE);

        if (di.ranges != null) {
            try {
                // one progress bar per range of {start, downloaded, end}
                long[][] ranges = di.ranges;
                LinearLayout progressLayout = holder.progressLayout;
                int bars = ranges.length;
                // Matches the number of bar views to the number of ranges by inflating extra bars
                // or removing trailing ones, because a recycled holder keeps the bars from its
                // previous item.
                int diff = bars - progressLayout.getChildCount();
                if (diff > 0) {
                    for (int i = 0; i < diff; ++i) {
                        View view = LayoutInflater.from(activity).inflate(R.layout.download_list_row_progress, null);
                        // Each bar is 8dp tall, and weight 1 makes the bars share the row's height
                        // equally.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (8 * density));
                        lp.weight = 1;
                        view.setLayoutParams(lp);
                        progressLayout.addView(view);
                    }
                } else if (diff < 0) {
                    int last = ranges.length - 1;
                    for (int i = progressLayout.getChildCount() - 1; i > last; --i) {
                        progressLayout.removeViewAt(i);
                    }
                }

                for (int i = 0; i < bars; ++i) {
                    ProgressBar subbar = (ProgressBar)progressLayout.getChildAt(i);
                    if (subbar != null) {
                        try {
                            // Percentage of the range covered: {1000, 1500, 2000} gives
                            // 500*100/1000 = 50. A zero-length range divides by zero, and the
                            // caught exception leaves that bar at its previous progress.
                            int per = (int) ((ranges[i][1] - ranges[i][0]) * 100 / (ranges[i][2] - ranges[i][0]));
                            subbar.setProgress(per);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }
                progressLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder.progressLayout.setVisibility(View.GONE);
            }
        } else {
            holder.progressLayout.setVisibility(View.GONE);
        }

        Bitmap bitmap = null;
        try {
            // The request carries the cached thumbnail path plus two further sources, the
            // thumbnail URL and the media file itself; the callback receives the layout manager,
            // the position and the target view.
            ImageRequest request = new ImageRequest(di.getThumbnailPath(), new VisibleImageCallback(layoutManager, pos, holder.thumbnail, R.drawable.ic_media_play));
            request.addSource(new UrlImageSource(di.getThumbnailUrl()))
                    .addSource(new MediaImageSource(di.getFullPath(), DownloadItem.isAudioExtension(di.getExtension())));
            bitmap = imageLoader.load(request);
        } catch (Exception e) {
            Logger.logError(e);
        }
        // When load returns no bitmap, including after an exception, the play icon is shown as a
        // placeholder.
        if (bitmap != null){
            holder.thumbnail.setImageBitmap(bitmap);
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_media_play);
        }

        if (isSelected(pos)){
            holder.rootView.setBackgroundColor(activity.getResources().getColor(R.color.holo_light_blue_trans));
        } else {
            holder.rootView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The last visible row gets bottomMargin below it; every other row resets the margin to
        // zero because holders are reused across positions.
        if (pos == visibleItems.size()-1) {
            lp.setMargins(0, 0, 0, bottomMargin);
        } else {
            lp.setMargins(0, 0, 0, 0);
        }
        holder.rootView.setLayoutParams(lp);
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = new Filter.FilterResults();
                    if (constraint != null && constraint.toString().length() > 0) {
                        List filtered = new ArrayList<DownloadItem>();

                        for (DownloadItem item : allItems) {
                            if (item.getBaseName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filtered.add(item);
                            }
                        }

                        result.values = filtered;
                        result.count = filtered.size();
                    } else {// set filter to adapter list
                        result.values = allItems;
                        result.count = allItems.size();
                    }
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // On the UI thread the results replace the superclass list, and visibleItems
                    // is re-read from it so that getItem and binding see the filtered list.
                    MediaListAdapter.super.replaceItems((List<DownloadItem>)results.values);
                    visibleItems = MediaListAdapter.super.getItems();
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    /**
     * Row holder for a download entry; the holder is the more button's click listener, and the
     * start and end of a drag switch a light gray background on and off.
     */
    public static class MediaViewHolder extends DraggableViewHolder
    {
        public final ImageView thumbnail;
        public final TextView filenameView;
        public final TextView descView;
        public final TextView dateView;
        public final TextView statusView;
        public final ImageView overlayType;
        public final View ccOverlay;
        public final ImageView moreButton;
        public final LinearLayout progressLayout;
        public final View rootView;

        public MediaViewHolder(View itemView, ReorderableSelectionAdapter adapter)
        {
            super(itemView, adapter);

            rootView = itemView;
            thumbnail = (ImageView) rootView.findViewById(R.id.dw_list_image);
            filenameView = (TextView) rootView.findViewById(R.id.dw_list_filename);
            descView = (TextView) rootView.findViewById(R.id.dw_list_desc);
            dateView = (TextView) rootView.findViewById(R.id.dw_list_date);
            statusView = (TextView) rootView.findViewById(R.id.dw_list_status);
            overlayType = (ImageView) rootView.findViewById(R.id.thumbnail_overlay_type);
            ccOverlay = rootView.findViewById(R.id.thumbnail_overlay_cc);
            moreButton = (ImageView) rootView.findViewById(R.id.dw_list_btn_more);
            moreButton.setOnClickListener(this);
            progressLayout = (LinearLayout) rootView.findViewById(R.id.dw_list_progress_layout);
        }

        @Override
        public void onDragStarted()
        {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onDragFinished()
        {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
