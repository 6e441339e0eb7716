package com.prironia.app;

import android.app.NotificationChannel;

import com.prironia.app.alert.ReminderAlertService;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        // NotificationChannel exists only from API 26, so callers must check the SDK level first.
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ Object m(ReminderAlertService receiver, Class param) {
        // getSystemService(Class) needs API 23 or later.
        return receiver.getSystemService(param);
    }
}
