/*
 * Checks that ViewHolderUtils.initViewHolder creates a holder and fills its view fields, private
 * ones included, from the views whose id names match the field names. A field whose view is not an
 * instance of the field's type stays null, a non-view field is left alone, and no click listener
 * is set on the views it fills.
 */
package com.telnevex.core.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHolderUtilsTest {

    /**
     * Each field covers one case: a TextView that matches, a private View that gets a Button, a
     * TextView field whose view is a plain View, and a String.
     */
    public static class Holder implements ViewHolder {
        public TextView title;
        private View text;
        public TextView icon;
        public String state;
    }

    @Test
    public void fillsViewFieldsByIdNameOnlyWithViewsOfTheirType() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(app);
        TextView title = new TextView(app);
        title.setId(R.id.title);
        Button text = new Button(app);
        text.setId(R.id.text);
        View icon = new View(app);
        icon.setId(R.id.icon);
        root.addView(title);
        root.addView(text);
        root.addView(icon);

        Holder holder = ViewHolderUtils.initViewHolder(root, Holder.class);

        assertSame(title, holder.title);
        assertSame(text, holder.text);
        assertNull(holder.icon);
        assertNull(holder.state);
        assertFalse(text.hasOnClickListeners());
    }
}
