/*
 * Exercises the admin preview's login against the server from AppStart: wrong and right passwords,
 * the saved login signing in by itself, the forgotten-password link, editing a customer record
 * through the club module, the grid shown for an account with several businesses, logging out, and
 * falling back to the login when there is no business or the reply lacks data. The start and logIn
 * helpers reset toasts before acting, and waitFor polls until the preview has started an activity,
 * shown a toast or added the grid fragment, so each test asserts only once one of those outcomes
 * has appeared.
 */
package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.c.AppConfig;
import com.jaltaTix.ActionPopUp;
import com.jaltaTix.AppStart;
import com.jaltaTix.Layout1;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    /**
     * Created lazily by start unless the test made it first; tearDown stops its server.
     */
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    /** Starts the admin preview as the launcher does. */
    private AdminPreview start() throws Exception {
        // Made only once per test, so a second start reuses the same server and the login the
        // first preview saved; the saved-login check depends on this.
        if (app == null) app = new AppStart("1", "Menu");
        // Cleared so a toast left from an earlier screen cannot end waitFor at once.
        ShadowToast.reset();
        return Robolectric.buildActivity(AdminPreview.class).setup().visible().get();
    }

    /** Types the e-mail and password into the login and taps Log in (or the forgotten-password link). */
    private static void logIn(AdminPreview preview, String email, String password, int button) throws Exception {
        // waitFor stops on any latest toast, so the previous attempt's toast must be cleared
        // before this one or the wait would end immediately.
        ShadowToast.reset();
        ((EditText) preview.findViewById(R.id.emailText)).setText(email);
        ((EditText) preview.findViewById(R.id.passwordText)).setText(password);
        // button is a view id, either R.id.loginButton or R.id.forgotButton.
        preview.findViewById(button).performClick();
        waitFor(preview);
    }

    /**
     * Polls up to 100 times 50 ms, about 5 s, then idles 100 ms more so the screen settles;
     * returns the started intent or null. It only peeks, so the caller can still take the intent
     * with getNextStartedActivity.
     */
    private static Intent waitFor(AdminPreview preview) throws Exception {
        Intent next = null;
        // Any one of three outcomes ends the wait: a started activity, a toast, or the grid
        // fragment tagged "gridFragment".
        for (int i = 0; i < 100 && next == null && ShadowToast.getTextOfLatestToast() == null
                && preview.getSupportFragmentManager().findFragmentByTag("gridFragment") == null; i++) {
            AppStart.idle(50);
            // peek leaves the intent queued for the test to take afterwards.
            next = shadowOf(preview).peekNextStartedActivity();
        }
        AppStart.idle(100);
        return next;
    }

    @Test
    public void ownerLogsInOpensTheBusinessInAdminModeAndTheSavedLoginSignsInAgain() throws Exception {
        AdminPreview preview = start();
        logIn(preview, "owner@example.com", "wrong", R.id.loginButton);
        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
        // A wrong password shows the toast and starts nothing.
        assertNull(shadowOf(preview).getNextStartedActivity());

        logIn(preview, "owner@example.com", "secret", R.id.loginButton);
        // Taking the intent here also clears it, so the later waitFor on the second preview sees
        // only that preview's own intent.
        Intent open = shadowOf(preview).getNextStartedActivity();
        assertEquals(Layout1.class.getName(), open.getComponent().getClassName());
        assertEquals("120698", open.getStringExtra("biz_id"));
        Activity layout = Robolectric.buildActivity(Layout1.class, open).setup().visible().get();
        ViewGroup main = layout.findViewById(R.id.mainLayout);
        // Waits up to 200 times 50 ms for the business's home text; by then the opened layout must
        // have switched admin mode on.
        for (int i = 0; i < 200 && !AppStart.texts(main, true).contains("Our Menu"); i++) AppStart.idle(50);
        assertTrue(AppConfig.ThemeSettings.isAdminMode());

        AdminPreview again = start(); // the saved login signs in by itself
        assertNotNull(waitFor(again));
        // waitFor only peeked, so this call takes the intent the automatic sign-in started.
        assertEquals("120698", shadowOf(again).getNextStartedActivity().getStringExtra("biz_id"));

        // The forgotten-password link needs only the e-mail, so the password is left empty; the
        // toast names the address typed in.
        logIn(preview, "owner@example.com", "", R.id.forgotButton);
        assertEquals("Your password was sent to owner@example.com.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theClubOpensACustomersFormWithTheirValuesAndSavesTheEditForThem() throws Exception {
        AdminPreview preview = start();
        ShadowChoreographer.setPaused(false); // the tab bar's popup runs on real frames
        logIn(preview, "owner@example.com", "secret", R.id.loginButton);
        Activity layout = Robolectric.buildActivity(Layout1.class, shadowOf(preview).getNextStartedActivity()).setup().visible().get();
        ViewGroup main = layout.findViewById(R.id.mainLayout);
        for (int i = 0; i < 200 && !AppStart.texts(main, true).contains("Our Menu"); i++) AppStart.idle(50);
        ((ViewGroup) layout.findViewById(R.id.actionsContainer)).getChildAt(0).performClick(); // the modules' tab
        // 600 ms lets the modules popup appear before its list is read.
        AppStart.idle(600);
        // The list position of the module with id "16" comes from the stored theme settings, so
        // the tap does not rely on a fixed index.
        int club = AppConfig.ThemeSettings.getModuleIndex("16");
        ((ListView) layout.findViewById(R.id.pack_menu_list)).performItemClick(null, club, club);
        // Waits until the customer's e-mail shows, meaning the club's customer list has loaded.
        for (int i = 0; i < 200 && !AppStart.texts(main, true).contains("robin@example.com"); i++) AppStart.idle(50);
        ListView list = main.findViewById(R.id.listBtnList);
        // Tapping the first customer starts the form, which is built from the intent that tap
        // queued.
        list.performItemClick(list.getChildAt(0), 0, 0);

        ActionPopUp form = Robolectric.buildActivity(ActionPopUp.class, shadowOf(layout).getNextStartedActivity()).setup().visible().get();
        AppStart.idle(100);
        ViewGroup rows = form.findViewById(R.id.listBtnFields);
        String[] values = new String[3];
        // The first three field rows must come filled with the customer's name, e-mail and phone.
        for (int i = 0; i < 3; i++) values[i] = ((EditText) rows.getChildAt(i).findViewById(R.id.textBox)).getText().toString();
        assertEquals(Arrays.asList("Robin", "robin@example.com", "5550111"), Arrays.asList(values));
        // The button reads "Update" rather than a create label because the form edits an existing
        // record.
        assertEquals("Update", ((TextView) form.findViewById(R.id.btn_ok)).getText().toString());
        ((EditText) rows.getChildAt(2).findViewById(R.id.textBox)).setText("5550199");
        // Saving closes the form when done; the loop waits up to 5 s for that.
        form.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 100 && !form.isFinishing(); i++) AppStart.idle(50);
        // Still one customer row on the server: the save changed the existing record's phone
        // instead of adding a second customer.
        assertEquals(1, app.server.rows("customers").size());
        assertEquals("5550199", app.server.rows("customers").get(0).optString("cust_phone1"));
    }

    @Test
    public void severalBusinessesShowTheGridAndLogOutReturnsToTheLogin() throws Exception {
        AdminPreview preview = start();
        // This account owns two businesses, so logging in shows a grid instead of starting a
        // layout, and waitFor stops on the grid fragment.
        logIn(preview, "group@example.com", "secret", R.id.loginButton);
        RecyclerView grid = preview.findViewById(R.id.gridList);
        AppStart.idle(200);
        // Both business names in grid order, and nothing else.
        assertEquals(Arrays.asList("Sample Bistro", "Sample Bakery"), AppStart.texts(grid, true));
        grid.getChildAt(0).performClick();
        assertEquals("120698", shadowOf(preview).getNextStartedActivity().getStringExtra("biz_id"));

        // Logging out brings back the login, clears the saved password and keeps the e-mail in the
        // field.
        preview.findViewById(R.id.logoutButton).performClick();
        AppStart.idle(200);
        assertNotNull(preview.findViewById(R.id.loginButton));
        assertEquals("", AppUtils.getStringPreference("AdminPassword", preview));
        assertEquals("group@example.com", ((EditText) preview.findViewById(R.id.emailText)).getText().toString());
    }

    @Test
    public void noBusinessOrNoResponseBringsBackTheLogin() throws Exception {
        // Created before the preferences are saved; start then keeps this instance instead of
        // making a new one.
        app = new AppStart("1", "Menu");
        // With e-mail and password already saved, start signs in without any typing.
        AppUtils.savePreference("AdminEmail", "new@example.com", RuntimeEnvironment.getApplication());
        AppUtils.savePreference("AdminPassword", "secret", RuntimeEnvironment.getApplication());
        AdminPreview preview = start(); // signs in by itself: the account has no business
        // The login comes back once the server answers that the account has no business.
        for (int i = 0; i < 100 && preview.findViewById(R.id.loginButton) == null; i++) AppStart.idle(50);
        assertNotNull(preview.findViewById(R.id.loginButton));

        // Removing the login first means the check below proves handleBizList itself brought it
        // back.
        preview.getSupportFragmentManager().beginTransaction().remove(preview.getSupportFragmentManager().findFragmentByTag("loginFragment")).commitNow();
        ShadowToast.reset();
        // A reply with a status but no business list must be treated like an unreachable server.
        preview.response = new JSONObject("{\"status\":\"ok\"}");
        // Called directly on the test thread with the reply set just above.
        preview.handleBizList();
        AppStart.idle(100);
        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNotNull(preview.findViewById(R.id.loginButton));
    }
}
