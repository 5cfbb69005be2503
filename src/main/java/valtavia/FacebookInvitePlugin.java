/*
 * Receives the outcome of an app invite dialog: success, cancellation or error.
 */
package valtavia;

import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;

public interface FacebookInvitePlugin {
  void onSuccess(AppInviteDialog.Result result);
  void onCancel();
  void onError(FacebookException error);
}
