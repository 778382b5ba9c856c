/*
 * Stand-in for Linphone's mediastreamer logger (org.linphone.mediastream.Log), which no registry serves here:
 * the arguments are joined and written to Android's log; a Throwable among them is logged with its stack.
 */
package org.linphone.mediastream;

public final class Log {
    private static final String TAG = "Linphone";

    private Log() {
    }

    public static void i(Object... objects) {
        android.util.Log.i(TAG, join(objects), throwable(objects));
    }

    public static void e(Object... objects) {
        android.util.Log.e(TAG, join(objects), throwable(objects));
    }

    private static String join(Object[] objects) {
        StringBuilder text = new StringBuilder();
        for (Object o : objects) {
            if (!(o instanceof Throwable)) {
                text.append(o);
            }
        }
        return text.toString();
    }

    private static Throwable throwable(Object[] objects) {
        for (Object o : objects) {
            if (o instanceof Throwable) {
                return (Throwable) o;
            }
        }
        return null;
    }
}
