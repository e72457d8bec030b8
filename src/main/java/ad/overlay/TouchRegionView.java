/*
 * A contents view whose touches can be limited to a rectangle given as fractions of its own size.
 * Before setRegion, or when the computed region is degenerate, canProcessTouchEvent returns
 * touchableByDefault, which stays true here.
 */
package ad.overlay;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;

public class TouchRegionView extends TriDContentsView {
	
	private boolean touchableByDefault = true;
	private boolean regionSet = false;
	private float regionX = -1;
	private float regionY = -1;
	private float regionWidth = 0;
	private float regionHeight = 0;
	
	public TouchRegionView(Context context, OnNotifyListener listener, String adPos) {
		super(context, null, null, null, listener, adPos, false, false);
	}
	
	// Once a valid region is set, only touches inside it are handled
	@Override
	public boolean canProcessTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		if (regionSet) {
			if (regionX == -1 || regionY == -1 || regionWidth == 0.0f || regionHeight == 0.0f) {
				return touchableByDefault;
			} else {
				return regionX <= x && x <= regionX + regionWidth && regionY <= y && y <= regionY + regionHeight;
			}
		} else {
			return touchableByDefault;
		}
	}

	public void setRegion(float x, float y, float width, float height) {
		float screenWidth = this.getWidth();
		float screenHeight = this.getHeight();
		
		regionSet = true;
		// This must run after layout. Before layout, getWidth and getHeight are 0, so the width
		// becomes 0 and touches fall back to the default. On a 1000 by 500 view, setRegion(0.1,
		// 0.2, 0.5, 0.4) accepts x from 100 to 600 and y from 100 to 300, edges included.
		regionX = screenWidth * x;
		regionY = screenHeight * y;
		regionWidth = screenWidth * width;
		regionHeight = screenHeight * height;
	}
	
}
