/*
 * Callback that receives an untyped result list, a failure with no details, or integer progress
 * updates.
 */
package zendenia.tubemate.v2.callback;

import java.util.List;

public interface ResultCallback {

  void onResults(List results);

  void onFailure();

  void onProgress(int progress);
}
