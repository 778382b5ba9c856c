/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no registry serves here.
 * It reports to a Google indexing service: this plain stand-in only lets the app's calls run.
 */
package com.google.firebase.appindexing;

public interface Indexable {
}
