/*
 * Receives a share's outcome: its result, cancellation or a Facebook error.
 */
package valtavia;

import com.facebook.FacebookException;
import com.facebook.share.Sharer;

public interface FacebookSharePlugin {
  void onSuccess(Sharer.Result result);
  void onCancel();
  void onError(FacebookException error);
}
