/*
 * Keeps a list of configured shops and the currently selected shop as JSON strings in a private
 * SharedPreferences file. Adding a shop gives it a number: it keeps the number of an existing
 * entry with the same name, or takes one above the highest number in use. It also moves the shop
 * to the front of the list. Changing the current shop saves it, closes the database, clears two
 * caches and then notifies every registered callback. select shows a drop-down for picking or
 * deleting shops. upgrade moves older unprefixed data files under the first shop's number on a
 * background thread.
 */
package com.telnevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.core.app.ApplicationUtils;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.TypeToken;
import com.telnevex.core.utils.UtilCallback;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.utils.DbIdentifierUtils;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.SystemParamLoader;
import com.google.gson.Gson;
import com.soldeno.droppy.DroppyMenuPopup;
import com.soldeno.droppy.DroppyMenuSeparator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConfigShopManager {
    private static final String TAG = "ConfigShopManager";
    /**
     * Name of the preferences file; upgrade also skips this file by name when it renames files.
     */
    private static final String CONFIG_NAME = "shops-config";
    private static final String CONFIG_KEY = "config-list";
    private static final String CURRENT_SHOP_KEY = "current-shop";
    public static final Gson gson = new Gson();
    /**
     * Holds the last shown popup softly so a new one can dismiss it first; the referent may
     * already be collected, hence the null checks on get().
     */
    private static SoftReference<DroppyMenuPopup> showMenuPopupHolder;
    /**
     * A copy-on-write set lets callbacks register or unregister while onChangeCurrentShop iterates
     * it, and adding the same callback twice keeps one entry.
     */
    private static final Set<UtilCallback<ConfigShop>> mConfigChangedCallbackSet = new CopyOnWriteArraySet<>();

    private static SharedPreferences db() {
        return ApplicationUtils.getContext().getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored list is newest-first: a shop whose name is already present replaces that entry
     * and moves to index 0.
     */
    public synchronized static void addShop(ConfigShop shop) {
        List<ConfigShop> shops = setShopNo(shop);
        shops.add(0, shop);
        save(shops);
    }

    /**
     * Returns the stored list with any same-named entry removed, so the caller must add the shop
     * back. Example: numbers 101 and 105 stored gives a new name 106, an empty list gives 101, and
     * a repeat of the name at 103 keeps 103. Numbers at or below 100 never raise the floor.
     */
    private static List<ConfigShop> setShopNo(ConfigShop shop) {
        List<ConfigShop> shops = getShops();
        int findIdx = -1;
        int maxShopNo = 100;
        for (int i = 0; i < shops.size(); i++) {
            ConfigShop item = shops.get(i);
            if (item.getShopName().equals(shop.getShopName())) {
                findIdx = i;
            }
            if (item.getShopNo() > maxShopNo) {
                maxShopNo = item.getShopNo();
            }
        }
        if (findIdx != -1) {
            ConfigShop exist = shops.remove(findIdx);
            shop.setShopNo(exist.getShopNo());
        } else {
            shop.setShopNo(maxShopNo + 1);
        }
        return shops;
    }

    private synchronized static void save(List<ConfigShop> shops) {
        // apply writes to disk later but updates the in-memory preferences at once, so a following
        // getShops already sees this list.
        db().edit().putString(CONFIG_KEY, gson.toJson(shops)).apply();
    }

    public synchronized static ConfigShop currentShop() {
        String json = db().getString(CURRENT_SHOP_KEY, "");
        // Returns null until a current shop has been saved.
        if (TextUtils.isEmpty(json)) return null;
        return gson.fromJson(json, ConfigShop.class);
    }

    public synchronized static List<ConfigShop> getShops() {
        // The "[]" default makes a missing key parse to an empty list.
        String configListJson = db().getString(CONFIG_KEY, "[]");
        return gson.fromJson(configListJson, TypeToken.getListType(ConfigShop.class));
    }

    /**
     * Each row's item id is its index in this snapshot list, so the click and remove handlers both
     * index into it.
     */
    public static void select(Activity activity, View view, UtilCallback<ConfigShop> changeCallback) {
        List<ConfigShop> shops = getShops();
        if (shops.isEmpty()) return;
        if (showMenuPopupHolder != null && showMenuPopupHolder.get() != null) {
            showMenuPopupHolder.get().dismiss(false);
        }
        DroppyMenuPopup.Builder builder = new DroppyMenuPopup.Builder(activity, view).
                setXOffset(ViewUtils.dp2px(1));
        builder.setOnClick((itemView, itemId) -> {
            ConfigShop newShop = shops.get(itemId);
            changeCurrentShop(newShop);
            changeCallback.callback(newShop);
        });
        // After confirmation the shop is removed by index and the list is saved, but the saved
        // current shop is left as it is.
        final UtilCallback<Integer> onRemoveCallback = itemId -> AlertUtil.alert(ExActivity.getTopActivity(),
                "确定要删除该门店吗？",
                (dialog, which) -> {
                    shops.remove(itemId.intValue());
                    save(shops);
                    if (showMenuPopupHolder != null && showMenuPopupHolder.get() != null) {
                        showMenuPopupHolder.get().dismiss(false);
                    }
                    // Reopening reloads the list so row ids match the new positions; if the list
                    // is now empty, select returns without showing a popup.
                    select(activity, view, changeCallback);
                }, true);
        for (int i = 0; i < shops.size(); i++) {
            ConfigShop shop = shops.get(i);
            onDishFlagItemsAddItem(builder, shop.getShopName(), i, onRemoveCallback);
            // Separators go only between rows, not after the last one.
            if (i < shops.size() - 1) {
                builder.addMenuItem(new DroppyMenuSeparator());
            }
        }
        showMenuPopupHolder = new SoftReference<>(builder.show());
    }

    private static void onDishFlagItemsAddItem(DroppyMenuPopup.Builder builder, String title, int itemId,
                                               UtilCallback<Integer> onRemoveClick) {
        // Each row inflates its own layout, and its remove button passes that row's index to the
        // callback.
        builder.addMenuItem(R.layout.login_shop_select_menu_item, itemId, view -> {
            TextView titleTv = view.findViewById(R.id.tv_title);
            titleTv.setText(title);
            View removeBtn = view.findViewById(R.id.fav_remove);
            removeBtn.setOnClickListener(v -> onRemoveClick.callback(itemId));
        });
    }

    /**
     * Registers the configured hotel name as a shop. The current shop is only switched when the
     * name or number differs, so applying the same config again does not close the database or
     * fire the callbacks.
     */
    public static void onConfigChanged(SystemParam param) {
        ConfigShop shop = new ConfigShop();
        shop.setShopName(param.getHotelName());
        addShop(shop);
        ConfigShop currentShop = currentShop();
        // ConfigShop does not override equals, so the shops are compared by name and number.
        if (currentShop == null || !TextUtils.equals(shop.getShopName(), currentShop.getShopName())
                || !Objects.equals(shop.getShopNo(), currentShop.getShopNo())) {
            changeCurrentShop(shop);
        }
    }

    /**
     * Saves first, so callbacks that call currentShop() get the new shop.
     */
    private synchronized static void changeCurrentShop(ConfigShop newShop) {
        db().edit().putString(CURRENT_SHOP_KEY, gson.toJson(newShop)).apply();
        onChangeCurrentShop(newShop);
    }

    private static void onChangeCurrentShop(ConfigShop newShop) {
        // The database is closed and both caches are cleared before any callback runs.
        DBInterface.forceClose();
        ServerAddressUtils.clearCache();
        DbIdentifierUtils.clearAllCache();
        for (UtilCallback<ConfigShop> callback : mConfigChangedCallbackSet) {
            callback.callback(newShop);
        }
    }

    public static void addOnConfigChangedCallback(UtilCallback<ConfigShop> callback) {
        mConfigChangedCallbackSet.add(callback);
    }

    public static void removeOnConfigChangedCallback(UtilCallback<ConfigShop> callback) {
        mConfigChangedCallbackSet.remove(callback);
    }

    /**
     * Logs the path of every regular file under the app's data directory.
     */
    public static void printDataDataFiles() {
        Context context = ApplicationUtils.getContext();
        String baseDir = "/data/data/" + context.getPackageName();
        loopFile(new File(baseDir), file -> {
            String path = file.getAbsolutePath();
            Log.d("PrintFiles", "File：" + path);
        });
    }

    /**
     * Walks depth-first, calling back only for regular files. listFiles returns null for a
     * non-directory or on an I/O error, which ends that branch quietly.
     */
    private static void loopFile(File file, UtilCallback<File> loopCallback) {
        File[] files = file.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile()) {
                loopCallback.callback(f);
            } else {
                loopFile(f, loopCallback);
            }
        }
    }

    //升级老版本
    //判断并将老版本文件标示号码 > 生成原始配置门店 > 回调
    public synchronized static void upgrade(UtilCallback<Void> callback) {
        // The saved list key marks an upgrade already done; on this path and the null-param path
        // the callback runs synchronously, unlike the threaded path.
        if (db().contains(CONFIG_KEY)) {
            callback.callback(null);
            return;
        }
        SystemParam param = SystemParamLoader.read();
        if (param == null) {
            callback.callback(null);
            return;
        }
        new Thread(() -> {
            ConfigShop shop = new ConfigShop();
            shop.setShopName(param.getHotelName());
            // The config list is absent here, so this yields 101; the returned list is not needed.
            setShopNo(shop);
            Integer shopNo = shop.getShopNo();
            Context context = ApplicationUtils.getContext();
            String baseDir = "/data/data/" + context.getPackageName();
            // Closed before the walk so that database files can be renamed.
            DBInterface.forceClose();
            loopFile(new File(baseDir), file -> {
                String path = file.getAbsolutePath();
                // Only files under shared_prefs and databases are migrated.
                if (path.startsWith(baseDir + "/shared_prefs/") ||  path.startsWith(baseDir + "/databases/")) {
                    if (path.endsWith("/shared_prefs/" + CONFIG_NAME + ".xml")) return;
                    String name = file.getName();
                    // Names starting with three to five digits and a dash count as already
                    // migrated. For example, "101-orders.db" is skipped and "orders.db" becomes
                    // "101-orders.db".
                    if (name.matches("^[0-9]{3,5}-.*$")) return;
                    File newFile = new File(file.getParent(), shopNo + "-" + name);
                    boolean success = false;
                    String copyType = "renameTo";
                    // Writable files are renamed; others are copied, which leaves the original in
                    // place. A failure is only logged and the walk goes on.
                    if (file.canWrite()) {
                        success = file.renameTo(newFile);
                    } else {
                        try {
                            FileUtils.copyFile(file, newFile);
                            copyType = "copy file";
                            success = true;
                        } catch (IOException e) { }
                    }
                    if (success) {
                        Log.d(TAG, "upgrade old file[" + path + "] success by " + copyType);
                    } else {
                        Log.e(TAG, "upgrade old file[" + path + "] failure");
                    }
                }
            });
            // Saving the shop writes the config list key, so later upgrade calls return at once;
            // it also becomes the current shop with the usual reset and notifications.
            addShop(shop);
            changeCurrentShop(shop);
            // The caller's callback is handed to ExApplication.post rather than run on this worker
            // thread.
            ExApplication.post(() -> callback.callback(null));
        }).start();
    }
}
