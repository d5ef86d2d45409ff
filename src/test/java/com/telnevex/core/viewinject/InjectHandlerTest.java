/*
 * Tests that InjectHandler fills a holder's fields from the views found under the id names of the
 * registered R class, and wires annotated fields to click and item-click methods on a target
 * object. initR must run before init or add, and tearDown clears it again with null. add fills
 * only the fields still empty from an earlier init, taking them from a second root.
 */
package com.telnevex.core.viewinject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InjectHandlerTest {

    /** Stands in for the app's R class: ids by field name. */
    public static final class TestR {
        /**
         * These field names are what holder field names are matched against; missing has an id,
         * but no view with it is ever added, so its field stays null.
         */
        public static final class id {
            public static final int title = 0x7f100001;
            public static final int ok_btn = 0x7f100002;
            public static final int del_btn = 0x7f100003;
            public static final int list = 0x7f100004;
            public static final int missing = 0x7f100005;
        }
    }

    public static class Holder implements VHolder {
        TextView title;
        /**
         * With no method named, a click calls on_<field>_click on the target, here on_ok_btn_click
         * with no arguments; with click set, that method is called with the view, even when it is
         * private.
         */
        @VInjectClick
        View ok_btn;
        @VInjectClick(click = "onDelete")
        private View del_btn;
        /**
         * Item clicks call on_<field>_item_click with the clicked position.
         */
        @VInjectItemClick
        ListView list;
        View missing;
        int position;
    }

    /** The object the clicks go to, as an activity or dialog would be. */
    public static class Target {
        final List<String> calls = new ArrayList<>();

        public void on_ok_btn_click() {
            calls.add("ok");
        }

        private void onDelete(View v) {
            calls.add("del:" + v.getId());
        }

        public void on_list_item_click(int position) {
            calls.add("item:" + position);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        InjectHandler.initR(app, TestR.class);
    }

    @After
    public void tearDown() {
        InjectHandler.initR(app, null);
    }

    /**
     * The id is set before the view is added, so the handler can find it by that id under the
     * root.
     */
    private View view(LinearLayout root, View v, int id) {
        v.setId(id);
        root.addView(v);
        return v;
    }

    @Test
    public void fillsFieldsByNameAndBindsClickMethods() {
        LinearLayout root = new LinearLayout(app);
        TextView title = (TextView) view(root, new TextView(app), TestR.id.title);
        View ok = view(root, new View(app), TestR.id.ok_btn);
        View del = view(root, new View(app), TestR.id.del_btn);
        ListView list = (ListView) view(root, new ListView(app), TestR.id.list);
        list.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));

        Target target = new Target();
        Holder holder = InjectHandler.init(target, root, Holder.class);

        assertSame(title, holder.title);
        assertSame(del, holder.del_btn);
        assertNull(holder.missing);
        ok.performClick();
        del.performClick();
        // Position 1 of the two-item adapter must arrive as item:1.
        list.performItemClick(null, 1, 1);
        assertEquals("[ok, del:" + TestR.id.del_btn + ", item:1]", target.calls.toString());
    }

    @Test
    public void addKeepsFieldsFoundFirstAndFillsTheRestFromTheSecondRoot() {
        LinearLayout panel = new LinearLayout(app);
        TextView panelTitle = (TextView) view(panel, new TextView(app), TestR.id.title);
        LinearLayout window = new LinearLayout(app);
        view(window, new TextView(app), TestR.id.title);
        View ok = view(window, new View(app), TestR.id.ok_btn);

        Target target = new Target();
        Holder holder = InjectHandler.init(target, panel, Holder.class);
        // The panel holds only the title view, so after add title still holds the panel's view,
        // while ok_btn, which the panel lacks, comes from window and is bound.
        holder = InjectHandler.add(target, window, Holder.class, holder);

        assertSame(panelTitle, holder.title);
        assertSame(ok, holder.ok_btn);
        ok.performClick();
        assertEquals("[ok]", target.calls.toString());
    }
}
