/*
 * Holds a snapshot of one table's state, received as an NTO and passed between Android components
 * as a Parcelable. Parcel reading and writing use one fixed field order. equals and hashCode cover
 * all 18 string fields but leave out open_user. Zt holds the state codes, and getStateLabel maps
 * each code to a display label.
 */
package com.telnevex.iorder.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.telnevex.core.utils.ObjectUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.result.NTO;

public class TableState implements NTO, Parcelable {

    public String TH;// table bh
    public String ZT;// table status
    public String RS;// table capacity
    public String DYCS;// print times
    public String SFYJ;// 是否已经结账
    public String YJY;// who pay
    public String YJSJ;// when pay
    public String KHXM;// customer
    public String KTSJ;// when open table
    public String QTSJ;// when empty
    public String XFJE;// cost money
    public String DS;// customer count
    public String QRZL;// quantity
    public String YDR;// operator bh
    public String DH;// phone
    public String ZZBJ;// is calling table 1=call
    public String ZTBH;// table group bh
    public String ZTMC;//table group name
    /**
     * Read and written through the Parcel as a Parcelable, using OpenUser's class loader.
     */
    public OpenUser open_user;

    public String getZTBH() {
        return ZTBH;
    }

    public String getZTMC() {
        return ZTMC;
    }

    public OpenUser getOpen_user() {
        return open_user;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, ending with open_user. A
     * field added, removed or moved on only one side shifts every later value into the wrong
     * field.
     */
    protected TableState(Parcel in) {
        TH = in.readString();
        ZT = in.readString();
        RS = in.readString();
        DYCS = in.readString();
        SFYJ = in.readString();
        YJY = in.readString();
        YJSJ = in.readString();
        KHXM = in.readString();
        KTSJ = in.readString();
        QTSJ = in.readString();
        XFJE = in.readString();
        DS = in.readString();
        QRZL = in.readString();
        YDR = in.readString();
        DH = in.readString();
        ZZBJ = in.readString();
        ZTBH = in.readString();
        ZTMC = in.readString();
        open_user = in.readParcelable(OpenUser.class.getClassLoader());
    }

    public OpenUser getOpenUser() {
        return open_user;
    }

    /**
     * These codes are the same strings as the matching constants in TableStatus: "0" broken, "1"
     * idle, "2" prebook, "3" opened, "4" clearing.
     */
    public static class Zt {
        public static final String broken = "0";
        public static final String in_idle = "1";
        public static final String prebook = "2";
        public static final String opened = "3";
        public static final String clearing = "4";
    }

    public TableState() {
    }


    public String getTh() {
        return TH;
    }

    public String getZt() {
        return ZT;
    }

    public String getRs() {
        return RS;
    }

    public String getDycs() {
        return DYCS;
    }

    public String getSfyj() {
        return SFYJ;
    }

    public String getYjy() {
        return YJY;
    }

    public String getYjsj() {
        return YJSJ;
    }

    public String getKhxm() {
        return KHXM;
    }

    public String getKtsj() {
        return KTSJ;
    }

    public String getQtsj() {
        return QTSJ;
    }

    public String getXfje() {
        return XFJE;
    }

    public String getDs() {
        return DS;
    }

    /**
     * Null becomes "", so callers can use the quantity text without a null check.
     */
    public String getQrzl() {
        return QRZL == null ? "" : QRZL;
    }

    public String getYdr() {
        return YDR;
    }

    public String getDh() {
        return DH;
    }

    /**
     * Builds a blank state whose only set field is ZT = "1". Everything else is null, including TH
     * and open_user.
     */
    public static TableState idle() {
        TableState ts = new TableState();
        ts.ZT = Zt.in_idle;
        return ts;
    }

    public String getZZBJ() {
        return ZZBJ;
    }

    /**
     * A null or empty ZZBJ gives false. Otherwise the result is true only for exactly "1", which
     * matches the field note that 1 means calling.
     */
    public boolean isWait() {
        if (StringUtil.isEmpty(ZZBJ)) {
            return false;
        }
        return "1".equals(ZZBJ);
    }

    public boolean isIdle() {
        return Zt.in_idle.equals(getZt());
    }

    /**
     * ZT must be non-null, because a switch on a null String throws NullPointerException. An
     * unknown code falls to default and comes back unchanged, so ZT "9" yields "9".
     */
    public String getStateLabel() {
        switch (getZt()) {
            case TableState.Zt.broken:
                return "已损坏";
            case TableState.Zt.in_idle:
                return "空闲";
            case TableState.Zt.opened:
                return "使用中";
            case TableState.Zt.prebook:
                return "已预订";
            case TableState.Zt.clearing:
                return "清台中";
            default:
                return getZt();
        }
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 18 strings in declaration order, then open_user with the same flags. This order
     * must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TH);
        dest.writeString(ZT);
        dest.writeString(RS);
        dest.writeString(DYCS);
        dest.writeString(SFYJ);
        dest.writeString(YJY);
        dest.writeString(YJSJ);
        dest.writeString(KHXM);
        dest.writeString(KTSJ);
        dest.writeString(QTSJ);
        dest.writeString(XFJE);
        dest.writeString(DS);
        dest.writeString(QRZL);
        dest.writeString(YDR);
        dest.writeString(DH);
        dest.writeString(ZZBJ);
        dest.writeString(ZTBH);
        dest.writeString(ZTMC);
        dest.writeParcelable(open_user, flags);
    }

