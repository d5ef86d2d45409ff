/*
 * Holds a result object with an integer code and an error message. Code 0 means success.
 */
package com.telnevex.core.remote;

import android.content.Context;

/**
 * 对返回对象的封装类
 */
public class NetResult<M> {
    private static final int NO_ERROR = 0;
    private M obj = null;
    private int code = NO_ERROR;
    private String errMsg = "";

    public NetResult() {
    }

    public NetResult(int errCode) {
        code = errCode;
    }

    public NetResult(M obj) {
        this.obj = obj;
    }

    /**
     * An error message paired with code 0 is stored as 500000005 instead. Because of this,
     * isSuccess reports failure for every result built through this constructor.
     */
    public NetResult(String errMsg, int errCode) {
        this.errMsg = errMsg;
        if (errCode == NO_ERROR) {
            code = 500000005;
        } else {
            code = errCode;
        }
    }

    public boolean isSuccess() {
        return code == NO_ERROR;
    }

    public M getResult() {
        return this.obj;
    }

    public void setResult(M result) {
        obj = result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public static String getErrString(Context context, int errcode) {
        return "";
    }

    /**
     * Only codes 60006 and 60005 count as network errors.
     */
    public boolean isNetworkError() {
        return code == 60006
                || code == 60005;
    }
}
