package com.SymeVo.healty.uswa99dev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it holds a weak reference to the service that
 * created it.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
