/*
 * In-memory row for one cook-way choice with a checked flag, built from either a CookWay or a
 * CustomerRequirement and read through getters. The CustomerRequirement constructor never sets
 * ZZLB, so getZZLB returns a value only for items built from a CookWay.
 */
package com.telnevex.iorder.db;

import java.math.BigDecimal;

public class CookWayItem {
    private String BH;
    private String MC;
    private String PY;
    private BigDecimal FJSF;
    private BigDecimal FJSFBL;
    private String ZZLB;
    public boolean isChecked;

    public CookWayItem(CookWay item, boolean isChecked) {
        this.BH = item.getBh();
        this.MC = item.getMc();
        this.PY = item.getPy();
        this.FJSF = item.getFjsf();
        this.FJSFBL = item.getFjsfbl();
        this.ZZLB = item.getZzlb();
        this.isChecked = isChecked;
    }

    public CookWayItem(CustomerRequirement item, boolean isChecked) {
        this.BH = item.getBh();
        this.MC = item.getMc();
        this.PY = item.getPy();
        this.FJSF = item.getFjsf();
        this.FJSFBL = item.getFjsfbl();
        this.isChecked = isChecked;
    }

    public String getBh() {
        return BH;
    }

    public String getMc() {
        return MC;
    }

    public String getPy() {
        return PY;
    }

    public BigDecimal getFJSF() {
        return FJSF;
    }

    public BigDecimal getFJSFBL() {
        return FJSFBL;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Items are compared by BH alone. A null argument throws inside the try and yields false, and
     * a null BH on either side also gives false.
     */
    public boolean isSame(CookWayItem item) {
        try {
            String bh = item.getBh();
            return bh != null && bh.equals(this.getBh());
        } catch (Exception e) {

        }
        return false;
    }

    public String getZZLB() {
        return ZZLB;
    }
}
