/*
 * Builds a DroppyMenuPopup on a Robolectric activity and checks what it shows and what it reports.
 * Three rows from an item layout and a separator are added. The test then finds the shown
 * PopupWindow, collects the rows by their title view and clicks the second row. It expects that
 * row's id in the click listener and the window closed.
 */
package com.soldeno.droppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DroppyMenuPopupTest {

    @Test
    public void showsTheItemsAndReportsTheClickedId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);

        // As the dish-list screen does: the item id is the print flag, the row the app's menu item.
        String[] titles = {"设置成正常", "设置成等叫", "设置不打印"};
        List<Integer> clicked = new ArrayList<>();
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(activity, anchor).setXOffset(1);
        // The listener receives the clicked view and the id that was passed to addMenuItem.
        builder.setOnClick((view, id) -> clicked.add(id));
        for (int i = 0; i < titles.length; i++) {
            final String title = titles[i];
            // The last argument is handed the inflated row and writes its title into tv_title.
            builder.addMenuItem(R.layout.popup_font_menu_item, i,
                    view -> ((TextView) view.findViewById(R.id.tv_title)).setText(title));
        }
        builder.addMenuItem(new DroppyMenuSeparator());
        DroppyMenuPopup popup = builder.show();

        // Robolectric's shadow application keeps the popup window shown most recently.
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        List<View> rows = new ArrayList<>();
        collectRows(window.getContentView(), rows);
        // There are three rows, not four: the separator has no tv_title as its first child, so
        // collectRows skips it.
        assertEquals(3, rows.size());
        assertEquals("设置成等叫", ((TextView) rows.get(1).findViewById(R.id.tv_title)).getText().toString());

        rows.get(1).performClick();
        assertEquals(List.of(1), clicked);
        // A click on a row also closes the popup.
        assertFalse(window.isShowing());

        // dismiss on a closed menu is harmless (the shop menu calls it before rebuilding).
        popup.dismiss(false);
    }

    /** The menu rows: the inflated items, whose first child is the title. */
    private static void collectRows(View view, List<View> out) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        // A row is the first group whose first child is the title. The search stops there, so the
        // views inside a row are not searched again.
        if (group.getChildCount() > 0 && group.getChildAt(0).getId() == R.id.tv_title) {
            out.add(view);
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            collectRows(group.getChildAt(i), out);
        }
    }
}
