/*
 * Response envelope that pairs an optional payload with a ReturnCode defaulting to SUCCESS, so the
 * payload-only constructor reports success. Every is* predicate, and getCode and getMsg, reads
 * that one code.
 */
package com.telnevex.iorder.http.result;

import com.telnevex.iorder.http.ReturnCode;

public class HttpResult<T> {
    private T data = null;
    private ReturnCode ret = ReturnCode.SUCCESS;
    private long seqid = 0;
    public HttpResult() {}
    public HttpResult(ReturnCode ret) {
        this.ret = ret;
    }
    public HttpResult(T data) {
        this.data = data;
    }
    public boolean isSuccess() {
        return ReturnCode.SUCCESS.equals(ret);
    }

    public boolean isNetworkError() {
        return ReturnCode.NETWORK_UNUSABLE.equals(ret);
    }
    public boolean isConnectTimeout() {
        return ReturnCode.CONNECT_TIMEOUT.equals(ret);
    }
    public boolean isServerTimeout() {
        return ReturnCode.SOCKET_TIMEOUT.equals(ret);
    }
    public boolean isServerError() {
        // Only codes strictly above SERVER_ERROR_START count. A null ret, possible through the
        // ReturnCode constructor, makes this and getCode throw NullPointerException.
        return ret.getCode() > ReturnCode.SERVER_ERROR_START.getCode();
    }
    public int getCode() {
        return ret.getCode();
    }
    public String getMsg() {
        return ret.getMsg();
    }
    public long getSeqid() {
        return seqid;
    }

    public T getData() {
        return data;
    }

}
