/*
 * Builds the shared media list screen: a RecyclerView fed by a MediaListAdapter, a search field
 * opened from a floating button, and multi-select actions. Subclasses supply the starting items
 * and an item kind, which onCreateView reads once to build the adapter. Taps, per-item menu
 * results and selected-menu actions become command codes sent to the FragmentListener that a
 * ListenerProvider host hands out in onAttach. The host activity must also implement
 * View.OnTouchListener, because touches and clicks are passed to it by cast.
 */
package zendenia.tubemate.v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectionCallbacks;

import zendenia.tubemate.AnalyticsTracker;
import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.helpers.ActionMenuDialog;
import zendenia.tubemate.helpers.ResultCallback;
import zendenia.tubemate.v2.list.MediaListAdapter;
import zendenia.tubemate.v4.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Concrete fragments VideoFragment and AudioFragment share most of their code in here.
 */
abstract public class BaseMediaFragment extends BaseFragment implements
        View.OnClickListener,
        SelectionCallbacks,
        ItemClickListener,
        ResultCallback {

    protected SearchView searchView;
    protected View searchFab;
    /**
     * Created in onCreateView and set to null in onDestroyView, so code that runs outside the
     * view's lifetime has to check it.
     */
    protected MediaListAdapter adapter;
    /**
     * Null when the host is not a ListenerProvider, and again after onDetach; item clicks and
     * actions are dropped while it is null.
     */
    protected FragmentListener listener;
    /**
     * Lives from onAttach to onDetach; the item menus it shows report back through onResult.
     */
    private ActionMenuDialog menuHelper;

    /**
     * Read once in onCreateView as the adapter's starting items; later updates reach the adapter
     * through replaceItems.
     */
    abstract List<DownloadItem> getItems();

    abstract int getItemKind();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.media_search_fab:
            showSearch();
            break;
        }
    }

    /**
     * Ends any active selection first, then swaps the button for the search field, focuses it and
     * forces the soft keyboard open. The analytics event is logged only when a tracker instance
     * exists.
     */
    private void showSearch() {
        if (adapter.isActionModeActive()) {
            adapter.finishActionMode();
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchView.setVisibility(View.VISIBLE);
        searchFab.setVisibility(View.GONE);
        searchView.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        if (tracker != null) {
            tracker.logAddToCart(6, "Local");
        }
    }

    /**
     * Clearing the query and then filtering with an empty string brings the full list back; the
     * keyboard is hidden through the search field's window token.
     */
    private void hideSearch() {
        searchView.setQuery("", false);
        searchView.setVisibility(View.GONE);
        searchFab.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        adapter.getFilter().filter("");
    }

    /**
     * The same LinearLayoutManager instance is given to the adapter and set on the RecyclerView.
     * attachToRecyclerView runs last, after the adapter, animator and layout manager are in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<DownloadItem> items = getItems();
        View root = inflater.inflate(R.layout.v3_fragment_media, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recyclerview);
        searchFab = root.findViewById(R.id.media_search_fab);
        searchFab.setOnClickListener(this);
        searchView = (SearchView) root.findViewById(R.id.media_search);
        searchView.setIconifiedByDefault(false);
        // Text passed to onQueryTextChange re-filters the adapter; onQueryTextSubmit does nothing and returns false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        adapter = new MediaListAdapter((AppCompatActivity) getContext(),
                items,
                getItemKind(),
                layoutManager,
                this,
                this,
                null,
                1);

        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);
        // Every touch on the list is forwarded to the host activity through BackPressChecker.
        recyclerView.setOnTouchListener(new BaseMediaFragment.BackPressChecker());
        adapter.attachToRecyclerView(recyclerView, false);
        return root;
    }

    /**
     * An open search is closed first, so its query and filter are cleared and the keyboard hidden
     * while the views still exist. Only then are the adapter and views dropped, and the null
     * adapter is what the subclasses check before updating.
     */
    @Override
    public void onDestroyView() {
        if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        adapter.detachFromRecyclerView();
        adapter = null;

        searchView.destroyDrawingCache();
        searchView = null;

        searchFab.destroyDrawingCache();
        searchFab = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListenerProvider) {
            listener = ((ListenerProvider) context).getListener(this);
        }
        menuHelper = new ActionMenuDialog(context, this, true);
    }

    @Override
    public void onDetach() {
        listener = null;
        menuHelper.release();
        menuHelper = null;
        super.onDetach();
    }

    /**
     * A position of -1 is ignored. The host activity first gets the touch with a null event. Then,
     * if a listener exists, the more button opens the item's menu and any other view goes to the
     * menu helper's onItemClick.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position == -1) return;
        ((View.OnTouchListener) getActivity()).onTouch(view, null);
        if (listener != null) {
            DownloadItem item = adapter.getItem(position);
            switch (view.getId()) {
            case R.id.dw_list_btn_more:
                menuHelper.show(item);
                break;
            default:
                menuHelper.onItemClick(view, item);
                break;
            }
        }
    }

    /**
     * Only forwards the touch to the host with a null event; returning false reports the long tap
     * as not consumed.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        ((View.OnTouchListener) getActivity()).onTouch(view, null);
        return false;
    }

    /**
     * Turns the selected positions into items and maps the menu id to a code. For example,
     * positions 0 and 3 with move_selected send code 1025 with those two items and close the
     * action mode. An unmapped id leaves cmd at 0, so nothing is sent and the method returns
     * false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, List<Integer> selected) {
        List<DownloadItem> items = new ArrayList<>();
        int cmd = 0;
        for (int position: selected) {
            items.add(adapter.getItem(position));
        }
        // command codes passed on to the fragment listener
        switch (item.getItemId()) {
        case R.id.delete_selected:
            cmd = 1020;
            break;

        case R.id.add_selected_to_playlist:
            cmd = 1008;
            break;

        case R.id.move_selected:
            cmd = 1025;
            break;

        case R.id.edit_selected:
            cmd = 2002;
            break;
        }
        boolean actioned = false;
        if (cmd != 0 && listener != null) {
            listener.onItemsAction(this, cmd, items);
            mode.finish();
            actioned = true;
        }
        return actioned;
    }

    /**
     * The action mode title is the count of selected items, for example "3".
     */
    @Override
    public void onItemCheckedChanged(ActionMode mode, int position, boolean checked, int totalCount) {
        mode.setTitle(String.valueOf(totalCount));
    }

    /**
     * Results from the ActionMenuDialog are forwarded as a single-item action, or dropped when
     * there is no listener.
     */
    @Override
    public void onResult(int result, DownloadItem item) {
        if (listener != null) {
            listener.onItemAction(this, result, item);
        }
    }

    /**
     * Closes one layer per press: an active selection first, then an open search. It returns false
     * only when neither was open, so the host can handle the press.
     */
    @Override
    public boolean handleBackPress() {
        if (adapter.isActionModeActive()) {
            adapter.finishActionMode();
            return true;
        }
        else if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
            return true;
        }
        return false;
    }

    @Override
    public void dismissSearchAndSelection() {
        if (adapter.isActionModeActive()) {
            adapter.finishActionMode();
        }

        if (searchView.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
    }

    @Override
    public void resetState() {
        dismissSearchAndSelection();
    }

    /**
     * Forwards each list touch to the host activity and returns false, so the RecyclerView still
     * handles the event itself.
     */
    public class BackPressChecker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ((View.OnTouchListener) getActivity()).onTouch(view, event);
            return false;
        }
    }

}
