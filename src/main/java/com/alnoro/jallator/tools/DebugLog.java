package com.alnoro.jallator.tools;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

/**
 * ScreenLog under the name the app's own classes use, with a stack trace helper.
 */
public class DebugLog extends ScreenLog {

    public static class Tracer {
        /**
         * Logs the message with the caller's class, method and line.
         */
        public static void printStacktrace(String message) {
            StackTraceElement[] elements = new Exception().getStackTrace();
            String where = elements.length > 1
                    ? elements[1].getClassName() + "/" + elements[1].getMethodName() + ":" + elements[1].getLineNumber() : "";
            ScreenLog.d("Tracer", where + " " + message);
        }
    }
}
