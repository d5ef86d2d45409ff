/*
 * Generic in-memory cache that subclasses fill by overriding load, loadAll and keyByVal. get
 * checks the map without locking, then under mLock checks again and loads on a miss or expiry.
 * Misses are stored as NULL_VAL, so a missing key is not loaded again until its entry expires. The
 * first put registers a receiver for the minute time tick, which sweeps out expired entries. clear
 * empties the map, unregisters the receiver and resets the loaded-all flag.
 */
package com.telnevex.iorder.db;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CacheSupport<Key,Val> {

    /**
     * Throws by default. getAll calls this for each loaded value, so any subclass that uses getAll
     * must override it.
     */
    protected Key keyByVal(Val v){
        throw new RuntimeException("not support keyByVal method,please impl");
    }

    /**
     * Marker stored in place of a null load result; getValInCacheVal turns it back into null.
     */
    private static final Object NULL_VAL = new Object();

    private volatile Map<Key,CacheVal> cacheMap = new HashMap<>();
    private final Object mLock = new Object();

    private volatile boolean loadAll = false;
    private Application application;
    private volatile BroadcastReceiver timeTickReceiver = null;

    public CacheSupport(Application application){
        this.application = application;
    }

    public Val get(Key key){
        if(key == null){
            return null;
        }
        CacheVal val = cacheMap.get(key);
        // Fast path without the lock. The second check inside the lock stops two threads from both
        // loading the same key.
        if(val == null || val.isExpired()) {
            synchronized (mLock) {
                val = cacheMap.get(key);
                if(val == null || val.isExpired()) {
                    val = loadCacheVal(key);
                }
                // Runs even when another thread has already refreshed the entry, storing the same
                // value again. put re-enters mLock, which Java monitors allow.
                put(key, val);
            }
        }
        return getValInCacheVal(val);
    }

    /**
     * A negative value means entries never expire; CacheVal turns this value into a deadline.
     */
    protected int getDefValExpireMills(){
        return -1;
    }

    public Object put(Key key,int expireMills/*millseconds*/,Val val){
        return put(key,new CacheVal(expireMills,val));
    }

    public Object put(Key key,CacheVal val){
        CacheVal ret;
        synchronized (mLock) {
            ret = cacheMap.put(key, val);
        }
        checkAndSetTimeTickReceiver();
        return getValInCacheVal(ret);
    }

    private void checkAndSetTimeTickReceiver(){
        if(timeTickReceiver == null){
            synchronized (mLock){
                if(timeTickReceiver == null){
                    timeTickReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            onTimeTick();
                        }
                    };
                    //注册时间变化广播，分钟定时器
                    application.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                }
            }
        }
    }

    /**
     * Collects the keys first and removes them afterwards, because removing from a HashMap while
     * iterating its entry set throws ConcurrentModificationException.
     */
    private void onTimeTick(){
        List<Key> expiredKeys = new ArrayList<>();
        synchronized (mLock) {
            for (Map.Entry<Key,CacheVal> entry: cacheMap.entrySet()) {
                if(entry.getValue().isExpired()){
                    expiredKeys.add(entry.getKey());
                }
            }
            for (Key key : expiredKeys) {
                cacheMap.remove(key);
            }
        }
    }

    public List<Val> getAll() {
        if(!loadAll){
            List<CacheVal> cacheValList = new ArrayList<>();
            synchronized (mLock) {
                // If another thread finished loading while this one waited, the list stays empty
                // and only the flag is set again.
                if(!loadAll) {
                    cacheValList = loadAllCacheVal();
                }
                for (CacheVal cacheVal: cacheValList) {
                    Key key = keyByVal((Val) cacheVal.val);
                    if(key != null){
                        put(key,cacheVal);
                    }
                }
                loadAll = true;
            }
        }
        List<Val> retList = new ArrayList<>();
        Set<Map.Entry<Key,CacheVal>> tmpSet;
        synchronized (mLock) {
            // Copies the entries under the lock so the loop below never walks the live map.
            tmpSet = new HashSet<>(cacheMap.entrySet());
        }
        for (Map.Entry<Key,CacheVal> entry:tmpSet) {
            Val v = getValInCacheVal(entry.getValue());
            if(v != null){
                retList.add(v);
            }
        }
        return retList;
    }

    private Val getValInCacheVal(CacheVal cacheVal){
        if(cacheVal == null){
            return null;
        }
        if(NULL_VAL == cacheVal.val){
            return null;
        }
        if(cacheVal.isExpired()){
            return null;
        }
        return (Val) cacheVal.val;
    }

    protected List<CacheVal> loadAllCacheVal(){
        List<Val> valList = loadAll();
        List<CacheVal> retList = new ArrayList<>();
        for (Val val: valList
                ) {
            retList.add(new CacheVal(getDefValExpireMills(),val));
        }
        return retList;
    }

    protected List<Val> loadAll(){
        throw new IllegalStateException("not support getAll , please impl loadAll Method to support");
    }

    /**
     * A null result from load becomes NULL_VAL, so the miss is cached with the default expiry.
     * With the default of -1, it stays cached until clear.
     */
    protected CacheVal loadCacheVal(Key k){
        Object v = load(k);
        if(v == null){
            v = NULL_VAL;
        }
        return new CacheVal(getDefValExpireMills(),v);
    }

    protected Val load(Key k){
        return null;
    }

    public void clear(){
        synchronized (mLock){
            cacheMap.clear();
            // Unregistering can throw when no receiver is registered; the error is ignored so that
            // clear always finishes.
            try {
                application.unregisterReceiver(timeTickReceiver);
            }catch (Exception e){
                //ignore
            }
            // allow the receiver to be registered again on the next put
            timeTickReceiver = null;
            loadAll = false;
        }
    }





    protected static class CacheVal{
        private long expireOnMills;
        private Object val;

        /**
         * A negative value is kept as is and means no expiry. Otherwise it becomes an absolute
         * deadline; for example, 60000 at time T gives T+60000.
         */
        public CacheVal(int expireMills/*millseconds*/,Object val){
            if(expireMills < 0){
                this.expireOnMills = expireMills;
            }else {
                this.expireOnMills = System.currentTimeMillis() + expireMills;
            }
            this.val = val;
        }

        public boolean isExpired(){
            // Deadlines of zero or below never expire. Otherwise an entry turns stale only once
            // the clock passes the deadline, so at exactly T+60000 it is still valid.
            if(expireOnMills <= 0){
                return false;
            }
            if(System.currentTimeMillis() > expireOnMills){
                return true;
            }
            return false;
        }
    }
}
