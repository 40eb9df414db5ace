package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.paptap.pt120698a.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    private static void waitFor(FragmentManager fm, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(fm.findFragmentById(R.id.mainLayout)); i++) AppStart.idle(50);
        AppStart.idle(300);
    }

    @Test
    public void shopListsCategoriesSearchesAndShowsTheProductGrid() throws Exception {
        app = new AppStart("1", "MenuGrid");
        FragmentActivity layout = (FragmentActivity) app.launch();
        FragmentManager fm = layout.getSupportFragmentManager();
        GridView modules = layout.findViewById(R.id.gridList);
        modules.performItemClick(modules.getChildAt(9), 9, 9); // "Shop", module 3: MobileShop
        waitFor(fm, MobileShop_Fragment.class);
        ListView categories = layout.findViewById(R.id.listBtnList);
        assertEquals(Arrays.asList("Search products", "Shirts"), AppStart.texts(categories, true));

        categories.performItemClick(categories.getChildAt(1), 1, 1);
        waitFor(fm, Products_Fragment.class);
        List<String> grid = AppStart.texts(layout.findViewById(R.id.gridview), true);
        assertEquals(Arrays.asList("Bistro T-shirt", "20 $"), grid);

        EditText search = layout.findViewById(R.id.searchString);
        for (String[] c : new String[][]{{"t-shirt", "Bistro T-shirt"}, {"zzz", "Nothing here yet."}}) {
            search = layout.findViewById(R.id.searchString);
            search.setText(c[0]);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppStart.idle(100);
            waitFor(fm, Products_Fragment.class);
            assertTrue(c[0], AppStart.texts(fm.findFragmentById(R.id.mainLayout).getView(), true).contains(c[1]));
        }
    }
}
