/*
 * Outcome of one tag read, holding either a block list or a failure message; isOk is true only for
 * a non-empty list.
 */
package com.dalranix.core.nfc;

import java.util.List;

public class NfcResult {
    private List<BlockData> dataList;
    private String message;

    public NfcResult(List<BlockData> dataList) {
        this.dataList = dataList;
    }

    public NfcResult(String msg) {
        message = msg;
    }

    public boolean isOk() {
        return dataList != null && dataList.size() > 0;
    }

    public List<BlockData> getDataList() {
        return dataList;
    }

    public String getMessage() {
        return message;
    }
}
