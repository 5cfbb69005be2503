// Stand-in for the FMOD audio library's Java class (not rebuilt here): no sound,
// only log lines.
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMOD {
    private static final String TAG = "DEBUG_MSG";

    public static void init(Context context) {
        Log.d(TAG, "FMOD.init (stand-in, no audio)");
    }

    public static void close() {
        Log.d(TAG, "FMOD.close (stand-in)");
    }
}
