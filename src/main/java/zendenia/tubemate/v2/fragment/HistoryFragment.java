/*
 * Lists history rows from AppDatabase and lets the user open an entry, delete one entry, delete a
 * selection or clear everything. After each change, the whole history is read again and the new
 * cursor goes to the adapter through changeCursor. Opening an entry and deleting a single entry
 * are reported to the FragmentListener with the entry's URL under the key "data".
 */
package zendenia.tubemate.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectionCallbacks;

import zendenia.tubemate.model.AppDatabase;
import zendenia.tubemate.v2.list.HistoryAdapter;
import zendenia.tubemate.v2.model.HistoryItem;
import zendenia.tubemate.v4.R;

import java.util.List;

public class HistoryFragment extends BaseFragment implements
        View.OnClickListener,
        SelectionCallbacks,
        ItemClickListener {

    /**
     * Stays null when the host is not a ListenerProvider; item clicks then do nothing.
     */
    private FragmentListener listener = null;
    AppDatabase historyStore;
    HistoryAdapter historyAdapter;

    public static class HistoryFragmentBuilder {
        Bundle args = new Bundle();

        public HistoryFragmentBuilder() {

        }

        public HistoryFragment build() {
            HistoryFragment fragment = new HistoryFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * The delete-all button is wired to this handler in onCreateView. The handler does not check
     * which view was clicked: it clears all history and loads the now empty cursor.
     */
    @Override
    public void onClick(View view) {
        historyStore.clearHistory();
        historyAdapter.changeCursor(historyStore.getHistory());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyStore = AppDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view gets an adapter over a fresh history cursor; historyStore is already set
        // by onCreate at this point.
        historyAdapter = new HistoryAdapter(getActivity(), this, this, historyStore.getHistory());
        View root = inflater.inflate(R.layout.v3_fragment_history, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        recyclerView.setAdapter(historyAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        root.findViewById(R.id.btn_history_delete_all).setOnClickListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Unlike the media fragments, this one calls onFragmentReady as soon as it has a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider) context).getListener(this);
        }
        if (listener != null) {
            listener.onFragmentReady(this);
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Re-reads the full history. historyAdapter exists only after onCreateView, so this needs the
     * view to have been created.
     */
    public void reload() {
        historyAdapter.changeCursor(historyStore.getHistory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getMenuResId() {
        return R.menu.selected_menu;
    }

    /**
     * Each selected row is deleted by its rowId while positions still refer to the old cursor.
     * After the loop the list is reloaded once and the action mode closed. Any other menu id
     * returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selected) {
        boolean actioned = true;
        switch (item.getItemId()) {
        case R.id.delete_selected:
            for (int position: selected) {
                historyStore.deleteHistory(historyAdapter.itemAt(position).rowId);
            }
            historyAdapter.changeCursor(historyStore.getHistory());
            mode.finish();
            break;

        default:
            actioned = false;
            break;
        }
        return actioned;
    }

    @Override
    public void onItemCheckedChanged(ActionMode mode, int position, boolean checked, int totalCount) {
        mode.setTitle(String.valueOf(totalCount));

    }


    /**
     * Ignores -1 and clicks made while there is no listener. The row's delete view removes only
     * that row and reloads before reporting; any other view reports the entry to be opened.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position == -1 || listener == null) return;
        HistoryItem item = historyAdapter.itemAt(position);
        Bundle args = new Bundle();
        args.putString("data", item.url);
        // action 4: history entry deleted, action 1: entry opened
        if (view.getId() == R.id.delete) {
            historyStore.deleteHistory(item.rowId);
            historyAdapter.changeCursor(historyStore.getHistory());
            listener.onFragmentAction(this, 4, args);
        }
        else {
            listener.onFragmentAction(this, 1, args);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }


    /**
     * Only an active selection is consumed, since this screen has no search.
     */
    @Override
    public boolean handleBackPress() {
        if (historyAdapter.isActionModeActive()) {
            historyAdapter.finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void dismissSearchAndSelection() {
        if (historyAdapter.isActionModeActive()) {
            historyAdapter.finishActionMode();
        }
    }

    @Override
    public void resetState() {
        dismissSearchAndSelection();
    }
}
