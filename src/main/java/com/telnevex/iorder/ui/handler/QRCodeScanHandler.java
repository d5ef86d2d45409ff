/*
 * Opens the QR scanner after the camera permission is granted and passes the decoded text to the
 * caller. The result comes back through an action listener on the activity, which is registered
 * before the scanner starts and removed when the matching request code returns.
 */
package com.telnevex.iorder.ui.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.PermissionHandler;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.qrcode.MipcaActivityCapture;

public class QRCodeScanHandler {

	public final static String ON_RIGHT_BTN_CLICK = "ON_RIGHT_BTN_CLICK";

	private static final int SCANNING_REQUEST_CODE = 12936;

	/**
	 * Uses the default scan title and no right-button text.
	 */
	public static void scan(ExActivity activity, UtilCallback<String> callback) {
		scan(activity, "二维码扫描", "", callback);
	}

	public static void scan(final ExActivity activity, final String title, final String rightBtnText, final UtilCallback<String> callback) {
		PermissionHandler.request(activity, new UtilCallback<String>() {
			@Override
			public void callback(String s) {
				// Any answer other than "success" shows a toast, and the callback is never
				// invoked.
				if (!"success".equals(s)) {
					AlertUtil.toast("请授权相机权限后扫码");
					return;
				} else {
					onCameraPermissionAuthed();
				}
			}

			private void onCameraPermissionAuthed() {
				ExActivity.OnActionListener mOnActionListener = new ExActivity.OnActionListener() {
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
						if (requestCode == SCANNING_REQUEST_CODE) {
							// The listener is removed on any result for this request, including a
							// cancelled scan; the callback runs only for RESULT_OK.
							activity.removeOnActionListener(this);
							if (resultCode == Activity.RESULT_OK) {
								Bundle bundle = data.getExtras();
								callback.callback(bundle.getString("result"));
							}
						}
					}
				};
				activity.addOnActionListener(mOnActionListener);
				Intent intent = new Intent(activity, MipcaActivityCapture.class);
				intent.putExtra("title", title);
				intent.putExtra("rightBtnText", rightBtnText);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing scanner activity in the task instead
				// of stacking a second one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		}, Manifest.permission.CAMERA);

	}
}
