// Stand-in for a OneSignal notification (see OneSignal.java).
package com.onesignal;

public class OSNotification {

    private final String body;

    public OSNotification(String body) {
        this.body = body;
    }

    public String getBody() { return body; }
}
