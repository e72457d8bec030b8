/*
 * Callback that receives a failure as an integer reason code plus a message string.
 */
package zendenia.tubemate.v2.callback;

public interface ErrorCallback {

  void onError(int reason, String error);

}
