// Stand-in for model.LatLngBounds of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A box between its south-west and north-east corners. */
public final class LatLngBounds implements Parcelable {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(southwest, flags);
        out.writeParcelable(northeast, flags);
    }

    public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {
        public LatLngBounds createFromParcel(Parcel in) {
            LatLng southwest = in.readParcelable(LatLng.class.getClassLoader());
            return new LatLngBounds(southwest, in.readParcelable(LatLng.class.getClassLoader()));
        }
        public LatLngBounds[] newArray(int size) { return new LatLngBounds[size]; }
    };
}
