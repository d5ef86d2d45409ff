/*
 * Shows the table subscription dialog over a plain ExActivity, backed by a small local database of
 * two groups and three tables, then drives it by clicks and checks what its success listener
 * reports. setUp points DBHelper at a database file of its own and stores the rows before each
 * test, and tearDown closes that database. show builds the dialog, copies the listener's table
 * list and login-tip flag into fields, and returns the dialog's root view, which cell searches for
 * a table's name.
 */
package com.telnevex.iorder.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.config.DBConfig;
import com.telnevex.core.ndb.config.DBHelper;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.DishTable;
import com.telnevex.iorder.db.TableGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.telnevex.core.app.Application.class)
public class SubscribeDishTableSettingDialogTest {

    /**
     * Each table is stored in setUp: a1 and a2 carry 01 and b1 carries 02, the codes of the two
     * groups saved there.
     */
    private final DishTable a1 = new DishTable("A1", "大厅1", "01", "4", "");
    private final DishTable a2 = new DishTable("A2", "大厅2", "01", "4", "");
    private final DishTable b1 = new DishTable("B1", "包间1", "02", "10", "");
    private final List<DishTable> subscribed = new ArrayList<>();
    /**
     * This stays null until the listener runs, so an assertion on it before then fails by unboxing
     * null rather than by comparing.
     */
    private Boolean tipOnLogin;

    @Before
    public void setUp() {
        DBHelper.config(new DBConfig(RuntimeEnvironment.getApplication()) {
            @Override
            protected String getDBName() {
                return "subscribe-table-test.db";
            }
        });
        DBInterface.saveOrUpdate(group("01", "大厅"));
        DBInterface.saveOrUpdate(group("02", "包间"));
        for (DishTable table : new DishTable[]{a1, a2, b1}) {
            DBInterface.saveOrUpdate(table);
        }
    }

    @After
    public void tearDown() {
        DBInterface.forceClose();
    }

    @Test
    public void onlyTheStoredTablesStartSelectedAndTheChoiceIsReported() {
        // Only b1 is passed as stored, so 包间1 starts selected and 大厅1 does not. Clicking 大厅1, the
        // tip box and confirm should then report a1 and b1 with the tip turned off.
        View root = show(Collections.singletonList(b1), true);
        assertFalse(cell(root, "大厅1").isSelected());
        assertTrue(cell(root, "包间1").isSelected());

        cell(root, "大厅1").performClick();
        root.findViewById(R.id.cb_tip_on_login).performClick();
        root.findViewById(R.id.fav_check).performClick();

        assertEquals(java.util.Arrays.asList(a1, b1), subscribed);
        assertFalse(tipOnLogin);
    }

    @Test
    public void noStoredListMeansEveryTableIsSubscribed() {
        // A null stored list stands for every table: confirming at once reports all three in the
        // order a1, a2, b1, with the tip left as passed.
        View root = show(null, true);
        root.findViewById(R.id.fav_check).performClick();

        assertEquals(java.util.Arrays.asList(a1, a2, b1), subscribed);
        assertTrue(tipOnLogin);
    }

    private View show(List<DishTable> selected, boolean tip) {
        ExActivity activity = Robolectric.buildActivity(ExActivity.class).setup().get();
        new SubscribeDishTableSettingDialog.Builder(activity)
                .setSelectedTableList(selected)
                .setTipOnLogin(tip)
                .setOnSuccessListener((list, tipOnLogin) -> {
                    subscribed.addAll(list);
                    this.tipOnLogin = tipOnLogin;
                }).show();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static TableGroup group(String bh, String mc) {
        TableGroup group = new TableGroup();
        group.BH = bh;
        group.MC = mc;
        return group;
    }

    /**
     * Searches depth-first in child order and returns the first TextView with id table_name whose
     * text is exactly the name, or null.
     */
    private static View cell(View view, String name) {
        if (view instanceof TextView && view.getId() == R.id.table_name && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = cell(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
