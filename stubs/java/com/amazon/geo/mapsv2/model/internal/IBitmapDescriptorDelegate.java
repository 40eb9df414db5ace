// Stand-in for model.internal.IBitmapDescriptorDelegate of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** The image behind a BitmapDescriptor, as the map's renderer takes it. */
public interface IBitmapDescriptorDelegate {
}
