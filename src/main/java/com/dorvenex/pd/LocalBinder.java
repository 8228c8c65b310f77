package com.dorvenex.pd;

import android.os.Binder;

/*
LocalBinder - The binder a local service returns from onBind; getService gives the service.
*/
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
