/*
 * Holds the current request's trace id, app name, user name and preformatted log prefix in
 * thread-local slots. LogHandler fills and clears them around each request, and LogbackConverter
 * reads the prefix whenever a message is logged.
 */
package com.valsalin.framework.web.log.common;

public class LogContext {
    /**
     * InheritableThreadLocal copies the parent's current values into a thread when that thread is
     * created. Threads started during a request therefore log with that request's prefix, while
     * pooled threads keep whatever was present when they were first created.
     */
    private static final InheritableThreadLocal<String> traceIdTL = new InheritableThreadLocal<>();
    private static final InheritableThreadLocal<String> appNameTL = new InheritableThreadLocal<>();
    private static final InheritableThreadLocal<String> userNameTL = new InheritableThreadLocal<>();
    private static final InheritableThreadLocal<String> logMessageTL = new InheritableThreadLocal<>();

    public static void setTraceId(String traceId) {
        traceIdTL.set(traceId);
    }

    public static String getTraceId() {
        return traceIdTL.get();
    }

    public static void removeTraceId() {
        traceIdTL.remove();
    }

    public static void setAppName(String appName) {
        appNameTL.set(appName);
    }

    public static String getAppName() {
        return appNameTL.get();
    }

    public static void removeAppName() {
        appNameTL.remove();
    }

    public static void setUserName(String userName) {
        userNameTL.set(userName);
    }

    public static String getUserName() {
        return userNameTL.get();
    }

    public static void removeUserName() {
        userNameTL.remove();
    }

    public static String getLogMessage() {
        return logMessageTL.get();
    }

    public static void removeLogMessage() {
        logMessageTL.remove();
    }

    public static void setLogMessage(String appName) {
        logMessageTL.set(appName);
    }
}
