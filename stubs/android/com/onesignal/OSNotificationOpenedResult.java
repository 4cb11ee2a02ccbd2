// Stand-in for OneSignal's opened-notification result (see OneSignal.java).
package com.onesignal;

public class OSNotificationOpenedResult {

    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() { return notification; }
}
