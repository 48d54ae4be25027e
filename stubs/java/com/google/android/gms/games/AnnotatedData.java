/*
 * Stand-in for Play Games Services (the real one is not served by any registry). Wraps the content
 * of a load result; the content may be null.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
