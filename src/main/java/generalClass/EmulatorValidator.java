/*
 * Supplies one shared EmulatorValidator, created on the first getInstance call through a holder
 * class, with a helper that runs work on an activity's UI thread.
 */
package generalClass;

import android.app.Activity;

public class EmulatorValidator {

    // Singleton
    private EmulatorValidator() {}

    public static EmulatorValidator getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final EmulatorValidator INSTANCE = new EmulatorValidator();
    }

    private void updateUI(Activity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }


    public void checkEmulator(Activity activity,
                              Runnable successRunnable,
                              Runnable failRunnable) {

    }

}
