/*
 * Callback for a plain or detailed result and for a setting key.
 */
package valtavia;

import android.content.Context;

public interface IPlugin
{
  void onResult();
  void onResult(String id,String des,String code,String data,Context mActivity);
  void onSetting(String setKey);
}
