/*
 * Calls ServerApi against StandInServer, whose address is written into the default preferences
 * under paptapUrl before each test so that ServerApi requests reach it; the server is stopped
 * after each test. The checks cover level lookups by module, level and parent, a search query, and
 * a chat message that is sent and then fetched back.
 */
package devTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;


import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // commit, unlike apply, writes the URL synchronously, before the first call.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("paptapUrl", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void levelsComeBackFilteredByModuleLevelAndParent() throws Exception {
        ArrayList<HashMap<String, Object>> top = ServerApi.getLevels("120698", "6", "1", "0", "", "", ctx);
        assertEquals(2, top.size());
        assertEquals("Starters", top.get(0).get("md_head"));
        // cnt arrives as a string, here "1".
        assertEquals("1", top.get(0).get("cnt"));
        ArrayList<HashMap<String, Object>> under = ServerApi.getLevels("120698", "6", "2", "101", "", "", ctx);
        assertEquals(1, under.size());
        assertEquals("Roast chicken", under.get(0).get("md_head"));
        ArrayList<HashMap<String, Object>> product = ServerApi.getLevels("120698", "9", "3", "151", "", "", ctx); // a product page opens under module 9
        // variants arrives as a JSONArray, not a string.
        assertTrue(product.get(2).get("variants") instanceof JSONArray);
        // Level 3 under 102 yields one row whose sub_cat_id is "error".
        assertEquals("error", ServerApi.getLevels("120698", "6", "3", "102", "", "", ctx).get(0).get("sub_cat_id"));
        // The query oil on module 9 finds Olive oil first.
        assertEquals("Olive oil", ServerApi.getLevelsWithQuery("120698", "9", "1", "0", "", "", "oil", ctx).get(0).get("md_head"));
    }

    @Test
    public void chatMessageSentComesBackInTheNextFetch() throws Exception {
        // A non-empty last argument sends that text as a message.
        ServerApi.getChatMessages("120698", "dev-002", "", ctx, "A table for four tonight?");
        ArrayList<HashMap<String, Object>> thread = ServerApi.getChatMessages("120698", "dev-002", "", ctx, "");
        // An empty text only fetches, so the thread holds just the one message sent above.
        assertEquals(1, thread.size());
        assertEquals("A table for four tonight?", thread.get(0).get("msg_text"));
        assertEquals("0", thread.get(0).get("msg_sent"));
    }
}