    /**
     * Android needs this static CREATOR to rebuild instances. It hands each Parcel to the
     * protected constructor.
     */
    public static final Creator<TableState> CREATOR = new Creator<TableState>() {
        @Override
        public TableState createFromParcel(Parcel in) {
            return new TableState(in);
        }

        @Override
        public TableState[] newArray(int size) {
            return new TableState[size];
        }
    };

    /**
     * Two states are equal only if they are the same class and all 18 string fields match.
     * open_user is not compared, so states differing only in open_user count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableState that = (TableState) o;

        if (!ObjectUtils.equals(TH, that.TH)) return false;
        if (!ObjectUtils.equals(ZT, that.ZT)) return false;
        if (!ObjectUtils.equals(RS, that.RS)) return false;
        if (!ObjectUtils.equals(DYCS, that.DYCS)) return false;
        if (!ObjectUtils.equals(SFYJ, that.SFYJ)) return false;
        if (!ObjectUtils.equals(YJY, that.YJY)) return false;
        if (!ObjectUtils.equals(YJSJ, that.YJSJ)) return false;
        if (!ObjectUtils.equals(KHXM, that.KHXM)) return false;
        if (!ObjectUtils.equals(KTSJ, that.KTSJ)) return false;
        if (!ObjectUtils.equals(QTSJ, that.QTSJ)) return false;
        if (!ObjectUtils.equals(XFJE, that.XFJE)) return false;
        if (!ObjectUtils.equals(DS, that.DS)) return false;
        if (!ObjectUtils.equals(QRZL, that.QRZL)) return false;
        if (!ObjectUtils.equals(YDR, that.YDR)) return false;
        if (!ObjectUtils.equals(DH, that.DH)) return false;
        if (!ObjectUtils.equals(ZZBJ, that.ZZBJ)) return false;
        if (!ObjectUtils.equals(ZTMC, that.ZTMC)) return false;
        return ObjectUtils.equals(ZTBH, that.ZTBH);
    }

    /**
     * Uses the same fields as equals, so equal states have equal hashes. Each step multiplies by
     * 31 and adds the field's hash, with null adding 0. With only TH = "A" set (hash 65), the
     * result is 65 × 31^17, wrapped to int.
     */
    @Override
    public int hashCode() {
        int result = TH != null ? TH.hashCode() : 0;
        result = 31 * result + (ZT != null ? ZT.hashCode() : 0);
        result = 31 * result + (RS != null ? RS.hashCode() : 0);
        result = 31 * result + (DYCS != null ? DYCS.hashCode() : 0);
        result = 31 * result + (SFYJ != null ? SFYJ.hashCode() : 0);
        result = 31 * result + (YJY != null ? YJY.hashCode() : 0);
        result = 31 * result + (YJSJ != null ? YJSJ.hashCode() : 0);
        result = 31 * result + (KHXM != null ? KHXM.hashCode() : 0);
        result = 31 * result + (KTSJ != null ? KTSJ.hashCode() : 0);
        result = 31 * result + (QTSJ != null ? QTSJ.hashCode() : 0);
        result = 31 * result + (XFJE != null ? XFJE.hashCode() : 0);
        result = 31 * result + (DS != null ? DS.hashCode() : 0);
        result = 31 * result + (QRZL != null ? QRZL.hashCode() : 0);
        result = 31 * result + (YDR != null ? YDR.hashCode() : 0);
        result = 31 * result + (DH != null ? DH.hashCode() : 0);
        result = 31 * result + (ZZBJ != null ? ZZBJ.hashCode() : 0);
        result = 31 * result + (ZTBH != null ? ZTBH.hashCode() : 0);
        result = 31 * result + (ZTMC != null ? ZTMC.hashCode() : 0);
        return result;
    }
}
