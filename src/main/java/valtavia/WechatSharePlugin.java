/*
 * Share outcome callback: success and error pass a code and message, cancel passes nothing.
 */
package valtavia;

public interface WechatSharePlugin {
  void onSuccess(String errorCode, String errorMsg);
  void onCancel();
  void onError(String errorCode, String errorMsg);
}
