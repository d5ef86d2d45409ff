/*
 * Starts the app from its manifest, shows a CustomerLabelEditDialog over an ExActivity, edits the
 * remark and presses confirm. It then checks that the listener gets the edited remark with the
 * unchanged label, and that the dialog has closed.
 */
package com.telnevex.iorder.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomerLabelEditDialogTest {

    @Test
    public void appStartsFromTheManifestAndTheConfirmButtonBoundByInjectHandlerHandsBackTheInput() {
        // With no application set in Config, this holds only if the manifest's application class
        // registers itself as ExApplication.get().
        assertSame(RuntimeEnvironment.getApplication(), ExApplication.get());
        ExActivity activity = Robolectric.buildActivity(ExActivity.class).setup().get();
        // A lambda cannot assign local variables, so a final array carries the remark and label
        // out of it.
        final String[] result = new String[2];
        new CustomerLabelEditDialog.Builder(activity)
                .setRemark("靠窗")
                .setLabel("常客")
                .setSystemLabel("常客,生日")
                .setConfirmListener((remark, label) -> {
                    result[0] = remark;
                    result[1] = label;
                })
                .show();
        // The dialog just shown by show() is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edt_remark)).setText("靠窗 两位");

        dialog.findViewById(R.id.btn_confirm).performClick();

        assertEquals("靠窗 两位", result[0]);
        assertEquals("常客", result[1]);
        assertFalse(dialog.isShowing());
    }
}
