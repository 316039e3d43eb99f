package demo.printlib.printdeviceorganizer.command;

import android.content.Context;

/**
 * Holds what the calling app hands to the library.
 */
public class PrintModuleAdapter {
    /** The app's Context, set by the app before it opens a port. */
    public static Context mContext;
}
