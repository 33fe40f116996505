/*
 * Process-wide log hook: setLogAction installs a consumer, null disables it, and log forwards each
 * message prefixed with the current date in brackets.
 */
package kz.synevik.ncamodule.core.log;

import java.util.Date;
import java.util.function.Consumer;

public class LoggingPoint {
    private static boolean isInit = false;
    private static Consumer<String> action;

    public static void setLogAction(Consumer<String> logAction) {
        isInit = logAction != null;
        action = logAction;
    }

    public static void log(String message) {
        if (isInit) {
            action.accept("[" + new Date() + "] " + message);
        }
    }
}
