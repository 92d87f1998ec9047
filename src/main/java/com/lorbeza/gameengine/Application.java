package com.lorbeza.gameengine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Application {

    /**
     * Bound to the main looper, so every posted action runs on the UI thread whatever thread posts
     * it.
     */
    static Handler s_uiHandler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return s_uiHandler;
    }

    public static native boolean isDebug();

    public static void runInUiThread(Runnable action) {
        s_uiHandler.post(action);
    }

    public static void trace(String format, Object... args) {
        boolean debug = false;
        // If native environment is not ready, isDebug will throw UnsatisfiedLinkError
        // In this case assume debug is false so that nothing will happen
        try {
            debug = isDebug();
        } catch(UnsatisfiedLinkError e) {
            // Nothing, in this case debug = false
        }
        if (debug) {
            // Index 3 skips getStackTrace, this trace method and its direct caller's frame layout:
            // [0] getStackTrace, [1] trace, [2] caller... so [3] is the caller of the method that
            // called trace.
            StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
            String source = stackTraceElement.getFileName();
            // File name can be absent from the frame; fall back to the simple class name, e.g.
            // "com.lorbeza.gameengine.DebugView" gives "DebugView.java".
            if (source == null) {
                String className = stackTraceElement.getClassName();
                int lastDotIndex = className.lastIndexOf('.');
                className = (lastDotIndex != -1) ? className.substring(lastDotIndex + 1) : className;
                source = String.format("%s.java", className);
            }
            String tag;
            int line = stackTraceElement.getLineNumber();
            // A negative line number means it is unknown, so the tag omits the ":line" suffix.
            if (line < 0) {
                tag = String.format("LorbezaSDK/%s", source);
            } else {
                tag = String.format("LorbezaSDK/%s:%d", source, line);
            }
            Log.d(tag, String.format(format, args));
        }
    }
}
