/*
 * Presents a CameraPosition through the ICameraPositionPrimitive interface: bearing, tilt and zoom
 * are read through getModel() on every call, while the target is converted to an ILatLngPrimitive
 * once, in the constructor, and cached.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

public class CameraPositionAdapter extends ModelWrapper<CameraPosition> implements ICameraPositionPrimitive {

    /**
     * Built once in the constructor, so getTarget returns the same adapter on every call, or null
     * when the position has no target.
     */
    private final ILatLngPrimitive target;

    public CameraPositionAdapter(final CameraPosition cameraPosition) {
        super(cameraPosition);
        target = PrimitiveAdapters.toLatLngPrimitive(cameraPosition.target);
    }

    /**
     * @return the bearing
     */
    @Override
    public float getBearing() {
        return getModel().bearing;
    }

    /**
     * @return the target
     */
    @Override
    public ILatLngPrimitive getTarget() {
        return target;
    }

    /**
     * @return the tilt
     */
    @Override
    public float getTilt() {
        return getModel().tilt;
    }

    /**
     * @return the zoom
     */
    @Override
    public float getZoom() {
        return getModel().zoom;
    }
}
