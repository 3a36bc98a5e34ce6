package com.mivorio.dev453956.app913139;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Held weakly so the binder does not keep the service alive; get() returns null once it
        // has been collected.
        serviceReference = new WeakReference<T>(service);
    }
}
