/*
 * One dish row of a package, linked to it through TCH, with its quantity, price, unit, selection
 * flag, group number and member price. baseCount, isPackageTitle and the cached dish have no
 * column annotation. IOrderPackage reads these rows to compute package totals and builds a title
 * row with isPackageTitle set.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.db.NDtoNTO;
import com.telnevex.core.ndb.DBInterface;
import com.telnevex.core.ndb.inject.Column;
import com.telnevex.core.ndb.inject.Table;

import java.math.BigDecimal;
import java.util.List;

@Table(ver=4)
public class PackageDish extends NDtoNTO{
    
	//套餐号
    @Column(id=10, canull=true)
    public String TCH;
    //菜品号
    @Column(id=11, canull=true)
    public String CPH;
    
    //数量
    @Column(id=12, canull=true)
    public BigDecimal SL;
    
    //价格
    @Column(id=13, canull=true)
    public BigDecimal JG;
    
    //单位
    @Column(id=14, canull=true)
    public String DW;
    //选中标志 1选中，0不选中
    @Column(id=15, canull=true)
    public String XZBZ;
    //套餐组号
    @Column(id=16, canull=true)
    public String CPZH;
    /** 会员价 */
    @Column(id=17, canull=true)
    public BigDecimal HYJ;
    
    
    // 标识数量
    public BigDecimal baseCount;
    /**
     * Marks the synthetic header row created by IOrderPackage.getPackageTitleDish, not a dish of
     * the package.
     */
    public Boolean isPackageTitle=false;

    public BigDecimal getBaseCount() {
        return baseCount;
    }

    public void setBaseCount(BigDecimal baseCount) {
        this.baseCount = baseCount;
    }

    public String getTCH() {
        return TCH;
    }

    public String getCPH() {
        return CPH;
    }

    public void setTCH(String TCH) {
        this.TCH = TCH;
    }

    public void setCPH(String CPH) {
        this.CPH = CPH;
    }

    public void setDW(String DW) {
        this.DW = DW;
    }

    /**
     * Joins the dish number and unit, e.g. "A01" and "份" give "A01份"; a null part appears as the
     * text "null".
     */
    public String getNumberUnit(){
        return CPH+ DW;
    }

    public BigDecimal getSL() {
        // Returns zero instead of null so quantity arithmetic needs no null check.
        return SL==null?BigDecimal.ZERO:SL;
    }

    public void setSL(BigDecimal count) {
        this.SL = count;
    }

    public BigDecimal getJG() {
        return JG==null?BigDecimal.ZERO:JG;
    }

    public void setJG(BigDecimal price) {
        this.JG = price;
    }
    
    public String getDW() {
        return DW;
    }
    
    
    public String getXZBZ() {
       return XZBZ;
    }
    /**
     * Only the exact value "1" counts as selected.
     */
    public Boolean isSelected(){
        return "1".equals(XZBZ);
    }

    public String getCPZH() {
        return CPZH;
    }

    public Boolean isPackageTitle() {
        return isPackageTitle;
    }

    public void setPackageTitle(Boolean packageTitle) {
        isPackageTitle = packageTitle;
    }

    public static PackageDish findFirstByPackageID(String packageID) {
        // "Limit 1 Offset 0" is appended to the where clause so only one row is read; which row
        // comes first depends on the database's row order.
        String where = "TCH" + "=?"+" Limit 1 Offset 0";
        List<PackageDish > list = DBInterface.readByWhere(PackageDish.class, where,packageID);
        PackageDish first = null;
        if(list!=null && list.size()>0) first=list.get(0);
        return first;
    }

    /**
     * Looks the dish up once by CPH and keeps it in dish. A null result is not kept, so later
     * calls search again.
     */
    public Dish getDish() {
        if (dish ==null){
            dish = Dish.findByBH(CPH);
        }
        return dish;
    }

    public Dish dish;
}
