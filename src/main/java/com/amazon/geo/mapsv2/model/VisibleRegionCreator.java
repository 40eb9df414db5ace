package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for VisibleRegion. writeVisibleRegion and createFromParcel share one layout,
 * so any change to one must be made to the other.
 */
public class VisibleRegionCreator implements Parcelable.Creator<VisibleRegion> {

    /**
     * Used to write a VisibleRegion to a Parcel.
     * 
     * @param visibleRegion
     *            The VisibleRegion to write to parcel
     * @param out
     *            The Parcel to write to
     * @param flags
     *            Additional writing flags
     */
    static void writeVisibleRegion(final VisibleRegion visibleRegion, final Parcel out, final int flags) {
        // A Parcel is read back by position, so this write order must match the read order in
        // createFromParcel: farLeft, farRight, nearLeft, nearRight, then latLngBounds.
        out.writeParcelable(visibleRegion.farLeft, flags);
        out.writeParcelable(visibleRegion.farRight, flags);
        out.writeParcelable(visibleRegion.nearLeft, flags);
        out.writeParcelable(visibleRegion.nearRight, flags);
        out.writeParcelable(visibleRegion.latLngBounds, flags);
    }

    /**
     * @param in
     *            The Parcel asked to create from
     * @return A VisibleRegion created from data on the Parcel
     */
    @Override
    public VisibleRegion createFromParcel(final Parcel in) {
        // Each read passes the element class's loader so its Parcelable creator can be found.
        final LatLng farLeft = in.readParcelable(LatLng.class.getClassLoader());
        final LatLng farRight = in.readParcelable(LatLng.class.getClassLoader());
        final LatLng nearLeft = in.readParcelable(LatLng.class.getClassLoader());
        final LatLng nearRight = in.readParcelable(LatLng.class.getClassLoader());
        final LatLngBounds latLngBounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, latLngBounds);
    }

    /**
     * @param size
     *            The size of the array to generate
     * @return
     *         A new array of the given size.
     */
    @Override
    public VisibleRegion[] newArray(final int size) {
        return new VisibleRegion[size];
    }
}
