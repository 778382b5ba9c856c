/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no registry serves here.
 * It reports to a Google indexing service: this plain stand-in only lets the app's calls run.
 */
package com.google.firebase.appindexing;

import android.content.Context;

public final class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance(Context context) {
        return INSTANCE;
    }

    public void update(Indexable... indexables) {
    }
}
