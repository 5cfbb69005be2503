// Stand-in for the Cocos2d-x engine's Java class (not rebuilt here): an Activity
// that remembers itself for Cocos2dxHelper and runs "GL thread" work at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    // There is no GL thread here: run the task on the calling thread.
    public void runOnGLThread(Runnable r) {
        r.run();
    }
}
