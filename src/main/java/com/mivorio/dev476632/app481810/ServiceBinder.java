/*
 * A client reaches the service through service.get(). That returns null once the service has been
 * garbage collected, so the client must check it before use.
 */
package com.mivorio.dev476632.app481810;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
