/*
 * Static wrappers for Android calls: an empty method, a NotificationChannel constructor, and a
 * by-class service lookup on a ReminderAlertService.
 */
package com.prironia.app;

import android.app.NotificationChannel;

import com.prironia.app.alert.ReminderAlertService;

public final class ApiLevelCalls {
    public static void noOp() {
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Forwards the raw Class to the receiver's getSystemService and returns the result as plain
     * Object.
     */
    public static Object getSystemService(ReminderAlertService receiver, Class param) {
        return receiver.getSystemService(param);
    }
}
