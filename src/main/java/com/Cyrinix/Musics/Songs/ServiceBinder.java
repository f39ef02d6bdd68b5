package com.Cyrinix.Musics.Songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind: the bound client reaches the service itself
 * through serviceRef. The reference is weak so a held binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
