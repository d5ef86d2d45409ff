/*
 * Fetches the reasons a dish can be given as a gift and caches them in a static list shared by all
 * callers. load passes callers only the reason names, and loadInternal handles the cache and the
 * request. A cache miss starts an HTTP task; its result, or an empty list on failure, is stored
 * under a lock. clearCache forces the next load to query again.
 */
package com.telnevex.iorder.tool;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.HttpAsyncTask;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

//赠送菜品 的原因
public class GiftDishReasons {
    //缓存已读取的原因，不用每次都读接口
    private static List<GiftDishReason> mReasons = null;

    /**
     * Guards only the check-and-store of mReasons in onLoadResult. The fast path in loadInternal
     * reads the field without it.
     */
    private static final Object mLock = new Object();

    public static void load(UtilCallback<List<String>> loaded) {
        loadInternal(reasons -> loaded.callback(GiftDishReasons.convertToStringList(reasons)));
    }

    private static void loadInternal(UtilCallback<List<GiftDishReason>> loaded) {
        // Copies the field once, so clearCache running in between cannot turn the checked value
        // into null.
        List<GiftDishReason> reason = mReasons;
        if (reason != null) {
            loaded.callback(reason);
            return;
        }

        // Two loads made before any result arrives each start a request. The lock below keeps the
        // first stored list and hands that same list to both callers.
        new HttpAsyncTask<Void, Void, String>() {
            @Override
            protected HttpResult<String> doInBackground() {
                return HttpAccess.listDishPresentReason();
            }

            @Override
            protected void onSuccess(String result) {
                onLoadResult(result);
            }

            private void onLoadResult(String result) {
                synchronized (mLock) {
                    if (mReasons != null) {
                        loaded.callback(mReasons);
                        return;
                    }

                    mReasons = GsonUtil.toList(result, GiftDishReason.class);
                }

                // Runs outside the lock, so a slow callback does not block other results from
                // being stored.
                loaded.callback(mReasons);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                AlertUtil.toast(errMsg);
                // Parsing "[]" caches an empty list. Callers get an empty list now, and every
                // later load returns it until clearCache is called.
                onLoadResult("[]");
            }
        }.execute();
    }

    @SuppressWarnings("all")
    @Data
    private static class GiftDishReason {
        private String number;
        private String name;
        private String spell;
    }

    private static List<String> convertToStringList(List<GiftDishReason> reasons) {
        List<String> ret = new ArrayList<>();
        for (GiftDishReason reason : reasons) {
            ret.add(reason.getName());
        }

        return ret;
    }

    public static void clearCache() {
        mReasons = null;
    }
}
