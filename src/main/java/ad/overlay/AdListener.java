package ad.overlay;

import com.rentanix.adlib.AdError;

/**
 * Ad overlay callbacks; the parameters named error carry a view event, an action string or a
 * state.
 */
public interface AdListener {

	// 광고 요청
	public void onReceiveAd();

	// 광고요청 실패 시 사유 확인
	public void onFailedToReceiveAd(AdError error);

	// 광고 영역 터치 , 닫기등 발생 이벤트 확인
	public void onReceiveEvent(AdConstants.ViewEvent error);

	// 광고 Action 실행 확인
	public void onReceivedInteraction(String error);

	// PlaybackState 확인
	public void onChangeStatus(AdConstants.PlaybackState state);
}
