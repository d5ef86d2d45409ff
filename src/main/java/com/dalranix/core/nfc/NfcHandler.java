/*
 * Connects an activity to NFC foreground dispatch and reads configured blocks from the tags it
 * receives. init gets the default adapter, builds a PendingIntent that reopens the same activity,
 * and stores the listener and the accepted technology classes. onResume and onPause must then be
 * called from the activity's matching callbacks. onNewIntent passes each tag intent to an
 * AsyncTask that checks the tag, wraps it in NfcTag and NfcTagReader, reads the set block
 * positions, and hands the blocks to the listener or toasts the failure message.
 */
package com.dalranix.core.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NfcHandler {
    private OnReadNfcDataListener mListener;
    private PendingIntent mPendingIntent;
    private NfcAdapter mAdapter;
    private Class<? extends TagTechnology>[] mSubscribeNfcClass;
    /**
     * Starts empty, so until positions are set every read finds no blocks and fails with the
     * data-read message.
     */
    private int[] mReadBlockPositions = new int[0];
    private ExActivity mActivity;

    public NfcHandler(ExActivity activity) {
        this.mActivity = activity;
    }

    @SafeVarargs
    public final void init(OnReadNfcDataListener listener, Class<? extends TagTechnology>... nfcClass) {
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (mAdapter != null) {
            // Targets the activity's own class with SINGLE_TOP, so a tag that arrives while the
            // activity is on top comes through onNewIntent rather than a new instance. This is
            // skipped when the device has no adapter.
            mPendingIntent = PendingIntent.getActivity(mActivity, 0,
                    new Intent(mActivity, mActivity.getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
        }
        setOnReadNfcDataListener(listener);
        setSubscribeNfcClass(nfcClass);
    }

    public void setOnReadNfcDataListener(OnReadNfcDataListener listener) {
        mListener = listener;
    }

    /**
     * 设置读取的块位置
     * @param position 块位置
     */
    public void setReadBlockPosition(int... position) {
        mReadBlockPositions = position;
    }

    public void setSubscribeNfcClass(Class<? extends TagTechnology>... nfcClass) {
        mSubscribeNfcClass = nfcClass;
    }

    public void onPause() {
        if (mAdapter != null)
            mAdapter.disableForegroundDispatch(mActivity);
    }

    public void onResume() {
        // Without a successful init there is no PendingIntent, so dispatch stays off.
        if (mAdapter == null || mActivity == null || mPendingIntent == null)
            return;
        // Null filters and tech lists make the foreground activity receive every tag as
        // ACTION_TAG_DISCOVERED.
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
    }

    public void onNewIntent(final Intent intent) {
        if (mListener == null)
            return;
        if (mAdapter == null)
            return;
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                ) {
            new AsyncTask<Void, Void, NfcResult>() {
                @Override
                protected NfcResult doInBackground(Void... params) {
                    return readNfcFromIntent(intent);
                }

                @Override
                protected void onPostExecute(NfcResult result) {
                    // A result that is not ok, or a listener that has been cleared, falls through
                    // to a toast of the result's message.
                    if (mListener != null && result.isOk()) {
                        mListener.onReadBlockList(result.getDataList());
                    } else {
                        AlertUtil.toast(result.getMessage());
                    }
                }
            }.execute();
        }
    }

    private NfcResult readNfcFromIntent(Intent intent) {
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Only the tag's first technology entry is compared with the subscribed classes, and tags
        // that list fewer than two technologies are rejected.
        if (!NfcTag.isNfc(tag, mSubscribeNfcClass)) {
            return new NfcResult("NFC卡不支持");
        }
        NfcTag nfc = NfcTag.get(tag);
        NfcTagReader reader;
        try {
            reader = new NfcTagReader(nfc);
        } catch (IOException e) {
            return new NfcResult("读取NFC卡失败");
        }
        if (reader.isReady()) {
            List<BlockData> list = new ArrayList<>();
            // Blocks are read one by one, and a failing or null block is skipped while the rest
            // still count. With positions {4, 5, 6} and block 5 throwing, the result holds blocks
            // 4 and 6 and is ok.
            for (int position : mReadBlockPositions) {
                byte[] data;
                try {
                    data = reader.readOneBlockBytes(position);
                    if (data != null) {
                        list.add(new BlockData(position, data));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (list.isEmpty()) {
                return new NfcResult("读取NFC卡数据失败");
            }
            return new NfcResult(list);
        }
        // Reached when the reader reports that it is not ready.
        return new NfcResult("读取NFC卡初始化失败");
    }

}
