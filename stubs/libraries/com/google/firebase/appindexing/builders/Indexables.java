/*
 * Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which no registry serves here.
 * It reports to a Google indexing service: this plain stand-in only lets the app's calls run.
 */
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public final class Indexables {
    private Indexables() {
    }

    public static DocumentBuilder digitalDocumentBuilder() {
        return new DocumentBuilder();
    }

    public static final class DocumentBuilder {
        public DocumentBuilder setName(String name) {
            return this;
        }

        public DocumentBuilder setDescription(String description) {
            return this;
        }

        public DocumentBuilder setUrl(String url) {
            return this;
        }

        public Indexable build() {
            return new Indexable() { };
        }
    }
}
