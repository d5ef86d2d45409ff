package com.telnevex.iorder.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import com.telnevex.core.utils.FileUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    // 分享文本
    public static void text(Context ctx, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        checkFileUriExposure();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");

        ctx.startActivity(Intent.createChooser(intent, getAppName(ctx)));
    }

    //微信分享网页
    public static void webPage2Wx(Context ctx, String APP_ID, String url, String title, String sharetitle, int scene) {
        IWXAPI api = WXAPIFactory.createWXAPI(ctx, APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(ctx, "您尚未安装微信客户端", Toast.LENGTH_LONG).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = sharetitle;
        // The app's launcher icon becomes the thumbnail and is turned into bytes by
        // BitmapUtil.bmpToByteArray.
        Bitmap thumb = BitmapFactory.decodeResource(ctx.getResources(), ctx.getApplicationInfo().icon);
        msg.thumbData = BitmapUtil.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, so requests sent in
        // different milliseconds get different ids.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Reads the label resource id from the manifest's application entry. If the label is a literal
     * string rather than a resource, labelRes is 0 and getString throws.
     */
    private static String getAppName(Context ctx) {
        int stringId = ctx.getApplicationInfo().labelRes;
        return ctx.getString(stringId);
    }

    // 分享文件
    public static void file(Context ctx, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        checkFileUriExposure();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        intent.setType("*/*");

        ctx.startActivity(Intent.createChooser(intent, ShareUtils.getAppName(ctx)));
    }

    // 分享图片
    public static void image(Context ctx, String filePath) {
        image(ctx, filePath, null, null, null);
    }

    // 分享图片
    public static void image(Context ctx, List<String> filePathList) {
        image(ctx, null, filePathList, null, null);
    }

    // 分享图片到微信
    public static void image2Wx(Context ctx, String filePath) {
        if (!isAppInstall(ctx, "com.tencent.mm")) {
            Toast.makeText(ctx, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, filePath, null, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
    }

    // 分享图片到微信
    public static void image2Wx(Context ctx, List<String> filePathList) {
        if (!isAppInstall(ctx, "com.tencent.mm")) {
            Toast.makeText(ctx, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, null, filePathList, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
    }

    // 分享图片到微信朋友圈
    public static void image2WxMoments(Context ctx, String filePath) {
        if (!isAppInstall(ctx, "com.tencent.mm")) {
            Toast.makeText(ctx, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, filePath, null, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    // 分享图片到微信朋友圈
    public static void image2WxMoments(Context ctx, List<String> filePathList) {
        if (!isAppInstall(ctx, "com.tencent.mm")) {
            Toast.makeText(ctx, "您还没有安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, null, filePathList, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    // 分享图片到QQ
    public static void image2qq(Context ctx, String filePath) {
        if (!isAppInstall(ctx, "com.tencent.mobileqq")) {
            Toast.makeText(ctx, "您还没有安装QQ", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, filePath, null, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    }

    // 分享图片到QQ
    public static void image2qq(Context ctx, List<String> pathList) {
        if (!isAppInstall(ctx, "com.tencent.mobileqq")) {
            Toast.makeText(ctx, "您还没有安装QQ", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, null, pathList, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
    }

    // 分享图片到qq空间
    public static void image2qzone(Context ctx, String filePath) {
        if (!isAppInstall(ctx, "com.qzone")) {
            Toast.makeText(ctx, "您还没有安装QQ空间", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, filePath, null, "com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
    }

    // 分享图片到qq空间
    public static void image2qzone(Context ctx, List<String> pathList) {
        if (!isAppInstall(ctx, "com.qzone")) {
            Toast.makeText(ctx, "您还没有安装QQ空间", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, null, pathList, "com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
    }

    // 分享图片到微博
    public static void image2weibo(Context ctx, String filePath) {
        if (!isAppInstall(ctx, "com.sina.weibo")) {
            Toast.makeText(ctx, "您还没有安装新浪微博", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, filePath, null, "com.sina.weibo", "com.sina.weibo.EditActivity");
    }

    // 分享图片到微博
    public static void image2weibo(Context ctx, List<String> pathList) {
        if (!isAppInstall(ctx, "com.sina.weibo")) {
            Toast.makeText(ctx, "您还没有安装新浪微博", Toast.LENGTH_LONG).show();
            return;
        }
        image(ctx, null, pathList, "com.sina.weibo", "com.sina.weibo.EditActivity");
    }

    /**
     * Scans the name of every installed package in turn. A null list counts as not installed.
     */
    private static boolean isAppInstall(Context ctx, String pName) {
        List<PackageInfo> pinfo = ctx.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pName.equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkFileUriExposure() {
        int VERSION_CODES = 18;
        if (Build.VERSION.SDK_INT >= VERSION_CODES) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    /***
     * 分享图片
     *
     * @param ctx
     * @param filePath
     * @param packageName
     *            指定应用的包名，若不指定，则获取全部可分享图片的应用
     * @param className
     *            指定应用中的分享Activity类名，若不指定，则获取全部可分享图片的应用
     */
    private static void image(Context ctx, String filePath, List<String> filePathList, String packageName, String className) {
        // At least one of filePath and filePathList is required. If both are given, filePath wins
        // and the list is ignored.
        if (filePath == null && filePathList == null) {
            Toast.makeText(ctx, "找不到您要分享的图片文件", Toast.LENGTH_LONG).show();
            return;
        }

        checkFileUriExposure();

        try {
            if (filePath != null) {
                // A missing single file stops the share with a toast before any intent is built.
                if (!FileUtils.isFile(filePath)) {
                    Toast.makeText(ctx, "图片不存在，请检查后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent();
                // Targeting needs both packageName and className; with either one null, the intent
                // stays implicit and the chooser offers every image handler. For com.sina.weibo
                // only the package is pinned, so the activity is resolved inside that package.
                // Other targets get an explicit component.
                if (packageName != null && className != null) {
                    if (packageName.equals("com.sina.weibo")) {
                        intent.setPackage(packageName);
                    } else {
                        ComponentName comp = new ComponentName(packageName, className);
                        intent.setComponent(comp);
                    }
                }
                intent.setAction(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                intent.setType("image/*");
                ctx.startActivity(Intent.createChooser(intent, "分享"));
            } else {
                ArrayList<Uri> streams = new ArrayList<Uri>();
                // Every path is checked before anything is shared, and the first missing file
                // aborts the whole batch. Its toast gives a 1-based position, e.g. a missing third
                // path reports 第3张. An empty list passes the loop and sends an empty stream list.
                for (int i = 0; i < filePathList.size(); i++) {
                    if (!FileUtils.isFile(filePathList.get(i))) {
                        Toast.makeText(ctx, "第" + (i + 1) + "张图片不存在，请检查后重试", Toast.LENGTH_LONG).show();
                        return;
                    }
                    streams.add(Uri.fromFile(new File(filePathList.get(i))));
                }

                Intent intent = new Intent();
                if (packageName != null && className != null) {
                    if (packageName.equals("com.sina.weibo")) {
                        intent.setPackage(packageName);
                    } else {
                        ComponentName comp = new ComponentName(packageName, className);
                        intent.setComponent(comp);
                    }
                }
                // Multiple images are sent with ACTION_SEND_MULTIPLE, and the URI list goes under
                // EXTRA_STREAM.
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("image/*");
                ctx.startActivity(Intent.createChooser(intent, "分享"));
            }
        } catch (Exception ex) {
            // Any exception while building or starting the intent ends in a generic failure toast
            // instead of propagating to the caller.
            Toast.makeText(ctx, "分享失败，未知错误", Toast.LENGTH_LONG).show();
        }
    }
}
