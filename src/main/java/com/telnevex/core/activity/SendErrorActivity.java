/*
 * Shows an error screen and sends the exception text from the "excMsg" extra as an error report on
 * a background thread. On success the handler opens ExitActivity, which closes the app; on failure
 * a failure string is sent to exHandler.
 */
package com.telnevex.core.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.remote.NetResult;
import com.telnevex.core.remote.RemoteAccess;
import com.telnevex.core.utils.AppkeyUtils;
import com.telnevex.core.utils.HandlerUtil;
import com.telnevex.core.utils.MobileInfoUtil;

public class SendErrorActivity extends ExActivity {

	private String excMsg;
	public static final int WHAT_FOR_SEND_COMPLETE = 342;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_FOR_SEND_COMPLETE) {
				
				Intent intent = new Intent(ExApplication.get(), ExitActivity.class);
				startActivity(intent);
 			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and setFeatureDrawableResource
		// after it, for the left icon to appear.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(getRLayoutID("mjkf_send_error"));
		this.getWindow().setFeatureDrawableResource(
				Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_info);
		this.setTitle(getRString("mjkf_error_occur"));
		excMsg = getIntent().getStringExtra("excMsg");
		new Thread(sendRunnable).start();
	}
	private Runnable sendRunnable = new Runnable() {

		@Override
		public void run() {
			String appkey = AppkeyUtils.Get(SendErrorActivity.this);
			String title = MobileInfoUtil.GetMobileInfo().toString();
			// Device info line breaks become <br/> tags, so content is an HTML paragraph followed
			// by the raw exception text, while title keeps the plain text.
			String content = "<p>"+title.replace("\r\n", "<br/>")+"</p>" + excMsg;
			NetResult<Boolean> res = RemoteAccess.sendError(appkey, title, content);
			if (res.isSuccess()) {
				// The report is sent off the main thread; this handler, created with the activity,
				// receives the result and starts ExitActivity.
				HandlerUtil.send(handler, WHAT_FOR_SEND_COMPLETE);
			} else {
				// 4445: toast message for the base activity's handler
				HandlerUtil.send(exHandler, 4445,
						getRString("mjkf_send_error_report_failure"));
			}
		}
	};
}
