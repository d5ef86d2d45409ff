/*
 * Callback for the blocks read from one tag; NfcHandler passes only non-empty lists.
 */
package com.dalranix.core.nfc;

import java.util.List;

public interface OnReadNfcDataListener {
    void onReadBlockList(List<BlockData> list);
}
