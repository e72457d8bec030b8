/*
 * Tracks the active network type and tells a NetworkChangeListener when connectivity moves between
 * types or drops. register() and unregister() attach it to the connectivity broadcast on a given
 * context.
 */
package zendenia.tubemate.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valrolin.util.Logger;

public class NetworkReceiver extends BroadcastReceiver {
    private ConnectivityManager connectivityManager;
    private NetworkChangeListener listener;
    /**
     * -2 means unknown, -1 means disconnected, any other value is a ConnectivityManager network
     * type.
     */
    private int lastNetworkType = -2;

    public NetworkReceiver() {
    }

    public NetworkReceiver(Context context, NetworkChangeListener listener) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            lastNetworkType = activeNetwork.getType();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive uses the manager and listener set by the two-argument constructor.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
            if (isConnected) {
                final int networkType = activeNetwork.getType();
                // While the value is -2 it is left unchanged, so no change is reported until a
                // disconnect sets -1.
                if (lastNetworkType == -2) {
                    /*
                    연결 상태 변경 후 3G/Wifi 모두 초기 연결 시에는 알림 하지 않는다.
                    */
                } else if (lastNetworkType != networkType) {
                    // Reconnecting after a drop reports -1 as the previous type, for example
                    // onNetworkChanged(-1, TYPE_WIFI).
                    listener.onNetworkChanged(lastNetworkType, networkType);
                    lastNetworkType = networkType;
                }
            } else{
                // Every disconnected broadcast calls onDisconnected, even if the last state was
                // already disconnected.
                listener.onDisconnected();
                lastNetworkType = -1;
            }
        }
    }

    public void register(Context context) {
        try {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void unregister(Context context) {
        try {
            // Unregistering a receiver that is not registered throws; that error is ignored.
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(int lastNetworkType, int currentNetworkType);

        void onDisconnected();
    }
}
