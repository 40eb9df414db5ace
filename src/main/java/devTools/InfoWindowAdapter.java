/*
 * Supplies the map marker's info window. getInfoWindow returns null so the default frame is kept,
 * and getInfoContents fills that frame with the layout, the icon given at construction and the
 * marker's title and snippet. The static contents builder is shared with InfoWindowAdapterV2, so
 * both maps build their windows the same way. One icon bitmap serves every marker this adapter
 * handles.
 */
package devTools;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.paptap.pt120698a.R;

/**
 * The info window of the business marker on the Google map: the business icon (when it loaded)
 * beside the marker's title and snippet (the address), inside the map's default window frame.
 */
public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;
    private final Bitmap icon;

    public InfoWindowAdapter(LayoutInflater inflater, Bitmap icon) {
        this.inflater = inflater;
        this.icon = icon;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the default frame, which then asks getInfoContents for its contents.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return contents(inflater, icon, marker.getTitle(), marker.getSnippet());
    }

    /** Builds the window contents; InfoWindowAdapterV2 (Amazon map) shows the same. */
    static View contents(LayoutInflater inflater, Bitmap icon, String title, String snippet) {
        // Inflated with no parent; the map places the returned view itself.
        View view = inflater.inflate(R.layout.map_info_window, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.infoIcon);
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else {
            // Without an icon the image view is taken out of the layout rather than left as an
            // empty slot, so the texts get the full width.
            iconView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.infoTitle)).setText(title);
        ((TextView) view.findViewById(R.id.infoSnippet)).setText(snippet);
        return view;
    }
}
