/*
 * Holds a table reservation: who booked it, arrival time, customer, type, meal section, deposit,
 * and the linked tables and dishes lists. Plain setters and getters carry the values, while a few
 * getters supply defaults: a missing sales name becomes empty text, a missing customer count
 * becomes 1, and the meal section is stored as text but read back as an Integer. createEmpty
 * builds a blank form with empty strings, a customer count of 0 and meal section "-1". A customer
 * count of exactly 0 marks the reservation as a table lock, as isLock checks.
 */
package com.telnevex.iorder.db;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.http.result.NTO;

import java.math.BigDecimal;
import java.util.List;

/**
 * 预定单模型
 *
 */
public class Reserve implements NTO {
    public Integer id;
    public String create_time;
    public String creator_name;
    public String sales_no;
    public String sales_name;
    public String telephone;
    public String arrive_time;
    public String customer_no;
    public String customer_name;
    public String customer_sex;
    public String reserve_type_no;
    public String reserve_type;
    public String meal_section_no;
    public String deposit_no;
    /**
     * Starts at zero so an unset deposit reads as zero, though setDeposit_amount can still store
     * null.
     */
    public BigDecimal deposit_amount = BigDecimal.ZERO;
    public String request;
    public String remark;
    public String vipcard_no;
    public String print_flag;
    public List<ReserveTable> tables;
    public List<ReserveDish> dishes;
    public Integer customer_num; //人数，为0时表示锁台

    public void setId(Integer id) {
        this.id = id;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreator_name(String creator_name) {
        this.creator_name = creator_name;
    }

    public void setSales_no(String sales_no) {
        this.sales_no = sales_no;
    }

    public void setSales_name(String sales_name) {
        this.sales_name = sales_name;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setArrive_time(String arrive_time) {
        this.arrive_time = arrive_time;
    }

    public void setCustomer_no(String customer_no) {
        this.customer_no = customer_no;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public void setCustomer_num(Integer customer_num) {
        this.customer_num = customer_num;
    }

    public void setCustomer_sex(String customer_sex) {
        this.customer_sex = customer_sex;
    }

    public void setReserve_type_no(String reserve_type_no) {
        this.reserve_type_no = reserve_type_no;
    }

    public void setReserve_type(String reserve_type) {
        this.reserve_type = reserve_type;
    }

    public void setMeal_section_no(String meal_section_no) {
        this.meal_section_no = meal_section_no;
    }

    public void setDeposit_no(String deposit_no) {
        this.deposit_no = deposit_no;
    }

    public void setDeposit_amount(BigDecimal deposit_amount) {
        this.deposit_amount = deposit_amount;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setVipcard_no(String vipcard_no) {
        this.vipcard_no = vipcard_no;
    }

    public void setPrint_flag(String print_flag) {
        this.print_flag = print_flag;
    }

    public void setTables(List<ReserveTable> tables) {
        this.tables = tables;
    }

    public void setDishes(List<ReserveDish> dishes) {
        this.dishes = dishes;
    }

    public Integer getId() {
        return id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCreator_name() {
        return creator_name;
    }

    public String getSales_no() {
        return sales_no;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getArrive_time() {
        return arrive_time;
    }

    public String getCustomer_no() {
        return customer_no;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public String getCustomer_sex() {
        return customer_sex;
    }

    public String getReserve_type_no() {
        return reserve_type_no;
    }

    public String getReserve_type() {
        return reserve_type;
    }

    public String getMeal_section_no() {
        return meal_section_no;
    }

    public String getDeposit_no() {
        return deposit_no;
    }

    public BigDecimal getDeposit_amount() {
        return deposit_amount;
    }

    public String getRequest() {
        return request;
    }

    public String getRemark() {
        return remark;
    }

    public String getVipcard_no() {
        return vipcard_no;
    }

    public String getPrint_flag() {
        return print_flag;
    }

    public List<ReserveTable> getTables() {
        return tables;
    }

    public List<ReserveDish> getDishes() {
        return dishes;
    }

    public void setMealSectionNoVal(int meal_section_no) {
        // Stores the number as its decimal text, e.g. -1 becomes "-1", so getMealSectionNoVal can
        // parse it back.
        this.meal_section_no = String.valueOf(meal_section_no);
    }

    public String getSales_name() {
        // Null becomes empty text so callers can display it without a null check; any other value,
        // including empty text, passes through.
        if (sales_name == null) {
            return "";
        }
        return sales_name;
    }

    public Integer getCustomer_num() {
        // A null count reads as 1 here, while isLock reads the field directly, so a null count is
        // not treated as a lock there.
        if (customer_num == null) {
            return 1;
        }
        return customer_num;
    }

    public Integer getMealSectionNoVal() {
        // Null or empty text and the "-" marker both give null; any other text goes to
        // Integer.valueOf, which throws NumberFormatException if it is not a whole number, e.g.
        // "-1" from createEmpty parses to -1.
        if (StringUtil.isEmpty(meal_section_no)) {
            return null;
        }

        if ("-".equals(meal_section_no)) { //服务返回"-"时的处理
            return null;
        }

        return Integer.valueOf(meal_section_no);
    }

    public static Reserve createEmpty() {
        // The count is set to 0, so a freshly created empty reservation reports isLock() as true;
        // sales, deposit, print and list fields stay unset, with the deposit at zero.
        Reserve mReserve = new Reserve();
        mReserve.setTelephone("");
        mReserve.setArrive_time("");
        mReserve.setCustomer_num(0);
        mReserve.setCustomer_no("");
        mReserve.setCustomer_name("");
        mReserve.setCustomer_sex("");
        mReserve.setReserve_type_no("");
        mReserve.setMealSectionNoVal(-1);
        mReserve.setRemark("");
        mReserve.setRequest("");
        mReserve.setVipcard_no("");
        return mReserve;
    }

    public boolean isLock() {
        // Checks the raw field rather than getCustomer_num, so a null count is not a lock; the
        // Integer is unboxed for the comparison only after the null check.
        return customer_num != null && customer_num == 0;
    }
}
