/*
 * Downloads a URL on a background thread into a file named by the current time in the app's files
 * directory, reporting progress, success, cancellation or failure to a DownListener. run posts
 * each event as a Message to a Handler created in the constructor, so listener callbacks run on
 * the constructing thread's Looper, not the download thread; that thread must therefore have a
 * Looper.
 */
package com.telnevex.iorder.utils.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telnevex.core.remote.HttpURLConnectionUtil;
import com.telnevex.core.utils.IOUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.utils.ExceptionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class DownloadThread extends Thread {
	private static final int HANDLER_PROGRESS = 1;
	private static final int HANDLER_DOWNLOAD_CANCEL = 2;
	private static final int HANDLER_DOWNLOAD_SUCCESS = 3;
	private static final int HANDLER_DOWNLOAD_FAILURE = 4;
	private Context context;
	private String url;
	/**
	 * Checked after each read; once true the loop ends, and the short byte count leads to a
	 * canceled report.
	 */
	private boolean stop = false;
	private Handler handler;
	private DownListener listener;

	DownloadThread(Context context, String url, DownListener ltr) {
		this.context = context;
		this.url = url;
		this.listener = ltr;
		this.stop = false;
		// Handler() binds to the Looper of the thread calling this constructor; each message's obj
		// array carries the listener arguments in order.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_PROGRESS:
					long[] ls = (long[]) msg.obj;
					listener.progress(ls[0], ls[1], ls[2]);
					break;
				case HANDLER_DOWNLOAD_CANCEL:
					ls = (long[]) msg.obj;
					listener.canceled(ls[0]);
					break;
				case HANDLER_DOWNLOAD_SUCCESS:
					Object[] ls2 = (Object[]) msg.obj;
					listener.success((String) ls2[0], (Long) ls2[1]);
					break;
				case HANDLER_DOWNLOAD_FAILURE:
					Object[] ls3 = (Object[]) msg.obj;
					listener.failure((String) ls3[0], (Long) ls3[1]);
					break;
				}
			}
		};
	}

	@Override
	public void run() {
		InputStream is = null;
		FileOutputStream fos = null;
		long count = 0;
		long next = 0;
		try {
			if (url == null) {
				Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_FAILURE);
				// A missing URL is reported as a failure with zero bytes downloaded.
				msg.obj = new Object[] { "下载服务器不能使用", 0L, next };
				handler.sendMessage(msg);
			} else {
				is = HttpURLConnectionUtil.openUrl(url);
				long length = HttpURLConnectionUtil.getContentLength(url);
				File tempFile = new File(context.getFilesDir(),
						String.valueOf(System.currentTimeMillis()));
				if (is != null) {
					fos = new FileOutputStream(tempFile);
					byte[] buf = new byte[1024];
					int ch = -1;
					// One tenth of the reported length; next is moved this far past count whenever
					// count passes it, giving the listener its next progress point.
					int per10 = (int) length / 10;
					next = 0;
					int last = -1;
					int total = 200;
					while ((ch = is.read(buf)) != -1 && !stop) {
						fos.write(buf, 0, ch);
						count += ch;
						// Example: length 10000 gives per10 1000; after a first 1024-byte read
						// count passes next 0, so next becomes 2024.
						if (count > next) {
							next = per10 + count;
						}

						// Scales progress to 0..200 and posts only when the value rises, so there
						// are at most about 200 progress messages; the first read always posts
						// because last starts at -1.
						int current = (int) (((float) count / (float) length) * total);
						if (current > last) {
							last = current;
							Message msg = handler
									.obtainMessage(HANDLER_PROGRESS);
							msg.obj = new long[] { count, next, length };
							handler.sendMessage(msg);
						}
					}
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(fos);
					// Any mismatch between bytes written and the reported length, an early stop
					// included, is reported as canceled rather than as failure.
					if (count != length) {
						Message msg = handler
								.obtainMessage(HANDLER_DOWNLOAD_CANCEL);
						msg.obj = new long[] { count, next, length };
						handler.sendMessage(msg);
					} else {
						Message msg = handler
								.obtainMessage(HANDLER_DOWNLOAD_SUCCESS);
						msg.obj = new Object[] { tempFile.getAbsolutePath(),
								length };
						handler.sendMessage(msg);
					}
				}
			}
		} catch (IOException e) {
			String errorMsg = e.getMessage();
			// A FileNotFoundException gets a fixed message, an empty message falls back to
			// ExceptionUtils.getMessage, and the failure carries the bytes already written.
			if (e instanceof FileNotFoundException) {
				errorMsg = "下载文件不存在";
			}
			if (StringUtil.isEmpty(errorMsg)) {
				errorMsg = ExceptionUtils.getMessage(e);
			}
			Message msg = handler.obtainMessage(HANDLER_DOWNLOAD_FAILURE);
			msg.obj = new Object[] { errorMsg, count, next };
			handler.sendMessage(msg);
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(fos);
		}
	}
}
