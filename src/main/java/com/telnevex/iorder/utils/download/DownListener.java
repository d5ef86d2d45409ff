/*
 * Receives a download's byte-count progress and its outcome: success, failure or cancellation.
 */
package com.telnevex.iorder.utils.download;

public interface DownListener {
	// 下载进度变化时，已下载大小、下一进度点、总大小
	public void progress(long count, long next, long length);
	
	// 下载成功，参数下载的文件绝对路径，和文件大小
	public void success(String absolutePath, long length);

	// 下载失败，错误信息，已下载大小
	public void failure(String errorMsg, long count);

	public void canceled(long count);
}
