/*
 * Shows the current time, to the minute, in the activity's time_text view. It refreshes the text
 * every second through a Handler message that re-posts itself. onResume starts the chain, and the
 * chain stops once the activity's isActivity check fails.
 */
package com.telnevex.iorder.ui.handler;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.core.viewinject.VHolder;
import com.telnevex.iorder.ui.CpffMainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CpffMainTimeHandler {
    private Holder holder;
    private Handler handler;
    /**
     * The pattern ends at minutes, so the one-second refresh changes the text at most once a
     * minute.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public CpffMainTimeHandler(final CpffMainActivity activity) {
        holder = InjectHandler.init(activity, Holder.class);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (activity.isActivity()) {
                    holder.time_text.setText(sdf.format(new Date()));
                    handler.sendEmptyMessageDelayed(0, 1000);
                }
            }
        };
    }

    public void onResume() {
        handler.sendEmptyMessageDelayed(0, 0);
    }

    public static class Holder implements VHolder {
        public TextView time_text;
    }
}
