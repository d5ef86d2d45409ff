/*
 * Represents a pre-order placed for a table, stored as a database row and filled from server data
 * through the NtoField names. Its details and opening user are not among its columns. The getters
 * fetch them lazily by the order's _ID through PreOrderChecker and keep the result in the field.
 * The nested source enum maps source codes to display labels.
 */
package com.telnevex.iorder.dto;

import android.content.Context;

import com.telnevex.core.ndb.Dto;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.http.result.NTO;
import com.telnevex.iorder.http.result.NtoField;
import com.telnevex.iorder.model.PreBill;
import com.telnevex.iorder.ui.handler.PreOrderChecker;

import java.util.List;

/**
 * 预点桌订单
 *
 */
@Table(ver = 8)
public class PreOrder extends Dto implements NTO, PreBill {

    /**
     * Unique column. It is also the key the lazy getters use to look up the details and the
     * opening user.
     */
    @Column(id = 10, unique = true)
    @NtoField(name = "id")
    public String _ID;

    @Column(id = 11)
    @NtoField(name = "status")
    public String _Status;

    @Column(id = 12)
    @NtoField(name = "create_time")
    public String CreateTime;

    @Column(id = 13)
    @NtoField(name = "table_no")
    public String TableNO;

    @Column(id = 14)
    @NtoField(name = "contact")
    public String Contact;

    @Column(id = 15)
    @NtoField(name = "mobile")
    public String Mobile;

    @Column(id = 16)
    @NtoField(name = "source")
    public String Source;

    @Column(id = 17)
    @NtoField(name = "address")
    public String Address;

    @Column(id = 18)
    @NtoField(name = "row_version")
    public String RowVersion;

    @Column(id = 19, canull = true)
    @NtoField(name = "pay_status")
    public String pay_status;

    @Column(id = 20, canull = true)
    @NtoField(name = "receive_time")
    //接受时间
    public Long receive_time;

    /**
     * Not a column, so it is only set from server data or by the lazy getter below.
     */
    @NtoField(name = "preorder_details")
    public List<PreOrderDetail> PreOrderDetails;

    @NtoField(name = "open_user")
    public OpenUser open_user;

    public OpenUser getOpenUser(Context context) {

        if (open_user == null) {
            open_user = PreOrderChecker.getInstance(context).getOpenUser(_ID);
        }
        return open_user;
    }

    public List<PreOrderDetail> getPreOrderDetailList(Context context) {

        // An empty list is treated like a missing one, so an order with no details queries again
        // on every call.
        if (PreOrderDetails == null || PreOrderDetails.isEmpty()) {
            PreOrderDetails = PreOrderChecker.getInstance(context).getPreOrderDetailList(_ID);
        }
        return PreOrderDetails;
    }

    public void setReceive_time(long receive_time) {
        this.receive_time = receive_time;
    }

    /**
     * Matches Source against enum constant names exactly. "WZP" gives its label, an unknown code
     * such as "abc" comes back unchanged, and null gives an empty string.
     */
    public String getSourceLabel() {

        if (Source == null) {
            return "";
        }
        try {
            ESource eSource = ESource.valueOf(Source);
            return eSource.getLabel();
        } catch (IllegalArgumentException e) {
            return Source == null ? "" : Source;
        }
    }

    public static ESource[] getAllSource(){
        return ESource.values();
    }

    public enum ESource {

        LocalWifi("WIFI预点"),
        WZP("旺桌牌"),
        TDD("淘点点"),
        TaiYi("式加益"),
        jrpy("云平台"),
        jrpy_out_normal("自点外卖"),
        jrpy_out_behalf("代点外卖"),
        Sina_wb_mob("新浪");

        private String label;

        ESource(String label){
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
