/*
 * Shows download entries supplied by DownloadService. onCreate starts with an empty list and binds
 * to the service through a ServiceConnector on the application context. Once connected, the
 * fragment registers as an observer, and results, failures and progress arrive as callbacks that
 * post adapter updates to a Handler. onDestroy removes the observer and undoes the binding before
 * clearing its references.
 */
package zendenia.tubemate.v2.fragment;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;

import com.valrolin.ui.selection.ItemClickListener;
import com.valrolin.ui.selection.SelectionCallbacks;
import com.valrolin.util.service.ServiceConnector;

import zendenia.tubemate.model.DownloadItem;
import zendenia.tubemate.helpers.ResultCallback;
import zendenia.tubemate.v4.DownloadService;
import zendenia.tubemate.v4.R;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseMediaFragment implements ServiceConnector.ServiceListener<DownloadService>, SelectionCallbacks, ItemClickListener, ResultCallback, zendenia.tubemate.v2.callback.ResultCallback {
    /**
     * Empty when onCreateView first builds the adapter; it is replaced by onResults and set to
     * null in onDestroy.
     */
    private List<DownloadItem> items;
    private DownloadService service;
    private ServiceConnector serviceConnector;
    /**
     * Tied to the looper of the thread that creates the fragment; each service callback posts its
     * adapter work here.
     */
    private Handler handler = new Handler();

    public static class VideoFragmentBuilder {
        Bundle args = new Bundle();

        public VideoFragmentBuilder() {

        }

        public VideoFragment build() {
            VideoFragment fragment = new VideoFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();
        serviceConnector = new ServiceConnector(getContext().getApplicationContext(), this);
        serviceConnector.bind(DownloadService.class);
    }

    @Override
    List<DownloadItem> getItems() {
        return items;
    }

    @Override
    int getItemKind() {
        return 0;
    }

    /**
     * Unbinds and releases the connector whether or not a service is connected, so a late
     * connection no longer reaches this fragment.
     */
    @Override
    public void onDestroy() {
        items = null;
        if (service != null) {
            service.removeObserver(this);
        }
        serviceConnector.unbind();
        serviceConnector.release();
        service = null;
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, DownloadService service) {
        this.service = service;
        this.service.addObserver(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public int getMenuResId() {
        return R.menu.selected_menu_video;
    }


    //
    // ResultCallback from Service
    //

    @Override
    public void onResults(List items) {
        // The list is stored at once on the calling thread, and the posted task reads the field
        // when it runs, so it shows the newest list received. The adapter is skipped if no view
        // exists.
        this.items = (List<DownloadItem>)items;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.replaceItems(VideoFragment.this.items);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Redraws with the last list received, because a failure brings no new items.
     */
    @Override
    public void onFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.replaceItems(VideoFragment.this.items);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Redraws only the row at this position instead of the whole list.
     */
    @Override
    public void onProgress(final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }
            }
        });
    }
}
