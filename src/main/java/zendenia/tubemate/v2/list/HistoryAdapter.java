/*
 * Binds browsing-history rows from a database cursor into a RecyclerView. Each row is read into a
 * HistoryItem through itemAt and shows a title, a url and a time or date label. Rows are grouped
 * by divider headings: today's rows have none, the first yesterday row gets a "yesterday" heading
 * and the first older row a "previous" heading, decided by comparing each row with the one above
 * it. The cursor, context and selection state come from CursorSelectionAdapter, and selected rows
 * get a tinted background.
 */
package zendenia.tubemate.v2.list;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolin.ui.selection.CursorSelectionAdapter;
import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectableAdapter;
import com.valrolin.ui.selection.SelectionCallbacks;

import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v4.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HistoryAdapter extends CursorSelectionAdapter
{
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((HistoryViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    /**
     * The context is cast to AppCompatActivity, so passing any other kind of Context throws
     * ClassCastException.
     */
    public HistoryAdapter(Context context, SelectionCallbacks callbacks, ItemClickListener clickListener, Cursor cursor)
    {
        super((AppCompatActivity)context, callbacks, clickListener, cursor, 0);
    }

    public HistoryViewHolder createHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.v3_url_history_item, parent, false);

        return new HistoryViewHolder(view, this);
    }

    public void bindHolder(HistoryViewHolder holder, int listPosition)
    {
        // itemAt repositions the shared cursor, and the later itemAt calls for the previous row
        // move it again.
        HistoryItem item = itemAt(listPosition);

        holder.titleView.setText(item.title);
        holder.urlView.setText(item.url);

        // Starts with an hour-and-minute pattern, best-fit for the locale on API 18 and later;
        // rows older than yesterday replace it with a date pattern below.
        String timeFmt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? DateFormat.getBestDateTimePattern(Locale.getDefault(), "hhmma") : "hh:mm a";

        Calendar today = Calendar.getInstance();
        Calendar todayStart = Calendar.getInstance();
        // Midnight of the current day, built from the current year, month and day; yesterdayStart
        // is one day before it.
        todayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        Calendar yesterdayStart = (Calendar)todayStart.clone();
        yesterdayStart.add(Calendar.DATE, -1);

        Calendar cal = calendarOf(item.timestamp);
        // A row counts as today if it is after todayStart, yesterday if it is after
        // yesterdayStart, and older otherwise. For example, at 10:00 a row from 23:00 the previous
        // evening falls into the yesterday branch.
        if (cal.after(todayStart)) {
            holder.dividerView.setVisibility(View.GONE);
        } else if (cal.after(yesterdayStart)) {
            // The heading goes only on a row at the top of the list or one whose predecessor is
            // from today, so a run of consecutive yesterday rows shares a single heading.
            if (listPosition == 0 || DateUtils.isToday(itemAt(listPosition - 1).timestamp)) {
                holder.dividerText.setText(R.string.yesterday);
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        } else {
            // entries older than yesterday show the date instead of the time
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                timeFmt = DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
            } else {
                java.text.DateFormat fmt = DateFormat.getDateFormat(context);
                if (fmt instanceof SimpleDateFormat) {
                    timeFmt = ((SimpleDateFormat) fmt).toPattern();
                } else {
                    timeFmt = "dd/MMM";
                }
            }

            // Older rows are grouped the same way: the heading appears when this is the top row or
            // the row above is from today or yesterday.
            if (listPosition == 0 || calendarOf(itemAt(listPosition - 1).timestamp).after(yesterdayStart)) {
                holder.dividerText.setText(context.getString(R.string.previous));
                holder.dividerView.setVisibility(View.VISIBLE);
            } else {
                holder.dividerView.setVisibility(View.GONE);
            }
        }

        // DateFormat.format expands the chosen pattern against the timestamp, which is in
        // milliseconds.
        holder.timeView.setText(DateFormat.format(timeFmt, item.timestamp));
        if (isSelected(listPosition)) {
            holder.rootView.setBackgroundColor(context.getResources().getColor(R.color.holo_light_blue_trans));
        } else {
            holder.rootView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    private Calendar calendarOf(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal;
    }

    @Override
    public void changeCursor(Cursor cursor)
    {
        super.changeCursor(cursor);
    }

    /**
     * Builds a HistoryItem from the row at position, looking up columns by name;
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks url, title,
     * timestamp or _id.
     */
    public HistoryItem itemAt(int position)
    {
        cursor.moveToPosition(position);

        String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        return new HistoryItem(id, title, url, timestamp);
    }

    /**
     * Holds the views of one history row; setOnClickListener(this) makes the holder itself the
     * delete button's click listener.
     */
    public class HistoryViewHolder extends SelectableAdapter.SelectableViewHolder
    {
        private final View rootView;
        private final TextView timeView;
        private final TextView titleView;
        private final TextView urlView;
        private final ImageView deleteButton;
        private final View dividerView;
        private final TextView dividerText;

        public HistoryViewHolder(View itemView, SelectableAdapter adapter)
        {
            super(itemView, adapter);

            rootView = itemView;
            timeView = (TextView)rootView.findViewById(R.id.time);
            titleView = (TextView)rootView.findViewById(R.id.title);
            urlView = (TextView)rootView.findViewById(R.id.url);
            deleteButton = (ImageView)rootView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(this);
            dividerView = rootView.findViewById(R.id.divider);
            dividerText = (TextView)rootView.findViewById(R.id.dividerText);
        }
    }
}
