/*
 * Converts between the public map model classes and the internal primitive and delegate
 * interfaces. Every method returns null for null input. The model-to-primitive methods wrap the
 * model in an adapter, the list methods convert element by element into new ArrayLists, toLatLng
 * goes the other way by building a new LatLng from a primitive's coordinates, and the two delegate
 * methods unwrap a wrapper's delegate with a checked cast.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.CameraUpdateWrapper;
import com.amazon.geo.mapsv2.internal.ICameraUpdateDelegate;
import com.amazon.geo.mapsv2.model.BitmapDescriptor;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.PolygonOptions;
import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.amazon.geo.mapsv2.model.internal.IBitmapDescriptorDelegate;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerOptionsPrimitive;
import com.amazon.geo.mapsv2.model.internal.IPolygonOptionsPrimitive;
import com.amazon.geo.mapsv2.model.internal.IVisibleRegionPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions to adapt between the models and their respective IPrimitive interfaces.
 */
public class PrimitiveAdapters {

    /**
     * Class.cast passes a null delegate through as null and throws ClassCastException if the
     * delegate is not an ICameraUpdateDelegate.
     */
    public static ICameraUpdateDelegate toCameraUpdateDelegate(final CameraUpdateWrapper cameraUpdate) {
        return cameraUpdate == null ? null : ICameraUpdateDelegate.class.cast(cameraUpdate.getDelegate());
    }

    /**
     * Builds a new LatLng from the primitive's two coordinates, so the result is detached from the
     * primitive.
     */
    public static LatLng toLatLng(final ILatLngPrimitive latLngPrimitive) {
        return latLngPrimitive == null ? null : new LatLng(latLngPrimitive.getLatitude(), latLngPrimitive.getLongitude());
    }

    public static IBitmapDescriptorDelegate toBitmapDescriptorDelegate(final BitmapDescriptor bitmapDescriptor) {
        return bitmapDescriptor == null ? null : IBitmapDescriptorDelegate.class.cast(bitmapDescriptor.getDelegate());
    }

    public static ICameraPositionPrimitive toCameraPositionPrimitive(final CameraPosition cameraPosition) {
        return cameraPosition == null ? null : new CameraPositionAdapter(cameraPosition);
    }

    public static ILatLngBoundsPrimitive toLatLngBoundsPrimitive(final LatLngBounds latLngBounds) {
        return latLngBounds == null ? null : new LatLngBoundsAdapter(latLngBounds);
    }

    /**
     * Each call creates a new LatLngAdapter, so repeated calls on the same LatLng return distinct
     * objects.
     */
    public static ILatLngPrimitive toLatLngPrimitive(final LatLng latLng) {
        return latLng == null ? null : new LatLngAdapter(latLng);
    }

    public static IMarkerOptionsPrimitive toMarkerOptionsPrimitive(final MarkerOptions markerOptions) {
        return markerOptions == null ? null : new MarkerOptionsAdapter(markerOptions);
    }

    public static IPolygonOptionsPrimitive toPolygonOptionsPrimitive(final PolygonOptions polygonOptions) {
        return polygonOptions == null ? null : new PolygonOptionsAdapter(polygonOptions);
    }

    public static IVisibleRegionPrimitive toVisibleRegionPrimitive(final VisibleRegion visibleRegion) {
        return visibleRegion == null ? null : new VisibleRegionAdapter(visibleRegion);
    }

    /**
     * A null iterable gives null and an empty one gives an empty list; order is kept and a null
     * element becomes a null entry, so [p, null] gives a list of size 2.
     */
    public static List<ILatLngPrimitive> toLatLngPrimitives(final Iterable<LatLng> latLngs) {
        List<ILatLngPrimitive> latLngPrimitives = null;
        if (latLngs != null) {
            latLngPrimitives = new ArrayList<ILatLngPrimitive>();
            for (final LatLng latLng : latLngs) {
                latLngPrimitives.add(toLatLngPrimitive(latLng));
            }
        }
        return latLngPrimitives;
    }

    /**
     * Converts each inner list through toLatLngPrimitives, so a null inner list becomes a null
     * entry rather than being dropped.
     */
    public static List<List<ILatLngPrimitive>> toLatLngPrimitiveLists(final List<? extends List<LatLng>> latLngLists) {
        List<List<ILatLngPrimitive>> output = null;
        if (latLngLists != null) {
            output = new ArrayList<List<ILatLngPrimitive>>();
            for (final List<LatLng> latLngList : latLngLists) {
                output.add(toLatLngPrimitives(latLngList));
            }
        }
        return output;
    }
}
