package com.zenmevik.yehrishtakehlatahai;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a bound service; it holds a weak reference to the service, so
 * a client that keeps the binder does not keep the service alive.
 */
public class CacheBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public CacheBinder(T service) {
        // Weak, so get() returns null once the service is collected; callers must check for null.
        serviceReference = new WeakReference<>(service);
    }
}
