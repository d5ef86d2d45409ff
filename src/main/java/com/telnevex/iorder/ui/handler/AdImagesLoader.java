/*
 * Fetches the advertisement image list over HTTP on a background task, parses the XML reply into
 * AdImage objects and passes them to a callback. loadUrls builds on load and turns each image's
 * stored filename into a full server URL. On a successful reply the callback gets a list, which is
 * empty when the reply is not XML or parsing yields nothing.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.QueueMainActivity;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.XMLUtils;
import com.telnevex.iorder.utils.XPathUtils;
import com.qualenix.logger.Log;

import java.util.ArrayList;
import java.util.List;

public class AdImagesLoader {

    public static void load(final ExActivity activity, final UtilCallback<List<QueueMainActivity.AdImage>> callback) {

        new HttpAsyncTask<Void, Void, String>(activity) {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.readAdImageList();
            }

            @Override
            protected void onSuccess(String result) {
                List<QueueMainActivity.AdImage> images = new ArrayList<QueueMainActivity.AdImage>();

                // A reply that is not XML is logged and reported as an empty list rather than as
                // an error, so callers never receive null from this path.
                if (!XMLUtils.isXML(result)) {
                    Log.e("DishImageSynUtils", "服务器返回内容错误");
                    callback.callback(images);

                } else {
                    final List<QueueMainActivity.AdImage> results =
                            XPathUtils.formatList(QueueMainActivity.AdImage.class, "//root/AdImages", result);

                    // formatList can return null, so only a non-null result is copied into the
                    // list that is handed on.
                    if (results != null) {
                        images.addAll(results);
                    }
                    callback.callback(images);
                }
            }
        }.execute();
    }

    public static void loadUrls(final ExActivity activity, final UtilCallback<List<String>> callback) {
        load(activity, new UtilCallback<List<QueueMainActivity.AdImage>>() {
            @Override
            public void callback(List<QueueMainActivity.AdImage> mImages) {

                List<String> urls = new ArrayList<String>();

                for (QueueMainActivity.AdImage image : mImages) {
                    // Images without an original_filename are skipped, so the URL list can be
                    // shorter than the image list.
                    if (StringUtil.isEmpty(image.original_filename)) {
                        continue;
                    }
                    String serverUrl = ServerAddressUtils.getServerBaseURL() + "/AdImage/";
                    // Backslashes in the stored path become slashes, so a filename "a\b.jpg"
                    // yields the base URL plus "/AdImage/a/b.jpg".
                    serverUrl += image.original_filename.replace("\\", "/");
                    urls.add(serverUrl);
                }
                callback.callback(urls);
            }
        });
    }
}
