/*
 * Walks the shop modules of a MenuGrid launch through list and grid taps. It covers categories,
 * product search, a product page with a colour choice, adding to the cart, the purchase popup's
 * rows, totals and quantity edits, and checkout against the test server's payment gateway. Screens
 * load on background work, so open and waitFor poll the support fragment manager for the expected
 * fragment in mainLayout before each next step. appWithCart builds the same three-row cart for
 * both cart tests, and results are read back through DatabaseHelper queries on tbl_cart and
 * tbl_orders.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.DatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    private static void waitFor(FragmentManager fm, Class<?> type) throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 seconds, for a fragment of the given type without
        // failing on timeout; the extra 300 ms lets the new screen fill its views.
        for (int i = 0; i < 100 && !type.isInstance(fm.findFragmentById(R.id.mainLayout)); i++) AppStart.idle(50);
        AppStart.idle(300);
    }

    /** Taps the row of the list or grid listId and waits for the screen it opens. */
    private static void open(FragmentActivity layout, int listId, int row, Class<?> type) throws InterruptedException {
        AdapterView<?> list = layout.findViewById(listId);
        // The child view, position and id all use row, so the row must be a child that is laid
        // out; getChildAt returns null for one that is not.
        list.performItemClick(list.getChildAt(row), row, row);
        waitFor(layout.getSupportFragmentManager(), type);
    }

    @Test
    public void shopListsCategoriesSearchesAndAProductWithoutAMerchantIsNotSold() throws Exception {
        app = new AppStart("1", "MenuGrid");
        app.server.change(AppStart.BIZ, "merchantId", "");
        FragmentActivity layout = (FragmentActivity) app.launch();
        FragmentManager fm = layout.getSupportFragmentManager();
        open(layout, R.id.gridList, 9, MobileShop_Fragment.class); // "Shop", module 3
        ListView categories = layout.findViewById(R.id.listBtnList);
        // The first entry of the category list is a search entry ahead of the real categories.
        assertEquals(Arrays.asList("Search products", "Shirts"), AppStart.texts(categories, true));
        open(layout, R.id.listBtnList, 1, Products_Fragment.class);
        assertEquals(Arrays.asList("Bistro T-shirt", "20 $"), AppStart.texts(layout.findViewById(R.id.gridview), true));

        // Each pair is a query and a text that the result screen must contain: a term matching
        // nothing shows the empty message, and a lower-case part of the name still finds "Bistro
        // T-shirt".
        for (String[] c : new String[][]{{"zzz", "Nothing here yet."}, {"t-shirt", "Bistro T-shirt"}}) {
            EditText search = layout.findViewById(R.id.searchString);
            search.setText(c[0]);
            // The search runs from the keyboard's search action, not from a button.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppStart.idle(100);
            // The main fragment is polled again as a Products_Fragment before its texts are read.
            waitFor(fm, Products_Fragment.class);
            assertTrue(c[0], AppStart.texts(fm.findFragmentById(R.id.mainLayout).getView(), true).contains(c[1]));
        }
        open(layout, R.id.gridview, 0, Info_Fragment.class);
        AppStart.tap(AppStart.find(layout.getWindow().getDecorView(), "Blue"));
        layout.findViewById(R.id.btn_addToChart).performClick();
        // The add is refused with an alert, and no cart row is written.
        assertTrue(AppStart.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), true).contains("This business does not take orders in the app yet."));
        assertEquals("0", new DatabaseHelper(layout).getFirstValue("select count(*) from tbl_cart"));
    }

    /** From the app: the T-shirt in blue (22, shipped) added twice from the shop, the olive oil (12) once from the products module. */
    private BaseActivity appWithCart() throws Exception {
        app = new AppStart("1", "MenuGrid");
        BaseActivity a = (BaseActivity) app.launch();
        open(a, R.id.gridList, 9, MobileShop_Fragment.class);
        open(a, R.id.listBtnList, 1, Products_Fragment.class);
        open(a, R.id.gridview, 0, Info_Fragment.class);
        AppStart.tap(AppStart.find(a.getWindow().getDecorView(), "Blue"));
        // Two adds give two separate cart rows of quantity 1 each, as the three rows in the cart
        // test show.
        for (int i = 0; i < 2; i++) a.findViewById(R.id.btn_addToChart).performClick();
        // The menu button returns to the grid so that the products module can be opened.
        a.findViewById(R.id.imgButtonMenu).performClick();
        AppStart.idle(300);
        open(a, R.id.gridList, 10, Products_Fragment.class); // "Products", module 9
        open(a, R.id.gridview, 0, Info_Fragment.class);
        a.findViewById(R.id.btn_addToChart).performClick();
        AppStart.idle(2000); // the cart icon's animation, then the badge
        return a;
    }

    /** The cart icon opens the purchase popup; waits until it shows the cart. */
    private static ActionPopUp openCart(BaseActivity a) throws Exception {
        a.findViewById(R.id.imgButtonChart).performClick();
        // The cart icon only requests the "purchase" popup through an intent; the test builds that
        // popup itself.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("purchase", intent.getStringExtra("Layout"));
        ActionPopUp cart = Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
        LinearLayout rows = cart.findViewById(R.id.productsLayout);
        // Rows appear only after the cart loads, so this waits up to 100 times 50 ms for the first
        // one.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) AppStart.idle(50);
        return cart;
    }

    /** Fills the purchase popup's checkout (shipping, contact, this card number), accepts the terms and taps Pay. */
    static void pay(ActionPopUp cart, String card) {
        // Order matters: checkout opens the form, the fields are filled, payment_button and
        // ccButton choose card payment, the terms are ticked, and only then does btn_ok submit.
        cart.findViewById(R.id.checkout_button).performClick();
        String[][] fields = {{"address1ShippingEdit", "1 Main Street"}, {"cityShippingEdit", "Springfield"}, {"stateShippingEdit", "Illinois"},
                {"countryShippingEdit", "United States"}, {"zipShippingEdit", "62701"}, {"phoneShippingEdit", "5550123"},
                {"emailEdit", "ann@example.com"}, {"nameEdit", "Ann Smith"}, {"dateEdit", "12/30"}, {"cvvEdit", "123"}, {"creditEdit", card}};
        // Field ids are resolved by resource name at run time through getIdentifier, so each name
        // must match an id in the app's package.
        for (String[] f : fields) ((EditText) cart.findViewById(cart.getResources().getIdentifier(f[0], "id", cart.getPackageName()))).setText(f[1]);
        cart.findViewById(R.id.payment_button).performClick();
        cart.findViewById(R.id.ccButton).performClick();
        ((CheckBox) cart.findViewById(R.id.termsCheckBox)).setChecked(true);
        cart.findViewById(R.id.btn_ok).performClick();
    }

    private static String text(ActionPopUp cart, int id) {
        return ((TextView) cart.findViewById(id)).getText().toString();
    }

    @Test
    public void cartShowsRowsAndTotalsAndEditsQuantities() throws Exception {
        BaseActivity a = appWithCart();
        // The badge counts three rows: two T-shirt rows and one olive oil row.
        assertEquals("3", ((TextView) a.findViewById(R.id.num_txt)).getText().toString());
        ActionPopUp cart = openCart(a);
        LinearLayout rows = cart.findViewById(R.id.productsLayout);
        assertEquals(3, rows.getChildCount());
        assertEquals(Arrays.asList("Bistro T-shirt", "Blue,L", "Price: 22.00 USD", "Quantity: 1", "22.00 USD"), AppStart.texts(rows.getChildAt(0), false));
        // Subtotal 22 + 22 + 12 = 56; the tax of 4.48 is 8 % of 56, and 56 + 4.48 = 60.48.
        assertEquals("56.00 USD", text(cart, R.id.subTotalValue));
        assertEquals("+ 4.48 USD", text(cart, R.id.taxValue));
        assertEquals("60.48 USD", text(cart, R.id.totalValue));

        cart.findViewById(R.id.editButton).performClick();
        rows.getChildAt(2).findViewById(R.id.qtyPlus).performClick(); // olive oil: 2
        rows.getChildAt(0).findViewById(R.id.productsDelete).performClick(); // one T-shirt less
        // Deleting row 0 removes one of the two T-shirt rows, leaving two rows.
        assertEquals(2, rows.getChildCount());
        assertEquals("24.00 USD", AppStart.texts(rows.getChildAt(1), false).get(3));
        // Now 22 + 2 × 12 = 46; 8 % tax is 3.68, so the total is 49.68.
        assertEquals("49.68 USD", text(cart, R.id.totalValue));
        // the amount to pay counts the quantities and names the currency
        cart.findViewById(R.id.ccButton).performClick();
        assertEquals("Total to pay: 49.68 USD with Pay", text(cart, R.id.totalToPayLabel));
    }

    @Test
    public void checkoutRefusesABadCardThenTheGatewayDeclinesThenApproves() throws Exception {
        BaseActivity a = appWithCart();
        ActionPopUp cart = openCart(a);
        pay(cart, "4111111111111112");
        View ok = cart.findViewById(R.id.btn_ok);
        // The number differs from the accepted one only in its last digit, and the refusal shows
        // in the credit label rather than as a toast.
        assertEquals("Credit card - not a valid card number", text(cart, R.id.creditLabel));

        ((EditText) cart.findViewById(R.id.creditEdit)).setText("4111111111111111");
        DatabaseHelper db = new DatabaseHelper(cart);
        // Counts cart rows still at cart_order_id 0; a declined payment must leave all three there
        // and create no order.
        String open = "select count(*) from tbl_cart where cart_order_id=0";
        ok.performClick();
        // Waits up to about 5 seconds for the gateway's answer to show as a toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.idle(50);
        assertEquals("The payment was declined.", ShadowToast.getTextOfLatestToast());
        assertEquals("3", db.getFirstValue(open));
        assertEquals("0", db.getFirstValue("select count(*) from tbl_orders"));

        // The gateway is switched to approve, and the same button is tapped again without
        // refilling the form.
        app.server.gateway.approve(true);
        ok.performClick();
        // Waits up to about 5 seconds for the popup to set result code 2.
        for (int i = 0; i < 100 && shadowOf(cart).getResultCode() != 2; i++) AppStart.idle(50);
        assertEquals(2, shadowOf(cart).getResultCode());
        assertEquals("0", db.getFirstValue(open));
        // The order keeps the total of 60.48, the card type and last four digits 1111, and the
        // shipping city and zip; the customer row keeps the name, email and phone from the form.
        // The query joins both tables with no condition, so it expects one order and one customer
        // row.
        assertEquals("60.48 CreditCard 1111 Springfield 62701 Ann Smith ann@example.com 5550123", db.getFirstValue("select ord_total||' '||ord_paymentMethodType"
                + "||' '||ord_paymentMethodLast4Digits||' '||ord_sip_city||' '||ord_sip_zip||' '||cust_first_name||' '||cust_email||' '||cust_ship_phone from tbl_orders, tbl_Customers"));
    }
}
