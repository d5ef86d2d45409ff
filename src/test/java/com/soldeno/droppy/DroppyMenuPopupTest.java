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

        // As the screens do: the item id is the index into their own list.
        String[] shops = {"一店", "二店"};
        List<Integer> clicked = new ArrayList<>();
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(activity, anchor).setXOffset(1);
        builder.setOnClick((view, id) -> clicked.add(id));
        for (int i = 0; i < shops.length; i++) {
            final String name = shops[i];
            builder.addMenuItem(android.R.layout.simple_list_item_1, i,
                    view -> ((TextView) view.findViewById(android.R.id.text1)).setText(name));
            builder.addMenuItem(new DroppyMenuSeparator());
        }
        builder.show();

        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        List<TextView> items = new ArrayList<>();
        collectTexts(window.getContentView(), items);
        assertEquals(2, items.size());
        assertEquals("一店", items.get(0).getText().toString());

        items.get(1).performClick();
        assertEquals(List.of(1), clicked);
        assertFalse(window.isShowing());
    }

    private static void collectTexts(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
