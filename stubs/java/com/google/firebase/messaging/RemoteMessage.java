/*
 * Holds a push's data map and notification as passed in, unlike Firebase's RemoteMessage, which is
 * built from a Bundle.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a push as the service receives it, with an optional
 * notification part and a data map.
 */
public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        mData = data;
        mNotification = notification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;
        private final String mSound;

        public Notification(String title, String body, String sound) {
            mTitle = title;
            mBody = body;
            mSound = sound;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }

        public String getSound() {
            return mSound;
        }
    }
}
