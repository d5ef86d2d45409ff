/*
 * Caches promotional dish prices per table number. Each table's list is loaded over HTTP and
 * stored as a map keyed by dish number, unit and set-meal number. A lookup for a table that is not
 * cached starts an asynchronous load and returns null, so the first price query for a table yields
 * null until that load finishes. mLoadingSet stops concurrent loads for the same table. Price
 * lookup is switched off while a reserve bill is open for ordering.
 */
package com.telnevex.iorder.ui.handler;

import android.util.LruCache;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.dto.PromotionPrice;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.OpenBillInfo;
import com.telnevex.iorder.ui.SelectDishOpenBillInfoHolder;
import com.telnevex.iorder.ui.UtilCallback;
import com.telnevex.iorder.utils.HttpAsyncTask;
import com.qualenix.logger.Log;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachePromotionPrice {

    /**
     * LruCache with the default entry size counts entries, so it keeps at most 16 tables and drops
     * the least recently used one first.
     */
    private static final LruCache<String,Map<String,PromotionPriceHolder>> mCacheMap = new LruCache(16);
    /**
     * Table numbers whose request is in flight; reads and writes in load and its completion lock
     * on the set itself.
     */
    private static final Set<String> mLoadingSet = new HashSet<String>();

    public static BigDecimal getPrice(String tableNo,String dishNumber,String unit){
        return getPrice(tableNo,dishNumber,unit,null);
    }

    public static BigDecimal getPrice(String tableNo,String dishNumber,String unit,String setMealNumber){

        // During reserve ordering the result is null, the same as when a dish has no promotion.
        if (isInReserveSelectDish()) return null;

        PromotionPriceHolder holder = getPriceHolder(tableNo,dishNumber,unit,setMealNumber);
        if (holder == null) return null;
        return holder.price;
    }

    /**
     * 预定点餐界面 暂时取消此项功能
     */
    private static boolean isInReserveSelectDish() {
        final OpenBillInfo info = SelectDishOpenBillInfoHolder.current();
        return info != null && info.isReserve != null && info.isReserve;
    }

    public static void load(final OpenBillInfo info){
        load(info,null);
    }

    public static void check(final OpenBillInfo info, final UtilCallback<Boolean> callback){

        // With an empty table number, check returns without calling the callback at all.
        if (StringUtil.isEmpty(info.getTableNO())) return;

        final Map<String,PromotionPriceHolder> map = mCacheMap.get(info.getTableNO());

        // A table already cached reports true at once and is not reloaded.
        if (map != null) {
            callback.callback(true);
            return;
        }

        load(info,callback);
    }

    public static void load(final OpenBillInfo info, final UtilCallback<Boolean> callback){
        final String tableNo = info.getTableNO();

        if (StringUtil.isEmpty(tableNo)) return;

        load(tableNo,callback);
    }

    public static void load(final String tableNo){
        load(tableNo,null);
    }

    public static void load(final String tableNo, final UtilCallback<Boolean> callback){

        synchronized (mLoadingSet){
            // A second load for a table already in flight returns here, so that caller's callback
            // is not invoked.
            if (mLoadingSet.contains(tableNo)) return;
            mLoadingSet.add(tableNo);
        }

        new HttpAsyncTask<String, Void, List<PromotionPrice>>() {
            @Override
            protected HttpResult<List<PromotionPrice>> doInBackground() {
                return HttpAccess.getPromotionPrices(firstParam());
            }

            @Override
            protected void onSuccess(List<PromotionPrice> prices) {
                onLoadPromotionPrices(firstParam(),prices);
            }

            @Override
            protected void onFailure(int errCode, String errMsg) {
                Log.e("CachePromotionPrice","errCode:" + errCode + ",errMsg:" + errMsg);
            }

            @Override
            protected void onComplete(HttpResult<List<PromotionPrice>> result) {
                synchronized (mLoadingSet) {
                    // Removing the table lets a later call load it again; the callback then
                    // receives the request's success flag.
                    mLoadingSet.remove(firstParam());
                }
                if (callback != null) {
                    callback.callback(result.isSuccess());
                }
            }
        }.execute(tableNo);
    }

    private static void onLoadPromotionPrices(String tableNo, List<PromotionPrice> prices) {

        // A fresh map replaces the table's whole entry, so prices no longer sent by the server
        // disappear from the cache.
        final Map<String,PromotionPriceHolder> map = new HashMap<String, PromotionPriceHolder>();

        for(PromotionPrice price : prices){
            String key = getCacheKey(price);


            final PromotionPriceHolder priceHolder = new PromotionPriceHolder();
            priceHolder.promotionName = price.PromotionName;
            priceHolder.price = price.Price;
            // If two prices share a key, the later one in the list wins.
            map.put(key,priceHolder);
        }

        synchronized (mCacheMap){
            mCacheMap.put(tableNo,map);
        }
    }

    private static String getCacheKey(String dishNumber,String dishUnit,String setMealNumber){
        // A null part is written as the text "null", e.g. dish "D01", unit "bowl", no set meal
        // gives "D01-bowl-null", which matches a server price whose SetMealNumber is null.
        return dishNumber + "-" + dishUnit + "-" + setMealNumber;
    }

    private static String getCacheKey(PromotionPrice price) {
        return getCacheKey(price.DishNumber,price.DishUnit,price.SetMealNumber);
    }

    private static PromotionPriceHolder getPriceHolder(String tableNo, String dishNumber, String unit,String setMealNumber){
        // A null table number returns null without starting a load.
        if (tableNo == null) return null;

        final Map<String,PromotionPriceHolder> cacheMap = mCacheMap.get(tableNo);
        if (cacheMap == null){
            //缓存未命中，异步加载该桌台的促销价格
            load(tableNo);
            return null;
        }

        final String cacheKey = getCacheKey(dishNumber, unit, setMealNumber);

        return cacheMap.get(cacheKey);
    }

    public static void clearAllCache(){
        mCacheMap.evictAll();
        // Clearing the loading set lets the next lookup start a new load even if an older request
        // is still running.
        mLoadingSet.clear();
    }

    public static void clearCache(String tableNo){
        mCacheMap.remove(tableNo);
        mLoadingSet.remove(tableNo);
    }

    public static void reCache(String tableNo){
        // The existing map stays in place until the new one replaces it, and nothing happens if a
        // load for the table is already running.
        load(tableNo);
    }

    private static class PromotionPriceHolder{
        /**
         * 促销名称
         */
        public String promotionName;
        /**
         * 促销价格
         */
        public BigDecimal price;
    }
}
