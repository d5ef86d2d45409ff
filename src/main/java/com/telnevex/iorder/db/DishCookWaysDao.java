/*
 * Keeps three in-memory caches guarded by one lock: cook ways and customer requirements keyed by
 * getBh(), and cook way groups keyed by getName(). Every reader calls init() first, which fills
 * any empty cache from DBInterface.readAll. clearAllCache empties all three, so the next read
 * reloads them. LinkedHashMap keeps the order in which rows were read, and the list getters return
 * copies in that order, so callers can change the lists without changing the cache.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 做法、客户要求及做法组的缓存
 */
public class DishCookWaysDao {
	private static final Map<String, CookWay> cookWayData = new LinkedHashMap<String, CookWay>();
	private static final Map<String, CustomerRequirement> cusReqData = new LinkedHashMap<String, CustomerRequirement>();
	/**
	 * One lock for all three maps, so a reload, a clear and a lookup never overlap.
	 */
	private static final Object mLock = new Object();
	private static final Map<String, CookWayGroup> cookWayGroup = new LinkedHashMap<String, CookWayGroup>();

	public static void clearAllCache() {
		synchronized (mLock) {
			cookWayData.clear();
			cusReqData.clear();
			cookWayGroup.clear();
		}
	}

	public static void init() {
		synchronized (mLock) {
			// A map is filled only while it is empty, so a table with no rows leaves it empty and
			// every later call reads that table again.
			if (cookWayData.size() <= 0) {
				List<CookWay> cookWays = DBInterface.readAll(CookWay.class);
				if (cookWays != null)
					for (CookWay cookWay : cookWays) {
						// On a duplicate BH the later row's value wins but keeps the first row's
						// position.
						cookWayData.put(cookWay.getBh(), cookWay);
					}
			}
			if (cusReqData.size() <= 0) {
				List<CustomerRequirement> reqList = DBInterface.readAll(CustomerRequirement.class);
				if (reqList != null)
					for (CustomerRequirement req : reqList) {
						cusReqData.put(req.getBh(), req);
					}
			}
			if (cookWayGroup.size() <= 0) {
				List<CookWayGroup> groups = DBInterface.readAll(CookWayGroup.class);
				if (groups != null && !groups.isEmpty()) {
					for (CookWayGroup group : groups) {
						cookWayGroup.put(group.getName(), group);
					}
				}
			}
		}
	}

	public static String getName(String bh) {
		// init takes the same lock itself. Cook ways are checked before customer requirements, so
		// a code found in both maps returns the cook way name, and an unknown code returns an
		// empty string.
		init();
		synchronized (mLock) {
			CookWay cookWay = cookWayData.get(bh);
			if (cookWay != null)
				return cookWay.getMc();
			CustomerRequirement req = cusReqData.get(bh);
			if (req != null)
				return req.getMc();
		}
		return "";
	}

	public static CookWay getCookWayItem(String bh) {
		init();
		CookWay cookWay;
		synchronized (mLock) {
			cookWay = cookWayData.get(bh);
		}
		if (cookWay != null)
			return cookWay;
		return null;

	}

	public static CustomerRequirement getCusReqItem(String bh) {
		init();
		CustomerRequirement item;
		synchronized (mLock) {
			item = cusReqData.get(bh);
		}
		if (item != null)
			return item;
		return null;
	}

	public static List<CustomerRequirement> getCustomerReqList() {
		init();
		synchronized (mLock) {
			return new ArrayList<CustomerRequirement>(cusReqData.values());
		}
	}

	public static List<CookWay> getCookWayList() {
		init();
		synchronized (mLock) {
			return new ArrayList<CookWay>(cookWayData.values());
		}
	}

	public final static List<CookWayGroup> getCookWayGroups() {
		init();
		synchronized (mLock) {
			return new ArrayList<CookWayGroup>(cookWayGroup.values());
		}
	}

	public static CookWayGroup getGroup(String groupName) {
		if (StringUtil.isEmpty(groupName))
			return null;
		init();
		synchronized (mLock) {
			return cookWayGroup.get(groupName);
		}
	}

}
