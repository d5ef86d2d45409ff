// Stand-in for the Weipos POS SDK's Photograph (device camera service; device SDK, on no
// registry). There is no Weipos camera here: a requested picture is answered with no data and a
// message.
package cn.weipass.pos.sdk;

public class Photograph {

    public interface OnResultListener {
        void onResult(int code, byte[] data, String message);
    }

    private boolean mPending;
    private OnResultListener mListener;

    public void takePicture(boolean save) {
        mPending = true;
        deliver();
    }

    public void setResultListener(OnResultListener listener) {
        mListener = listener;
        deliver();
    }

    private void deliver() {
        if (mPending && mListener != null) {
            mPending = false;
            mListener.onResult(-1, null, "不是Weipos设备，无法拍照");
        }
    }
}
