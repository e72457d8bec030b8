/*
 * Starts ClipboardService on any broadcast it receives, but only when the clipboard feature is
 * enabled in AppConfig and no service instance is recorded there yet.
 */
package zendenia.tubemate.v4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zendenia.tubemate.AppConfig;

public class WakeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppConfig.clipboardEnabled && AppConfig.clipboardService == null) {
			context.startService(new Intent(context, ClipboardService.class));
		}
	}

}
