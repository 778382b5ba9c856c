/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no registry serves here.
 * It reports to a Google indexing service: this plain stand-in only lets the app's calls run.
 */
package com.google.firebase.appindexing;

public final class Action {
    private Action() {
    }

    public static final class Builder {
        public static final String VIEW_ACTION = "ViewAction";

        public Builder(String type) {
        }

        public Builder setObject(String name, String url) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
