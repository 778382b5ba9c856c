package org.linphone.utils;

/**
 * A LiveData value that is handled once: consume() gives the content the first time, then null.
 */
public class Event<T> {
    private final T content;
    private boolean consumed;

    public Event(T content) {
        this.content = content;
    }

    public synchronized T consume() {
        if (consumed) {
            return null;
        }
        consumed = true;
        return content;
    }

    public T peek() {
        return content;
    }
}
