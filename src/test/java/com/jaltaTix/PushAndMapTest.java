/*
 * Covers two entry points and the map provider layer. A push launch through Splash must start a
 * "push" popup that either shows the message locally or loads the server's page for it. "Find us"
 * from Layout1's actions popup must start a "map" popup that pins the business on the gms map
 * view, or on the mapsv2 map when the device reports another manufacturer and model and has the
 * mapsv2 services package. The last test passes mapsv2 model objects through PrimitiveAdapters,
 * round-trips a VisibleRegion through a Parcel and shows ErrorDialogFragment. A shadow geocoder
 * places the one sample address, and private map state is read by reflection.
 */
package com.jaltaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.amazon.geo.mapsv2.CameraUpdate;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.model.BitmapDescriptor;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.PolygonOptions;
import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.amazon.geo.mapsv2.model.adapter.PrimitiveAdapters;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerOptionsPrimitive;
import com.amazon.geo.mapsv2.model.internal.IPolygonOptionsPrimitive;
import com.amazon.geo.mapsv2.model.internal.IVisibleRegionPrimitive;
import com.amazon.geo.mapsv2.util.ErrorDialogFragment;
import com.paptap.pt120698a.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class PushAndMapTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    /**
     * The message WebView is taken as the last child of main_include; if another kind of view
     * comes last, the cast fails.
     */
    private static WebView web(ActionPopUp popup) {
        ViewGroup main = popup.findViewById(R.id.main_include);
        return (WebView) main.getChildAt(main.getChildCount() - 1);
    }

    @Test
    public void pushNotificationOpensTheAppOnItsMessage() throws Exception {
        app = new AppStart("2", "Menu");
        // The Splash intent carries the push extras, and the layout it reaches must start the push
        // popup next.
        BaseActivity layout = (BaseActivity) app.launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("frompush", "1").putExtra("pushID", "801"));
        Intent intent = shadowOf(layout).getNextStartedActivity();
        assertEquals("push", intent.getStringExtra("Layout"));
        ActionPopUp popup = Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
        assertEquals("Happy hour", ((TextView) popup.findViewById(R.id.textAboutUsHeader)).getText().toString());
        assertEquals("Drinks half price 5-7pm", ((TextView) popup.findViewById(R.id.txtPush)).getText().toString());
        // The message reaches the web view as HTML through loadDataWithBaseURL, wrapped in a
        // paragraph.
        assertEquals("<p>Drinks half price 5-7pm</p>", shadowOf(web(popup)).getLastLoadDataWithBaseURL().data);

        // a message kept on the server shows the server's page for its own push id
        intent.putExtra("push_in_server", "1").putExtra("push_id", "801");
        // Built with setup() alone, because the URL check needs no window.
        popup = Robolectric.buildActivity(ActionPopUp.class, intent).setup().get();
        // The URL joins the test server's base URL with the display_push endpoint and the push id
        // from the extras.
        assertEquals(app.server.url() + "/api/display_push.php?push_id=801", shadowOf(web(popup)).getLastLoadedUrl());
    }

    /** The device's geocoder: the sample business's address is at 39.8, -89.6. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address place = new Address(Locale.US);
            place.setLatitude(39.8);
            place.setLongitude(-89.6);
            return name.equals("1 Main Street, Springfield") ? Arrays.asList(place) : Arrays.<Address>asList();
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible opens the private field for
        // reading.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Opens "Find us" from Layout1's functions popup, as the user does, and the map popup it starts. */
    private ActionPopUp openMap(String mapsPackage, String address) throws Exception {
        // Each call starts from a fresh server, so the address change applies to this launch only.
        if (app != null) app.server.stop();
        app = new AppStart("1", "Menu");
        app.server.change(AppStart.BIZ, "bizAddress", address);
        ShadowChoreographer.setPaused(false);
        BaseActivity layout = (BaseActivity) app.launch();
        PackageInfo maps = new PackageInfo();
        maps.packageName = mapsPackage;
        maps.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.applicationInfo.packageName = mapsPackage;
        // Installing a package under the given name makes the package manager report that map
        // provider as present; the location permissions are granted before the map popup is built.
        shadowOf(layout.getPackageManager()).installPackage(maps);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((ViewGroup) layout.findViewById(R.id.actionsContainer)).getChildAt(3).performClick();
        // Twelve 50 ms steps give 600 ms of looper time for the popup animation, with 5 ms sleeps
        // for the app's threads, the same pattern as MenusTest's run.
        for (int i = 0; i < 12; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5); }
        ListView list = layout.findViewById(R.id.pack_menu_list);
        // Row 1 of the actions popup is "Find us", after "Call us".
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppStart.idle(300);
        Intent intent = shadowOf(layout).getNextStartedActivity();
        assertEquals("map", intent.getStringExtra("Layout"));
        return Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
    }

    @Test
    @Config(shadows = ShadowPlaceGeocoder.class)
    public void findUsShowsTheBusinessOnGooglesMapAndOnAKindlesAmazonMap() throws Exception {
        ActionPopUp popup = openMap("com.google.android.gms", "1 Main Street, Springfield");
        // The markers list and camera are private fields of the map view, reached through field;
        // the first marker carries the business name as title and the address as snippet.
        com.google.android.gms.maps.model.Marker marker = ((List<com.google.android.gms.maps.model.Marker>) field(popup.mapView, "markers")).get(0);
        assertEquals("Sample Bistro", marker.getTitle());
        assertEquals("1 Main Street, Springfield", marker.getSnippet());
        com.google.android.gms.maps.CameraUpdate camera = (com.google.android.gms.maps.CameraUpdate) field(popup.mapView, "camera");
        // The camera targets the geocoded 39.8, -89.6 at zoom 14.
        assertEquals(39.8, camera.target.latitude, 1e-9);
        assertEquals(-89.6, camera.target.longitude, 1e-9);
        assertEquals(14f, camera.zoom, 0f);

        // With this manufacturer and model and the mapsv2 services package installed, the popup's
        // mapFragment holds the map instead of mapView.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("KFTT");
        popup = openMap("com.amazon.geo.mapsv2.services", "1 Main Street, Springfield");
        com.amazon.geo.mapsv2.AmazonMap map = popup.mapFragment.getMap();
        com.amazon.geo.mapsv2.model.Marker pin = ((List<com.amazon.geo.mapsv2.model.Marker>) field(map, "markers")).get(0);
        assertEquals("Sample Bistro", pin.getTitle());
        assertEquals("1 Main Street, Springfield", pin.getSnippet());
        com.amazon.geo.mapsv2.CameraUpdate view = (com.amazon.geo.mapsv2.CameraUpdate) field(map, "camera");
        assertEquals(39.8, view.target.latitude, 1e-9);
        assertEquals(-89.6, view.target.longitude, 1e-9);

        popup = openMap("com.amazon.geo.mapsv2.services", "Nowhere 9"); // the geocoder cannot place it: the marker at 0,0, the popup open
        map = popup.mapFragment.getMap();
        view = (com.amazon.geo.mapsv2.CameraUpdate) field(map, "camera");
        // Without a place, the camera falls back to 0, 0 while the popup stays open.
        assertEquals(0, view.target.latitude, 0);
        assertEquals(0, view.target.longitude, 0);
        assertTrue(!popup.isFinishing());
    }

    @Test
    public void amazonModelsReachTheirPrimitivesAVisibleRegionCrossesAParcelAndTheErrorDialogShows() throws Exception {
        // Four distinct corners, so each value read back can only match its own source.
        LatLng nearLeft = new LatLng(1, 2), nearRight = new LatLng(3, 4), farLeft = new LatLng(5, 6), farRight = new LatLng(7, 8);
        Parcel parcel = Parcel.obtain();
        new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight)).writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before CREATOR reads the parcel; otherwise reading
        // would start after the written data.
        parcel.setDataPosition(0);
        IVisibleRegionPrimitive region = PrimitiveAdapters.toVisibleRegionPrimitive(VisibleRegion.CREATOR.createFromParcel(parcel));
        // Expected: the corner latitudes 1, 3, 5, 7, farRight's longitude 8, then the bounds'
        // southwest latitude 1 from nearLeft and northeast longitude 8 from farRight.
        assertArrayEquals(new double[]{1, 3, 5, 7, 8, 1, 8}, new double[]{region.getNearLeft().getLatitude(), region.getNearRight().getLatitude(),
                region.getFarLeft().getLatitude(), region.getFarRight().getLatitude(), region.getFarRight().getLongitude(),
                region.getLatLngBounds().getSouthwest().getLatitude(), region.getLatLngBounds().getNortheast().getLongitude()}, 0);

        // The arguments are target, zoom, tilt and bearing, so the primitive reports 14, 30, 90
        // and farLeft's latitude 5.
        ICameraPositionPrimitive camera = PrimitiveAdapters.toCameraPositionPrimitive(new CameraPosition(farLeft, 14, 30, 90));
        assertArrayEquals(new double[]{14, 30, 90, 5}, new double[]{camera.getZoom(), camera.getTilt(), camera.getBearing(), camera.getTarget().getLatitude()}, 0);
        CameraUpdate move = CameraUpdateFactory.newLatLngZoom(nearLeft, 14);
        // assertSame requires the very same update object back, not a wrapper.
        assertSame(move, PrimitiveAdapters.toCameraUpdateDelegate(move));

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        IMarkerOptionsPrimitive marker = PrimitiveAdapters.toMarkerOptionsPrimitive(new MarkerOptions().position(nearRight).title("Sample Bistro").snippet("1 Main Street").icon(icon));
        // Title, snippet and nearRight's longitude 4 come from the options; alpha 1 and visible
        // true are defaults that are never set here.
        assertEquals(Arrays.asList("Sample Bistro", "1 Main Street", 4.0, 1f, true), Arrays.asList(marker.getTitle(), marker.getSnippet(),
                marker.getPosition().getLongitude(), marker.getAlpha(), marker.isVisible()));
        // The primitive's icon must be the descriptor's delegate object itself.
        assertSame(icon.getDelegate(), marker.getIcon());

        // Three outline points and one single-point hole: the third point is farRight, latitude 7,
        // and the hole's point is farLeft, longitude 6.
        IPolygonOptionsPrimitive polygon = PrimitiveAdapters.toPolygonOptionsPrimitive(new PolygonOptions().add(nearLeft, nearRight, farRight).addHole(Arrays.asList(farLeft)));
        assertEquals(3, polygon.getPoints().size());
        assertEquals(7, polygon.getPoints().get(2).getLatitude(), 0);
        assertEquals(6, polygon.getHoles().get(0).get(0).getLongitude(), 0);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(host).setMessage("There is no map service available on this device.").create();
        final boolean[] cancelled = {false};
        // The listener writes into a one-element array, because a local captured by a lambda must
        // be effectively final.
        ErrorDialogFragment.newInstance(dialog, d -> cancelled[0] = true).show(host.getFragmentManager(), "error");
        // Idling the main looper lets the fragment transaction commit and the dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        // Cancelling the dialog must reach the listener given to newInstance.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        ErrorDialogFragment recreated = new ErrorDialogFragment(); // as the system rebuilds it, without its dialog
        // commitNow adds the fragment synchronously; with no dialog supplied, the fragment must
        // not show as a dialog.
        host.getFragmentManager().beginTransaction().add(recreated, "again").commitNow();
        assertTrue(!recreated.getShowsDialog());
    }
}
