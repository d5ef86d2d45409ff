/*
 * Keeps a process-wide, in-memory map from dish number to its sold-out or limited-quantity record,
 * and answers availability questions from it. The map is filled in two ways. refreshSoldOutList
 * fetches the full list over HTTP on a background task and replaces the map. The message-queue
 * receiver registered by init either patches one dish or asks for a full refresh. A static
 * connectivity listener also refreshes whenever the network comes back. Changes made through
 * addNewSoldOut, set and remove post an OnSoldOutChangedEvent on the default EventBus, and most
 * accesses synchronize on the map itself.
 */
package com.telnevex.iorder.ui.handler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnevex.core.app.AppActionReceiver;
import com.telnevex.core.app.DefaultAppActionListener;
import com.telnevex.core.app.ExApplication;
import com.telnevex.core.event.OnSoldOutChangedEvent;
import com.telnevex.core.mq.ZeroMqHandler;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.NetworkUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.http.HttpAccess;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.TypeToken;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class SoldOutDishListHandler {
  private static final String SOLD_OUT_TYPE_XL = "0";//限量
  private static final String SOLD_OUT_TYPE_MU = "1";//沽清


  private static final String TAG = "SoldOutDish";
  private static final String MSG_KEY_EVENT_NAME = "EVENT_NAME";
  private static final String MSG_KEY_DATA = "DATA";
  private static final String MSG_KEY_DISH_NO = "DishNo";
  private static final String MSG_KEY_REMAIN = "Remain";
  private static final String MSG_KEY_MESSAGE = "message";

  /**
   * One record, built by XPathUtils.formatList from the server XML or from a queue message. equals
   * compares all three fields, so isChange also notices a changed quantity or type and not only a
   * new dish number.
   */
  public static class SoldOutDishItem implements NTO {
    public SoldOutDishItem() {
    }

    public SoldOutDishItem(String BH, BigDecimal SL, String SGGQ) {
      this.BH = BH;
      this.SL = SL;
      this.SGGQ = SGGQ;
    }

    public String BH;//菜品编号
    public BigDecimal SL;//菜品库存
    public String SGGQ;//沽清(1)/限量(0)

    @Override
    public String toString() {
      return BH;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      SoldOutDishItem that = (SoldOutDishItem) o;

      if (BH != null ? !BH.equals(that.BH) : that.BH != null) return false;
      if (SL != null ? !SL.equals(that.SL) : that.SL != null) return false;
      return SGGQ != null ? SGGQ.equals(that.SGGQ) : that.SGGQ == null;

    }
  }


  /**
   * Keyed by BH and also used as the lock for every compound read or write; mInit turns true only
   * once the queue receiver has been registered.
   */
  private static final HashMap<String, SoldOutDishItem> DATA = new HashMap<>();
  private static boolean mInit = false;

  static {
    // Runs when the class is first loaded, so any first use of this class installs the listener;
    // each connectivity change with the network available triggers a full refresh.
    AppActionReceiver.addConnectivity(new DefaultAppActionListener() {
      @Override
      public void onReceiveConnectivityChange(Intent intent) {
        if (NetworkUtils.isAvailable(ExApplication.get())) {
          refreshSoldOutList();
        }
      }
    });
  }

  /**
   * Resetting mInit lets the next init() register and refresh again; no change event is posted
   * here.
   */
  public synchronized static void clearAllCache() {
    synchronized (DATA) {
      DATA.clear();
      mInit = false;
    }
  }

  /**
   * If registration throws, mInit stays false so a later call retries; the refresh runs either
   * way, and failures in both steps are swallowed.
   */
  public synchronized static void init() {
    if (!mInit) {
      try {
        ExApplication.get().registerReceiver(mqReceiver, ZeroMqHandler.FILTER);
        mInit = true;
      } catch (Exception err) {
      }
      try {
        refreshSoldOutList();
      } catch (Exception err) {
      }
    }
  }

  /**
   * Returns null after logging when parsing throws, so callers must check for null; a
   * LinkedHashMap keeps the JSON key order.
   */
  public static Map<String, Object> parseJsonToMap(String tag, String json) {
    Map<String, Object> map = null;
    try {
      map = GsonUtil.fromJson(json,
          TypeToken.getMap(LinkedHashMap.class, String.class, Object.class));
    } catch (Exception e) {
      Log.e(tag, "json = " + json);
      Log.eThrowable(tag, e);
    }
    return map;
  }

  private static BroadcastReceiver mqReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String message = intent.getStringExtra(MSG_KEY_MESSAGE);
      Map<String, Object> json2map = parseJsonToMap("SoldOutDish", message);
      if (json2map == null) {
        return;
      }

      String eventName = (String) json2map.get(MSG_KEY_EVENT_NAME);

      // Messages with any other event name, or with no name, are ignored.
      if (SoldOutEvent.isSoldOutEvent(eventName)) {
        boolean refresh = true;

        Object objData = json2map.get(MSG_KEY_DATA);
        if (objData instanceof Map) {
          String soldOutDishNo = (String) ((Map) objData).get(MSG_KEY_DISH_NO);

          // Defaults describe a plain sold-out dish with zero stock, which is what a
          // NOTIFY_DISH_SOLDOUT message means.
          BigDecimal SL = BigDecimal.ZERO;
          String SGGQ = SOLD_OUT_TYPE_MU;

          if (SoldOutEvent.isSoldOutEventXl(eventName)) {
            SGGQ = SOLD_OUT_TYPE_XL; //限量
            try {
              // If Remain is missing or not a Double, the exception is swallowed and SL stays
              // zero, so the dish reads as sold out.
              Double remain = (Double) ((Map) objData).get(MSG_KEY_REMAIN);
              // Rounds to five decimals and drops trailing zeros, e.g. 3.0 becomes 3 and 2.5 stays
              // 2.5.
              SL = new BigDecimal(remain).setScale(5, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            } catch (Exception err) {

            }
          }

          // A message with a dish number patches only that dish and keeps the others; data without
          // a number, or data that is not a map, forces a full refresh.
          refresh = StringUtil.isNotEmpty(soldOutDishNo) ? false : true;
          if (!refresh) {//add new
            addNewSoldOut(Collections.singletonList(new SoldOutDishItem(soldOutDishNo, SL, SGGQ)),
                false);
          }
        }

        if (refresh) {//force refresh data
          refreshSoldOutList();
        }
      }

    }

  };


  /**
   * clearAll true replaces the whole map, as a full refresh does; false merges entries in,
   * overwriting by BH.
   */
  private static void addNewSoldOut(List<SoldOutDishItem> newData, boolean clearAll) {
    boolean change;
    synchronized (DATA) {
      // Computed before the clear, so it compares the incoming list with the old contents.
      change = isChange(newData);
      if (clearAll) {
        DATA.clear();
      }
      for (SoldOutDishItem dishItem : newData) {
        DATA.put(dishItem.BH, dishItem);
      }
    }

    if (change) {
      EventBus.getDefault().post(new OnSoldOutChangedEvent());
    }
  }

  /**
   * Caller must hold the DATA lock. Because sizes are compared first, merging a single item into a
   * map of any other size always counts as a change; with one entry each, the records are compared
   * field by field.
   */
  private static boolean isChange(List<SoldOutDishItem> data) {
    if (data.size() != DATA.size()) {
      return true;
    }

    for (SoldOutDishItem soldOutDish : data) {
      SoldOutDishItem curData = DATA.get(soldOutDish.BH);
      if (curData == null) {
        return true;
      }

      if (!curData.equals(soldOutDish)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Runs on a background task; an HTTP failure or an unsuccessful XML head leaves the map as it
   * was.
   */
  public static void refreshSoldOutList() {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        HttpResult<String> httpRet = HttpAccess.getSoldOutDishListEx();
        if (httpRet.isSuccess()) {
          XMLHead xmlHead = XMLHead.parse(httpRet.getData());
          if (xmlHead.isSuccess()) {
            List<SoldOutDishItem> dataList = XPathUtils.formatList(SoldOutDishItem.class,
                xmlHead.getBodyNodeList("Dishs"));
            addNewSoldOut(dataList, true);
          }
        }
        return null;
      }
    }.execute();
  }


  /**
   * With a sale count of zero, only a stock of exactly zero or a negative stock reads as sold out.
   */
  public static boolean isSoldOut(String dishId) {
    return isSoldOut(dishId, BigDecimal.ZERO);
  }

  /**
   * An untracked dish, or one without a quantity, reports Integer.MAX_VALUE as "no limit", which
   * isSoldOutCnt rejects.
   */
  public static BigDecimal getLeftCount(String dishId) {
    synchronized (DATA) {
      if (DATA.containsKey(dishId)) {
        SoldOutDishItem soldOutDishItem = DATA.get(dishId);
        if (soldOutDishItem != null && soldOutDishItem.SL != null) {
          return soldOutDishItem.SL;
        }
      }
      return new BigDecimal(Integer.MAX_VALUE);
    }
  }

  /**
   * Zero stock is always sold out; otherwise the dish is sold out when the stock is below the
   * requested count, e.g. SL 2 with saleCount 3 gives true and with saleCount 2 gives false.
   * Untracked dishes are never sold out.
   */
  public static boolean isSoldOut(String dishId, BigDecimal saleCount) {
    synchronized (DATA) {
      if (DATA.containsKey(dishId)) {
        SoldOutDishItem dishItem = DATA.get(dishId);
        if (dishItem == null) {
          return false;
        } else if (dishItem.SL == null) {
          return false;
        } else if (dishItem.SL.compareTo(BigDecimal.ZERO) == 0) {
          return true;
        } else {
          return dishItem.SL.compareTo(saleCount) < 0;
        }
      } else {
        return false;
      }
    }
  }


  /**
   * True only for limited-quantity records (type "0").
   */
  public static boolean isXlgq(String dishId) {
    synchronized (DATA) {
      SoldOutDishItem soldOutDishItem = DATA.get(dishId);

      return soldOutDishItem != null && SOLD_OUT_TYPE_XL.equals(soldOutDishItem.SGGQ);
    }
  }

  public static List<Dish> getSoldOutDishList() {
    String[] ids;
    synchronized (DATA) {
      // Takes a snapshot of the keys under the lock so the database query runs without holding it.
      ids = DATA.keySet().toArray(new String[DATA.size()]);
    }
    // The joined string is only used to detect an empty key set.
    String join = StringUtil.join(ids, "','");

    List<Dish> ret = new ArrayList<>();
    if (StringUtil.isEmpty(join)) {
      return ret;
    }

    List<String> args = new ArrayList<>();
    StringBuilder placeholders = new StringBuilder();
    // Binds each non-null id as its own parameter, e.g. ids A and B give "_ID in(?,?)" with args
    // [A, B].
    for (String id : ids) {
      if (id == null) {
        continue;
      }
      if (placeholders.length() > 0) {
        placeholders.append(',');
      }
      placeholders.append('?');
      args.add(id);
    }
    if (args.isEmpty()) {
      return ret;
    }

    return DBInterface.readByWhere(Dish.class, "_ID in(" + placeholders + ")",
        args.toArray(new String[args.size()]));
  }

  /**
   * Reads without the DATA lock.
   */
  public static SoldOutDishItem get(String id) {
    return DATA.get(id);
  }


  private final static BigDecimal MAX_SOLD_OUT_CNT = new BigDecimal(100000);

  public static void set(String dishId) {
    set(dishId, BigDecimal.ZERO);
  }

  /**
   * Always stores the sold-out type, even with a nonzero count, and always posts a change event.
   */
  public static void set(String dishId, BigDecimal count) {
    synchronized (DATA) {
      DATA.put(dishId, new SoldOutDishItem(dishId, count, SOLD_OUT_TYPE_MU));
    }

    EventBus.getDefault().post(new OnSoldOutChangedEvent());
  }

  public static void remove(String dishId) {
    SoldOutDishItem remove;
    synchronized (DATA) {
      remove = DATA.remove(dishId);
    }
    // An event is posted only when an entry was actually removed.
    if (remove != null) {
      EventBus.getDefault().post(new OnSoldOutChangedEvent());
    }
  }

  /**
   * Counts in the range [0, 100000) are treated as real stock, e.g. 0 and 5 give true while 100000
   * and the getLeftCount default give false.
   */
  public static boolean isSoldOutCnt(BigDecimal leftCnt) {
    return leftCnt.compareTo(BigDecimal.ZERO) >= 0
        && leftCnt.compareTo(MAX_SOLD_OUT_CNT) < 0;
  }

  /**
   * Event names are matched case-insensitively against EVENT_NAME; a null name matches neither.
   */
  private enum SoldOutEvent {
    NOTIFY_DISH_SOLDOUT,//沽清
    NOTIFY_DISH_LIMITE_SALE_QUANTITY_CHANGE;//限量

    public static boolean isSoldOutEvent(String value) {
      return NOTIFY_DISH_SOLDOUT.name().equalsIgnoreCase(value)
          || isSoldOutEventXl(value);
    }

    public static boolean isSoldOutEventXl(String value) {
      return NOTIFY_DISH_LIMITE_SALE_QUANTITY_CHANGE.name().equalsIgnoreCase(value);
    }

  }

}
