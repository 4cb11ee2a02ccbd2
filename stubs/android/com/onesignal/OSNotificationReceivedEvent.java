// Stand-in for OneSignal's received-notification event (see OneSignal.java).
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() { return notification; }
}
