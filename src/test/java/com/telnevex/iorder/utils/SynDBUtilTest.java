/*
 * Syncs the local catalogue three times against the stub server and checks the dish row count and
 * stored version after each sync. The server's dish list is edited between syncs. For the third
 * sync the GET_TABLEGROUPS entry is removed from server.v1, so that sync fails after the dishes
 * have been read.
 */
package com.telnevex.iorder.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.db.Dish;
import com.telnevex.stub.server.RestaurantServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sync against the server stand-in: a changed catalogue replaces the local rows and the stored
 * version; a sync that fails part-way keeps the previous catalogue and version.
 */
@RunWith(RobolectricTestRunner.class)
public class SynDBUtilTest {

    @Test
    public void changedCatalogueReplacesRowsAndAFailedSyncKeepsThePreviousOne() throws Exception {
        RestaurantServer server = RestaurantServer.start("127.0.0.1", 0);
        ServerAddressUtils.setSettingServerAddress(server.getHost());
        ServerAddressUtils.saveServerPort(String.valueOf(server.getPort()));
        List<SynDbLog> logs = new ArrayList<>();

        assertTrue(SynDBUtil.syn2Local(logs::add));
        String first = DbIdentifierUtils.getCurrentVersion(ExApplication.get());
        assertEquals(server.getState().dbIdentifier(), first);
        // The seeded catalogue has five dishes.
        assertEquals(5, DBInterface.getRowCount(Dish.class));

        // Dropping one dish makes the server's catalogue differ, so the next sync leaves four rows
        // and a new version. That sync also runs with a null logger.
        server.getState().list("dishes").remove(0);
        assertTrue(SynDBUtil.syn2Local(null));
        assertEquals(4, DBInterface.getRowCount(Dish.class));
        assertNotEquals(first, DbIdentifierUtils.getCurrentVersion(ExApplication.get()));

        // The catalogue call after the dishes fails: nothing is replaced.
        String second = DbIdentifierUtils.getCurrentVersion(ExApplication.get());
        // A copy of the first dish brings the server back to five dishes. A sync that went through
        // would change the count, so it must stay four.
        server.getState().list("dishes").add(server.getState().list("dishes").get(0).deepCopy());
        server.v1.remove("GET_TABLEGROUPS");
        logs.clear();
        assertFalse(SynDBUtil.syn2Local(logs::add));
        SynDbLog last = logs.get(logs.size() - 1);
        assertTrue(last.isError());
        assertTrue(last.getMsg(), last.getMsg().contains("厅区"));
        assertEquals(4, DBInterface.getRowCount(Dish.class));
        assertEquals(second, DbIdentifierUtils.getCurrentVersion(ExApplication.get()));
        server.stop();
    }
}
