/*
 * getService returns the very object given to the constructor, so a client calls the service's
 * methods directly.
 */
package com.elreza.moradwallpapers;

import android.os.Binder;

// Hands the bound service itself to a client in the same process
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
