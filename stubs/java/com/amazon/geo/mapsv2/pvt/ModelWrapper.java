// Stand-in for pvt.ModelWrapper of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.pvt;

/** Base of the adapters: holds the model object they expose. */
public class ModelWrapper<T> {
    private final T model;

    public ModelWrapper(T model) {
        this.model = model;
    }

    public T getModel() {
        return model;
    }
}
