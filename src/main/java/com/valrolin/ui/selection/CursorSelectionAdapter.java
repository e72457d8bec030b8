/*
 * Adapts a Cursor to the selectable RecyclerView adapter, with one item per row while the data is
 * valid. The flags given to init decide whether a ContentObserver and a DataSetObserver are
 * created. swapCursor moves those observers from the old cursor to the new one. The observers then
 * set dataValid and refresh the list, and with auto requery on, a content change requeries the
 * cursor.
 */
package com.valrolin.ui.selection;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.CursorAdapter;

public abstract class CursorSelectionAdapter<VH extends SelectableAdapter.SelectableViewHolder>
        extends SelectableAdapter<VH> {

    /**
     * False while no cursor is held or after the cursor reports invalidation; getItemCount then
     * returns 0.
     */
    protected boolean dataValid;
    protected int rowIdColumn;
    protected Cursor cursor;
    protected Context context;
    protected CursorSelectionAdapter<VH>.ContentChangeObserver changeObserver;
    protected DataSetObserver dataSetObserver;
    protected boolean autoRequery;

    public CursorSelectionAdapter(AppCompatActivity activity, SelectionCallbacks callbacks, ItemClickListener listener, Cursor c, int flags) {
        super(activity, callbacks, listener);
        init(activity, c, flags);
    }

    void init(Context context, Cursor c, int flags) {
        // Flag 1 enables auto requery, flag 2 registers the observers
        if ((flags & CursorAdapter.FLAG_AUTO_REQUERY) == CursorAdapter.FLAG_AUTO_REQUERY) {
            // Auto requery is driven by content change callbacks, so this flag forces observer
            // registration even if the caller did not ask for it.
            flags |= CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER;
            autoRequery = true;
        } else {
            autoRequery = false;
        }
        boolean cursorPresent = c != null;
        cursor = c;
        dataValid = cursorPresent;
        this.context = context;
        // getColumnIndexOrThrow throws IllegalArgumentException when there is no _id column, so
        // any cursor given here or to swapCursor must have one.
        rowIdColumn = cursorPresent ? c.getColumnIndexOrThrow("_id") : -1;
        if ((flags & CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) == CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            changeObserver = new ContentChangeObserver();
            dataSetObserver = new DataSetChangeObserver();
        } else {
            changeObserver = null;
            dataSetObserver = null;
        }

        if (cursorPresent) {
            if (changeObserver != null) c.registerContentObserver(changeObserver);
            if (dataSetObserver != null) c.registerDataSetObserver(dataSetObserver);
        }
    }

    @Override
    public int getItemCount() {
        return dataValid && cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Unlike swapCursor, this closes the replaced cursor; passing the current cursor makes
     * swapCursor return null, so that cursor stays open.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Swapping in the same cursor changes nothing and returns null rather than the current
        // cursor, so a caller will not close the cursor still in use.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        // The old cursor stops reporting to this adapter but is returned still open, and the
        // caller decides whether to close it.
        if (oldCursor != null) {
            if (changeObserver != null) oldCursor.unregisterContentObserver(changeObserver);
            if (dataSetObserver != null) oldCursor.unregisterDataSetObserver(dataSetObserver);
        }
        cursor = newCursor;
        if (newCursor != null) {
            if (changeObserver != null) newCursor.registerContentObserver(changeObserver);
            if (dataSetObserver != null) newCursor.registerDataSetObserver(dataSetObserver);
            rowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            rowIdColumn = -1;
            dataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    protected void onContentChanged() {
        if (autoRequery && cursor != null && !cursor.isClosed()) {
            // dataValid takes the result of requery, so a failed requery makes the list report no
            // items; nothing happens when auto requery is off or the cursor is closed.
            dataValid = cursor.requery();
        }
    }

    private class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver() {
            // new Handler() binds to the constructing thread's Looper, so the adapter must be
            // built on a thread with a Looper, and onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private class DataSetChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // Invalidation, as when the cursor is deactivated or closed, empties the list until
            // onChanged or swapCursor marks the data valid again.
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
