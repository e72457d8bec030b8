package ad.overlay;

import com.rentanix.adlib.AdError;

/**
 * Ad overlay callbacks.
 */
public interface AdListener {

	// 광고 요청
	public void onReceiveAd();

	// 광고요청 실패 시 사유 확인
	public void onFailedToReceiveAd(AdError error);

	// 광고 영역 터치 , 닫기등 발생 이벤트 확인
	public void onReceiveEvent(AdConstants.ViewEvent viewEvent);

	// 광고 Action 실행 확인
	public void onReceivedInteraction(String description);

	// PlaybackState 확인
	public void onChangeStatus(AdConstants.PlaybackState state);
}
