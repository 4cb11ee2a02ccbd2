// Stand-in for the OneSignal 4.x push SDK: the push service needs Google Play services, Firebase
// Cloud Messaging and OneSignal's servers, none of which exist here. It holds what the app sets and
// hands a notification to the registered handler when a test (as the device would) opens one.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    private static OSNotificationOpenedHandler notificationOpenedHandler;

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
    }

    /**
     * The id is ignored and no push subscription is made.
     */
    public static void setAppId(String newAppId) {
    }

    /** No push service here: the device has neither a player id nor a push token. */
    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(null, null);
    }

    /** Tags go to OneSignal's servers, which are not here. */
    public static void sendTags(JSONObject keyValues) {
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    /** What the SDK does when the user taps a notification: the opened handler gets it. */
    public static void openNotification(OSNotification notification) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(notification));
        }
    }
}
