/*
 * Pairs a numeric result code with a message template in which @MSG marks where detail text goes.
 * format fills that placeholder and copy replaces the whole message; both return new objects, so
 * the shared constants stay unchanged. Equality and hashing use only the code.
 */
package com.telnevex.iorder.http;

public class ReturnCode {

    public static final ReturnCode SUCCESS = new ReturnCode(0, "ok");

    public static final ReturnCode SERVER_ERROR_START = new ReturnCode(9000, "服务器错误码开始点");

    public static final ReturnCode JSON_ERROR = new ReturnCode(1001, "服务器返回内容格式错误 @MSG");
    public static final ReturnCode NETWORK_UNUSABLE = new ReturnCode(1002, "您的设备网络不可用@MSG");
    public static final ReturnCode UNKOWN_ERROR = new ReturnCode(1003, "未知错误@MSG");
    public static final ReturnCode JSON_DATA_ERROR = new ReturnCode(1004, "服务器返回内容错误");
    public static final ReturnCode NETWORK_IO_ERROR = new ReturnCode(1005, "网络错误@MSG");
    /**
     * Shares code 1005 with NETWORK_IO_ERROR, so equals treats the two as the same. Codes 1007 and
     * 1009 are also each used by two constants.
     */
    public static final ReturnCode SERVER_UNUSABLE = new ReturnCode(1005, "连接不上网络服务器@MSG");
    public static final ReturnCode NO_DATA_RETURN_FROM_SERVICE = new ReturnCode(1006, "服务器没有返回内容@MSG");
    public static final ReturnCode SERVER_EXCEPTION =  new ReturnCode(1007, "网络服务器发生异常，请与管理员联系@MSG");
    public static final ReturnCode SERVER_EXCEPTION_V3 =  new ReturnCode(1007, "@MSG");
    public static final ReturnCode CONNECT_TIMEOUT = new ReturnCode(1008, "连接服务器超时@MSG");
    public static final ReturnCode SOCKET_TIMEOUT = new ReturnCode(1009, "服务器处理超时@MSG");
    public static final ReturnCode CLIENT_USER_EXCEPTION = new ReturnCode(1010, "@MSG");


    public static final ReturnCode SOCKET_TIMEOUT_OUT_SERVER = new ReturnCode(1009, "服务器处理超时: 外网请求");

    // 9001	服务器内部错误： 外网请求迅手
    public static final ReturnCode OUT_SERVER_ERROR = new ReturnCode(9001, "服务器内部错误： 外网请求迅手");

    String msg;

    int code;

    public ReturnCode(int code,String msg){
        this.msg = msg;
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReturnCode that = (ReturnCode) o;

        if (code != that.code) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return code;
    }

    public ReturnCode format(String MSG){
        MSG = null == MSG ? "NullPointerException" : MSG;
        ReturnCode code = new ReturnCode(this.code,this.msg);
        code.msg = code.msg.replace("@MSG",MSG);
        return code;
    }

    public ReturnCode copy(String MSG){
        return new ReturnCode(this.code,MSG);
    }
}
