/*
 * Holds a scheduled booking read from an XML reply: order number, booker, organisation, remark,
 * headcount, host, table and expected time, plus its tables and dishes. parse maps the first
 * //root/Body element to the header fields, then walks the nodes XPathUtils.readNodeList returns
 * for //root/Body/ScheduledInfo, turning ScheduledTable nodes into tables and ScheduledDish nodes
 * into dishes. The result can travel in a Parcel through ParcelableUtil. Summary methods then join
 * table names with slashes and add up dish quantities and amounts.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ParcelableUtil;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.utils.XPathUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScheduledInfo implements Parcelable, NTO {
    public String DH; //订单号
    public String YDR; //预订人
    public String DWMC; //单位名称
    public String BZ; //备注
    public String RS; //人数
    public String XS; //接待人
    public String YDH;//餐台
    public String YXY;//预计用餐时间

    public List<ScheduledTable> tables;
    public List<ScheduledDish> dishes;

    public static final Creator<ScheduledInfo> CREATOR = new Creator<ScheduledInfo>() {
        @Override
        public ScheduledInfo createFromParcel(Parcel source) {
            return ParcelableUtil.readFromParcel(source, ScheduledInfo.class);
        }

        @Override
        public ScheduledInfo[] newArray(int size) {
            return new ScheduledInfo[size];
        }
    };

    public static ScheduledInfo parse(String scheduleXml) {
        List<ScheduledInfo> infos = XPathUtils.formatList(ScheduledInfo.class, "//root/Body", scheduleXml);
        // No Body element, or a null list from the helper, gives null, so callers must check
        // before use.
        if (infos == null || infos.isEmpty()) {
            return null;
        }

        // Only the first Body is used; any others are ignored.
        ScheduledInfo info = infos.get(0);

        NodeList scheduledNodes = XPathUtils.readNodeList("//root/Body/ScheduledInfo", scheduleXml);
        List<ScheduledTable> tables = new ArrayList<>();
        List<ScheduledDish> dishes = new ArrayList<>();

        for (int i = 0, len = scheduledNodes.getLength(); i < len; i++) {
            Node n = scheduledNodes.item(i);
            // Nodes with other names are skipped, and both lists are set on the parsed result,
            // possibly empty.
            if ("ScheduledTable".equals(n.getNodeName())) {
                tables.add(XPathUtils.format(ScheduledTable.class, n));
            } else if ("ScheduledDish".equals(n.getNodeName())) {
                dishes.add(XPathUtils.format(ScheduledDish.class, n));
            }
        }

        info.tables = tables;
        info.dishes = dishes;

        return info;
    }


    public String getYDR() {
        return YDR;
    }

    public String getDH() {
        return DH;
    }

    public String getDWMC() {
        return DWMC;
    }

    public String getBZ() {
        return BZ;
    }

    public String getRS() {
        return RS;
    }

    public String getXS() {
        return XS;
    }

    public String getYDH() {
        return YDH;
    }

    public String getYXY() {
        return YXY;
    }

    public List<ScheduledTable> getTables() {
        return tables;
    }

    public List<ScheduledDish> getDishes() {
        return dishes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtil.writeToParcel(dest, this);
    }

    public CharSequence getYdctListStr() {
        // Names are appended in list order with a trailing slash that is then removed, e.g. tables
        // named A and B give "A/B", and no tables give empty text.
        List<ScheduledTable> newTables = new ArrayList<>(tables);

        StringBuilder sb = new StringBuilder("");
        for (ScheduledTable scheduledTable : newTables) {
            sb.append(scheduledTable.getMC()).append("/");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public BigDecimal getDishCount() {
        BigDecimal dishCount = BigDecimal.ZERO;
        // Sums SL over every dish, e.g. quantities 2 and 1.5 give 3.5; no dishes give zero.
        for (ScheduledDish dish : dishes) {
            dishCount = dishCount.add(dish.getSL());
        }
        return dishCount;
    }

    public BigDecimal getTotalPrice() {
        BigDecimal totalPrice = BigDecimal.ZERO;
        // Same pattern over JE, giving the booked total amount.
        for (ScheduledDish dish : dishes) {
            totalPrice = totalPrice.add(dish.getJE());
        }
        return totalPrice;
    }
}
