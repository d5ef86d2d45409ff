/*
 * Displays a download link as a QR code and offers a button that downloads and installs the app
 * package from it. onCreate sets a white, light-mode status bar, binds the views into the nested
 * Handler holder and builds the top bar with a back action. It then reads the "url" extra, draws
 * it into the code image and shows it as text. The update button hands the same URL to
 * NotificationBarDownloader and refuses an empty one with a toast.
 */
package com.telnevex.iorder.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.ActivityAnimationSwitcherUtils;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TranslucentDecorUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.utils.download.NotificationBarDownloader;
import com.telnevex.iorder.view.WmfTopBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaeger.library.StatusBarUtil;

import java.util.Hashtable;

public class IOrderDownloadCode2d extends ExActivity {

    private WmfTopBar mWmfTopBar;

    /**
     * View holder filled in onCreate; createQRImage writes into it, so it must be set before that
     * call.
     */
    private Handler mHandler;
    private String downloadUrl;

    @Override
    protected void beforeOnCreate(final Bundle savedInstanceState) {
        // The translucent status bar is set in beforeOnCreate, ahead of the layout and of the
        // status-bar colour applied in onCreate.
        super.beforeOnCreate(savedInstanceState);
        //透明状态栏
        TranslucentDecorUtil.set(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iorder_download_code_2d);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.white), 0);
        StatusBarUtil.setLightMode(this);

        mHandler = ViewHolderUtils.initViewHolder(getWindow().getDecorView(), Handler.class);
        mWmfTopBar = new WmfTopBar(getWindow().getDecorView(), "迅手点餐宝下载");
        mWmfTopBar.showLeftBtn0Icon(R.string.fa_chevron_left, 20, (v) -> finishThis());

        downloadUrl = getIntent().getStringExtra("url");
        createQRImage(downloadUrl);
        // Only the displayed text has the fixed marker removed; the QR code and the download both
        // use the full URL.
        mHandler.url.setText(downloadUrl.replace("#mp.weixin.qq.com", ""));
        mHandler.btn_check_update.setOnClickListener(this::onBtnCheckUpdateClick);
    }

    public void onBtnCheckUpdateClick(final View v) {
        // Checked on every click, because the extra may be missing or empty.
        if (StringUtil.isEmpty(downloadUrl)) {
            AlertUtil.toast("下载地址不正确。");
            return;
        }

        NotificationBarDownloader.downloadAndInstallApk(downloadUrl, "正在下载迅手点餐宝", getExActivity());
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishThis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishThis() {
        ActivityAnimationSwitcherUtils.finish(this);
    }

    /**
     * Its fields are private but read directly by the outer class, which Java allows for nested
     * classes; initViewHolder fills them from the decor view.
     */
    public static class Handler implements ViewHolder {
        private ImageView code;
        private TextView url;
        private TextView btn_check_update;
    }

    public void createQRImage(final String url) {
        // Null or empty input returns before any encoding, leaving the image view unchanged.
        try {
            //判断URL合法性
            if (url == null || "".equals(url) || url.length() < 1) {
                return;
            }
            final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The code is a square as wide as the screen. Example: a 1080-pixel-wide display gives
            // a 1080×1080 matrix and a pixel array of 1,166,400 entries.
            final int codeWidth = displayMetrics.widthPixels;
            final Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // The UTF-8 hint lets non-ASCII characters in the URL be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            final BitMatrix bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, codeWidth, codeWidth, hints);
            final int[] pixels = new int[codeWidth * codeWidth];
            //下面这里按照二维码的算法，逐个生成二维码的图片，
            //两个for循环是图片横列扫描的结果
            for (int y = 0; y < codeWidth; y++) {
                for (int x = 0; x < codeWidth; x++) {
                    if (bitMatrix.get(x, y)) {
                        // The row-major index y*codeWidth+x matches setPixels with stride
                        // codeWidth. Set modules become opaque black and all other pixels opaque
                        // white.
                        pixels[y * codeWidth + x] = 0xff000000;
                    } else {
                        pixels[y * codeWidth + x] = 0xffffffff;
                    }
                }
            }
            //生成二维码图片的格式，使用ARGB_8888
            final Bitmap bitmap = Bitmap.createBitmap(codeWidth, codeWidth,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, codeWidth, 0, 0, codeWidth, codeWidth);
            mHandler.code.setImageBitmap(bitmap);
        } catch (final WriterException e) {
            // An encoding failure is only logged, and the image view is left without a bitmap.
            e.printStackTrace();
        }
    }
}
