/*
 * Shows one list of URL entries in a RecyclerView and reports clicks and deletions to a
 * host-supplied FragmentListener. The integer type picks the data: 0 builds a fixed list from the
 * Sites tables, and 1 reads saved bookmarks from AppDatabase, filling in defaults on first run.
 * The list in bookmarks is shared by the adapter, the click handlers and background threads that
 * write order indexes and rowIds to the database. type must be set through the Builder or restored
 * state before onCreate, because onCreate builds the list from it and onCreateView hands that list
 * to the adapter.
 */
package zendenia.tubemate.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.model.Sites;
import zendenia.tubemate.v2.list.UrlListAdapter;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v4.R;

import com.valrolin.util.PrefsHelper;
import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectionCallbacks;
import com.valrolin.ui.selection.touch.ItemMoveGuard;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFragment extends Fragment
    implements SelectionCallbacks, ItemMoveGuard, ItemClickListener {
    /**
     * Read in onCreate to choose the data; onItemClick also tests for 2, which picks the delete
     * action code sent to the listener.
     */
    private int type;
    private List<HistoryItem> bookmarks;
    private PrefsHelper settings;
    /**
     * Null until onCreateView, which is why addBookmark and the background thread check it before
     * notifying.
     */
    public UrlListAdapter bookmarkAdapter;
    /**
     * Set in onAttach only when the host context is a ListenerProvider, and cleared in onDetach;
     * while it is null, onItemClick does nothing, deletes included.
     */
    private FragmentListener listener = null;

    public int getType() {
        return type;
    }

    public static class Builder {
        Bundle arguments = new Bundle();
        private int type;
        private List<HistoryItem> bookmarks;

        /**
         * The fields are set straight on the new instance, so only the int type survives
         * recreation, through onSaveInstanceState.
         */
        public BookmarkFragment build() {
            BookmarkFragment f = new BookmarkFragment();
            f.setArguments(arguments);
            f.bookmarks = bookmarks;
            f.type = type;
            return f;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The builder's value is the default, so a fresh fragment keeps it and a recreated one
            // gets the saved one.
            type = savedInstanceState.getInt("type", type);
        }

        settings = PrefsHelper.currentInstance();

        // The list is rebuilt on every onCreate; for any type other than 0 or 1 it stays empty.
        bookmarks = new ArrayList<>();
        if (type == 0) {
            // Row 0 of the site table is skipped; each later row gives the title from column 0,
            // the URL from column 1 with every %s removed, and the icon at the same index.
            for (int i = 1; i < Sites.siteTable.length; i++) {
                bookmarks.add(new HistoryItem(Sites.siteTable[i][0],
                        Sites.siteTable[i][1].replace("%s", ""),
                        Sites.siteIcons[i]
                ));
            }
        } else if (type == 1) {
            loadBookmarks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView rootView = (RecyclerView)inflater.inflate(R.layout.fragment_dummy, container, false);
        LinearLayoutManager manager = new LinearLayoutManager(rootView.getContext());
        // The adapter receives the same list object, so later changes to bookmarks show after a
        // notify; the last argument is true only for the fixed site list.
        bookmarkAdapter = new UrlListAdapter((AppCompatActivity)getContext(), bookmarks, manager,
                this, this, this, 2,
                type == 0);
        rootView.setAdapter(bookmarkAdapter);
        rootView.setItemAnimator(new DefaultItemAnimator());
        rootView.setLayoutManager(manager);
        // Paired with detachFromRecyclerView in onDestroyView.
        bookmarkAdapter.attachToRecyclerView(rootView, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        bookmarkAdapter.detachFromRecyclerView();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider)context).getListener(this);
        }
        // Readiness is reported on every attach, so the host also sees a recreated fragment.
        if (listener != null) listener.onFragmentReady(this);
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(View view, int position) {
        // -1 means the click had no adapter position, so it is ignored.
        if (position == -1) return;

        if (listener != null) {
            // The item is read before removeItem runs, so its url and rowId are still at hand.
            HistoryItem item = bookmarks.get(position);
            Bundle data = new Bundle();
            data.putString("data", item.url);
            if (view.getId() == R.id.delete) {
                bookmarkAdapter.removeItem(position);
                AppDatabase.getInstance(getContext()).deleteBookmark(item.rowId);
                // Type 1 sends action 3 and type 2 sends action 4, each with the URL under key
                // "data"; type 0 deletes without telling the listener.
                if (type == 1) listener.onFragmentAction(this, 3, data);
                else if (type == 2) listener.onFragmentAction(this, 4, data);
            } else {
                // Any click outside the delete view sends action 1 with the URL.
                listener.onFragmentAction(this, 1, data);
            }
        }
    }

    @Override
    public int getMenuResId() {
        return 0;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selectedPositions) {
        return false;
    }

    @Override
    public void onItemCheckedChanged(ActionMode mode, int position, boolean checked, int selectedItemCount) {

    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

    }

    @Override
    public boolean canMove(int fromPos, int toPos) {
        // Lists of type 0 can't be reordered.
        return type != 0;
    }

    /**
     * After a drag, a background thread rewrites the stored order from the smaller of the two
     * positions onward; a move from 5 to 2 rewrites entries from index 2.
     */
    @Override
    public void onMoveRejected(int fromPosition, final int toPosition) {
        // save order
        new Thread(new Runnable() {
            public void run() {
                AppDatabase.getInstance(getContext()).updateBookmarkOrder(bookmarks, Math.min(fromPosition, toPosition));
            }
        }).start();
    }

    @Override
    public boolean canDismiss(int position) {
        return false;
    }

    /**
     * The duplicate check uses the list's contains, so HistoryItem equality decides. The toasts go
     * through runOnUiThread so the method can be called off the UI thread, while the database
     * insert runs on the caller's thread.
     */
    public void addBookmark(HistoryItem item) {
        if (bookmarks.contains(item)) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), R.string.already_exist, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Caps the list: with 101 entries the last one is dropped before the new one is
            // appended, so the list returns to 101.
            if (bookmarks.size() > 100) {
                bookmarks.remove(bookmarks.get(bookmarks.size() - 1));
            }
            bookmarks.add(item);
            // The new item's order index is its position, the last one. Its rowId is kept for
            // deletes and reorders.
            item.rowId = AppDatabase.getInstance(getContext()).addBookmark(item.url, item.title, bookmarks.size() - 1);
            if (bookmarkAdapter != null) bookmarkAdapter.notifyDataSetChanged();
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getActivity(), R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void loadBookmarks() {
        // The preference flag marks that the defaults were already stored; until it is set, the
        // list comes from the site table, not the database.
        if (!settings.getBoolean("l.bm_migrated", false)) {
            seedDefaultBookmarks();
        } else {
            // This replaces the empty list made in onCreate with the database's own list.
            bookmarks = AppDatabase.getInstance(getContext()).getBookmarks();
        }
    }

    // First run: fill in the default sites and store them in the background.
    private void seedDefaultBookmarks() {
        // Same rows as the type 0 list, minus the row whose title equals the fixed string tested
        // below.
        for (int i = 1; i < Sites.siteTable.length; i++) {
            if (Sites.siteTable[i][0].equals("Vevo")) continue;
            HistoryItem item = new HistoryItem(
                    Sites.siteTable[i][0], Sites.siteTable[i][1].replace("%s", ""), Sites.siteIcons[i]);
            bookmarks.add(item);
        }

        // The thread waits 3 seconds, then inserts each entry with its position as its order index
        // and keeps the returned rowId; any error from the sleep or the notify is ignored.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }

                for (int i = 0; i < bookmarks.size(); i++) {
                    HistoryItem item = bookmarks.get(i);
                    item.rowId = AppDatabase.getInstance(getContext()).addBookmark(item.url, item.title, i);
                }

                if (bookmarkAdapter != null) {
                    try {
                        bookmarkAdapter.notifyDataSetChanged();
                    } catch (Exception ignored) {
                    }
                }
            }
        }).start();

        // The flag is committed right after the thread starts, before its inserts run, so a later
        // load reads whatever the database holds at that time.
        settings.putBoolean("l.bm_migrated", true).commit();
    }
}
