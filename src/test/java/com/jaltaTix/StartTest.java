package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    @Test
    public void launcherOpensTheBusinessLayout() throws Exception {
        app = new AppStart("1", "Menu");
        Activity layout = app.launch();
        assertNotNull(layout);
        assertEquals(Layout1.class, layout.getClass());
    }
}
