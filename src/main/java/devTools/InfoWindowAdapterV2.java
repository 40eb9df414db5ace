/*
 * Adapts the Amazon map's info-window callbacks to InfoWindowAdapter.contents, passing the
 * marker's title and snippet with the icon fixed at construction.
 */
package devTools;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.Marker;

/**
 * The info window of the business marker on the Amazon map (Kindle Fire): the same contents as
 * InfoWindowAdapter shows on the Google map.
 */
public class InfoWindowAdapterV2 implements AmazonMap.InfoWindowAdapter {

    private final LayoutInflater inflater;
    private final Bitmap icon;

    public InfoWindowAdapterV2(LayoutInflater inflater, Bitmap icon) {
        this.inflater = inflater;
        this.icon = icon;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the map's default frame, so only the inner view comes from getInfoContents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return InfoWindowAdapter.contents(inflater, icon, marker.getTitle(), marker.getSnippet());
    }
}
