/*
 * Nests four callback interfaces for app invites, Graph API responses, shares and game requests.
 * The invite and game-request callbacks report success, cancellation or a Facebook exception. The
 * Graph API callback has no cancel case and reports errors as a string code and text. The share
 * callback accepts an error either as an exception or as plain text.
 */
package valtavia;

import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONArray;

public class FacebookPlugin {
  public interface invite
  {
    public void onSuccess(AppInviteDialog.Result result);
    public void onCancel();
    public void onError(FacebookException error);
  }

  public interface api
  {
    public void onSuccess(GraphResponse result);
    /**
     * Reports the friend list data together with a status code and message.
     */
    public void onFriendListSuccess(String status,String message,JSONArray data);
    public void onError(String error_code,String error);
  }

  public interface share
  {
    public void onSuccess(Sharer.Result result);
    public void onCancel();
    public void onError(FacebookException error);
    /**
     * Overload for share errors that come only as text, with no exception.
     */
    public void onError(String error);
  }

  public interface GameRequest
  {
    public void onSuccess(GameRequestDialog.Result result);
    public void onCancel();
    public void onError(FacebookException error);
  }
}
