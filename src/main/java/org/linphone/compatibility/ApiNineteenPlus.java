/*
 * Schedules an exact alarm through AlarmManager.setExact. Any exception is logged as a warning and
 * swallowed, so the caller gets no signal that scheduling failed.
 */
package org.linphone.compatibility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.util.Log;

public class ApiNineteenPlus {
    public static void scheduleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent pendingIntent) {
        try {
            alarmManager.setExact(type, triggerAtMillis, pendingIntent);
        } catch (Exception e) {
            Log.w("ApiNineteenPlus", "Exception caught", e);
        }
    }
}
