/*
 * Wraps a service instance of any type in a Binder, so a client in the same process can cast it
 * back and call the service directly.
 */
package com.landavia.mp3.nolemot;

import android.os.Binder;

/**
 * Hands bound clients the service itself, which runs in their process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
