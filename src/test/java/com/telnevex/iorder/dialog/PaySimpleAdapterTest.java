/*
 * Builds a PaySimpleAdapter over two payment rows, creates the second row's view and clicks its
 * delete button. It checks that the listener receives that row's position, and that this position
 * leads back to the row's payment code.
 */
package com.telnevex.iorder.dialog;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.telnevex.core.app.Application.class)
public class PaySimpleAdapterTest {

    @Test
    public void deleteButtonOfARowReportsThatRowsPayment() {
        ExActivity activity = Robolectric.buildActivity(ExActivity.class).setup().get();
        // Rows as PayBillInfoDialog builds them: view ids as keys, plus the payment code.
        String nameKey = String.valueOf(R.id.name);
        String amountKey = String.valueOf(R.id.amount);
        List<HashMap<String, String>> rows = new ArrayList<>();
        for (String[] paid : new String[][]{{"现金", "20.00元", "10101"}, {"微信", "30.00元", "10208"}}) {
            HashMap<String, String> row = new HashMap<>();
            row.put(nameKey, paid[0]);
            row.put(amountKey, paid[1]);
            // NO is not among the mapped keys, so it is not shown in the row and is read back only
            // through getItem.
            row.put("NO", paid[2]);
            rows.add(row);
        }
        PaySimpleAdapter adapter = new PaySimpleAdapter(activity, rows, R.layout.core_dialog_pay_bill_info_paid_entity,
                new String[]{nameKey, amountKey}, new int[]{R.id.name, R.id.amount});
        List<Integer> deleted = new ArrayList<>();
        adapter.setOnBillPaidDelClickListener(deleted::add);

        // With no view to reuse, the view for position 1 is built fresh, so its name must be the
        // second row's.
        View row = adapter.getView(1, null, new ListView(activity));
        assertEquals("微信", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.del_btn).performClick();

        assertEquals(1, deleted.size());
        // The listener receives the position, here 1, and getItem(1) is the second map, whose NO
        // is 10208.
        assertEquals("10208", ((HashMap<?, ?>) adapter.getItem(deleted.get(0))).get("NO"));
    }
}
