/*
 * Opens coupons from grid position 11 and follows them as a user does: list order, paging and
 * pull-to-refresh, claiming a free coupon into the local tbl_coupons and the server's claims,
 * giving it back, showing a redemption date, and buying a paid coupon through the cart popup. Each
 * test creates app itself so it can seed server rows before openCoupons launches it. tap finds a
 * coupon's row by its recordID, shown idles 600 ms before reading the current fragment, and local
 * reads one value from the app's database, so results are checked on screen, on the server and
 * locally.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.costum.android.widget.PullAndLoadListView;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Coupons opened from the home grid as a user does: the list, a coupon's page, claim, give back, redeem, buy. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    private AppStart app;
    private FragmentActivity layout;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    private Coupons_Fragment openCoupons() throws Exception {
        // The app is launched once per test, and later calls only tap the grid again.
        if (layout == null) layout = (FragmentActivity) app.launch();
        GridView grid = layout.findViewById(R.id.gridList);
        grid.performItemClick(grid.getChildAt(11), 11, 11);
        // The cast fails the test if another screen opened.
        return (Coupons_Fragment) shown();
    }

    private Fragment shown() throws InterruptedException {
        // Every read idles 600 ms first, so shown() also lets loads and page changes finish.
        AppStart.idle(600);
        return layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /** Taps the list row of the coupon with this id (row 0 is the pull header); the coupon's page. */
    private Coupons_Info_Fragment tap(Coupons_Fragment list, String recordId) throws InterruptedException {
        PullAndLoadListView view = list.getView().findViewById(R.id.listCoupons);
        int i = ids(list).indexOf(recordId);
        // The position is shifted by one because row 0 is the pull header; an unknown id gives
        // indexOf -1, position 0, and the cast below fails.
        view.performItemClick(null, i + 1, i + 1);
        return (Coupons_Info_Fragment) shown();
    }

    private static List<String> ids(Coupons_Fragment list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.coupons.size(); i++) ids.add(list.coupons.get(i).get("recordID"));
        return ids;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private String label(int n) {
        return AppUtils.getStringPreference("menu_label_" + n, layout);
    }

    private String local(String sql) {
        // Runs the query on the app's local database and returns the one value it selects.
        return new DatabaseHelper(layout).getFirstValue(sql);
    }

    @Test
    public void freeCouponIsClaimedShownAsHeldAndGivenBack() throws Exception {
        app = new AppStart("1", "MenuGrid");
        // A copy of coupon 501 under id 503 with an empty vat and a quote in item_id, to check the
        // local insert keeps such values.
        app.server.add("coupons", new JSONObject(app.server.where("coupons", "recordID", "501").get(0).toString())
                .put("recordID", "503").put("cuponHeader", "Bring a friend").put("vat", "").put("item_id", "it's"));
        Coupons_Fragment list = openCoupons();
        // The list is sorted newest id first.
        assertEquals(List.of("503", "502", "501"), ids(list));
        assertTrue(AppStart.texts(list.getView(), true).contains("Bring a friend"));

        Coupons_Info_Fragment page = tap(list, "503");
        // An unclaimed free coupon offers label 270 on its button.
        assertEquals(label(270), text(page, R.id.btn_ok));
        page.getView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle(600);
        assertEquals(label(228), ShadowToast.getTextOfLatestToast());
        // the INSERT keeps empty and quoted values as they are
        String code = local("select redeem_code from tbl_coupons where cou_id='503' and vat='' and item_id='it''s' and price='0' and cou_laimed='1'");
        // The redeem code begins with the coupon's id.
        assertTrue(code.startsWith("503"));
        // The same code is sent to the server with the claim.
        assertEquals(code, app.server.where("claims", "recordID", "503").get(0).optString("redeem_code"));
        AppStart.idle(1500);
        // After a claim the page returns to the list by itself after about 2 s, which the 600,
        // 1500 and 600 ms idles cover.
        list = (Coupons_Fragment) shown(); // back to the list after 2 s

        // opened again from the server's list, the coupon shows as held with its code
        page = tap(list, "503");
        // The held coupon now shows label 113 on its button, its code and label 123 above it.
        assertEquals(label(113), text(page, R.id.btn_ok));
        assertEquals(code, text(page, R.id.cuponCodeNumber));
        assertEquals(label(123), text(page, R.id.cuponCodeLabel));
        layout.onBackPressed();
        list = (Coupons_Fragment) shown();

        // my coupons: the local list holds it
        ((RadioGroup) list.getView().findViewById(R.id.cupons_selector)).getChildAt(0).performClick();
        AppStart.idle(300);
        assertEquals(List.of("503"), ids(list));

        // given back: it leaves tbl_coupons and the stand-in
        page = tap(list, "503");
        page.getView().findViewById(R.id.btn_ok).performClick();
        AppStart.idle(600);
        assertEquals(label(198), ShadowToast.getTextOfLatestToast());
        assertEquals("0", local("select count(*) from tbl_coupons"));
        assertTrue(app.server.where("claims", "recordID", "503").isEmpty());
    }

    @Test
    public void listRowsRefreshAndLoadMoreAndRedeemedDate() throws Exception {
        app = new AppStart("1", "MenuGrid");
        JSONObject base = app.server.where("coupons", "recordID", "501").get(0);
        // Twenty-two copies, ids 503 to 524, along with the sample's 501 and 502 make 24 coupons,
        // more than the first page of 20.
        for (int id = 503; id < 525; id++) app.server.add("coupons", new JSONObject(base.toString()).put("recordID", "" + id));
        Coupons_Fragment list = openCoupons();
        PullAndLoadListView view = list.getView().findViewById(R.id.listCoupons);
        assertEquals(20, list.coupons.size());
        // the pull header and the load-more footer are no coupons: a tap does nothing
        view.performItemClick(null, 0, 0);
        // Position size + 1 is the load-more footer; neither tap opens a coupon page.
        view.performItemClick(null, list.coupons.size() + 1, 0);
        assertTrue(shown() instanceof Coupons_Fragment);

        // Selecting near the end and scrolling by a full height reaches the end, which loads the
        // older coupons.
        view.setSelection(view.getCount() - 2); // scrolled to the end: the older ones load
        AppStart.idle(100);
        view.scrollListBy(view.getHeight());
        AppStart.idle(600);
        List<String> expected = new ArrayList<>();
        // All 24 are now listed, newest first.
        for (int id = 524; id >= 501; id--) expected.add("" + id);
        assertEquals(expected, ids(list));

        for (int id = 530; id < 533; id++) app.server.add("coupons", new JSONObject(base.toString()).put("recordID", "" + id));
        view.setSelection(0);
        AppStart.idle(100);
        long t = android.os.SystemClock.uptimeMillis(); // the user pulls the list down
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The same drag as a user's pull: press at y 10, move to 210, release at 410, 50 ms apart.
        for (int i = 0; i < 3; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, 10 + i * 200, 0));
        AppStart.idle(600);
        // The refresh puts the three new coupons at the top, newest first.
        expected.addAll(0, List.of("532", "531", "530"));
        assertEquals(expected, ids(list));

        // a claimed coupon redeemed at the business shows its date, and the date is kept
        new DatabaseHelper(layout).executeSql("insert into tbl_coupons (cou_id, cou_biz_id, redeem_code) values ('524', '120698', '52499')");
        app.server.add("claims", new JSONObject().put("recordID", "524").put("redeem_code", "52499").put("redeem_date", "1700000000"));
        Coupons_Info_Fragment page = tap(list, "524");
        // A redeemed coupon shows label 269 and its formatted date in place of the code, and hides
        // the button.
        assertEquals(label(269), text(page, R.id.cuponCodeLabel));
        assertEquals(AppUtils.formatDate(1700000000L), text(page, R.id.cuponCodeNumber));
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.btn_ok).getVisibility());
        // The redemption date is saved to the local row as received.
        assertEquals("1700000000", local("select redeem_date from tbl_coupons where redeem_code='52499'"));
    }

    @Test
    public void paidCouponGoesToTheCartAndThePurchasePopup() throws Exception {
        app = new AppStart("1", "MenuGrid");
        Coupons_Info_Fragment page = tap(openCoupons(), "502");
        // A paid coupon's button begins with its price, 10.
        assertTrue(text(page, R.id.btn_ok).startsWith("10 "));
        page.getView().findViewById(R.id.btn_ok).performClick();
        Intent popup = shadowOf(layout).getNextStartedActivity();
        assertNotNull(popup);
        assertEquals("purchase", popup.getStringExtra("Layout"));
        // The coupon is added to the local cart before the purchase popup opens.
        assertEquals("1", local("select count(*) from tbl_cart where cart_item_id='161' and cart_product_name='Wine tasting'"));

        // paid, the gateway approving: the coupon is kept and My coupons lists it with its code
        app.server.gateway.approve(true);
        ActionPopUp cart = Robolectric.buildActivity(ActionPopUp.class, popup).setup().visible().get();
        AppStart.idle(300);
        ShopTest.pay(cart, "4111111111111111");
        // Waits up to 100 × 50 ms for the popup to set result code 2 after the payment.
        for (int i = 0; i < 100 && shadowOf(cart).getResultCode() != 2; i++) AppStart.idle(50);
        String code = local("select redeem_code from tbl_coupons where cou_id='502'");
        // The bought coupon is stored locally with a redeem code.
        assertTrue(code.length() > 0);
        layout.onBackPressed();
        Coupons_Fragment list = (Coupons_Fragment) shown();
        ((RadioGroup) list.getView().findViewById(R.id.cupons_selector)).getChildAt(0).performClick();
        AppStart.idle(300);
        assertEquals(List.of("502"), ids(list));
        // Its page shows the same code as the local row.
        assertEquals(code, text(tap(list, "502"), R.id.cuponCodeNumber));
    }
}
