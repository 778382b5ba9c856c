/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no registry serves here.
 * It reports to a Google indexing service: this plain stand-in only lets the app's calls run.
 */
package com.google.firebase.appindexing;

import android.content.Context;

public final class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance(Context context) {
        return INSTANCE;
    }

    public void start(Action action) {
    }

    public void end(Action action) {
    }
}
