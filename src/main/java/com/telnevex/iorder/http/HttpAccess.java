/*
 * Static calls that turn till and ordering actions into server requests; the class is abstract and
 * every member is static. Each method fills a HashMap of named parameters, nesting maps and lists
 * for repeated items, and hands it with one of the Method constants to an inherited transport:
 * request or requestV2 for command names, and requestApiV3 for the /api/v3 paths. Calls without a
 * Session argument read the stored session through SessionHandler on every call. Most methods
 * return the raw response text in an HttpResult, while a few parse the XML head and body, or the
 * JSON, into typed data.
 */
package com.telnevex.iorder.http;

import com.telnevex.core.remote.HttpURLConnectionUtil;
import com.telnevex.core.utils.FileUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.BillInfo;
import com.telnevex.iorder.db.CancelSoldOutDish;
import com.telnevex.iorder.db.Reserve;
import com.telnevex.iorder.db.ReserveDish;
import com.telnevex.iorder.db.ReserveTable;
import com.telnevex.iorder.db.SoldOutDish;
import com.telnevex.iorder.db.SystemParam;
import com.telnevex.iorder.db.TakeDishInfo;
import com.telnevex.iorder.dto.PrintTicketType;
import com.telnevex.iorder.dto.PromotionPrice;
import com.telnevex.iorder.http.result.HttpResult;
import com.telnevex.iorder.model.BackGiftBillDishItem;
import com.telnevex.iorder.model.BillConsumer;
import com.telnevex.iorder.model.XMLHead;
import com.telnevex.iorder.ui.BigDecimalDisplay;
import com.telnevex.iorder.utils.GsonUtil;
import com.telnevex.iorder.utils.LocalPrintTicketUtil;
import com.telnevex.iorder.utils.ServerAddressUtils;
import com.telnevex.iorder.utils.XPathUtils;
import com.telnevex.iorder.v3model.AddReserveDepositResult;
import com.telnevex.iorder.v3model.AutoAddDish;
import com.telnevex.iorder.v3model.CustomerInfo;
import com.telnevex.iorder.v3model.SalesMan;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与服务器通讯
 */
public abstract class HttpAccess extends BaseHttpAccessImpl {

    /**
     * Command constants for the request and requestV2 transports. Each Method wraps the exact
     * string the server dispatches on, so changing a string, including its case, changes which
     * server command runs. Some constants serve several callers; for example, get_bill_info is
     * sent for lookups by table number and by bill number.
     */
    public static final Method login = new Method("LOGIN");
    public static final Method get_db_identifier = new Method("GET_DB_IDENTIFIER");
    public static final Method get_dish_groups = new Method("GET_DISHGROUPS");
    public static final Method get_dishes = new Method("GET_DISHS");
    public static final Method get_table_groups = new Method("GET_TABLEGROUPS");
    public static final Method get_tables = new Method("GET_TABLES");
    public static final Method get_customer_requirements = new Method("GET_CUSTOMERREQUIREMENTS");
    public static final Method get_back_reason = new Method("GET_BACKREASON");
    public static final Method get_cook_ways = new Method("GET_COOKWAYS");
    public static final Method get_cook_way_groups = new Method("GET_COOKWAYGROUPS");
    public static final Method get_table_status = new Method("GET_TABLESTATUS");
    public static final Method open_table = new Method("OPEN_TABLE");
    public static final Method clear_table = new Method("CLEAR_TABLE");
    public static final Method get_bill_info = new Method("GET_BILLINFO");
    public static final Method get_bill_dishes = new Method("GET_BILL_DISHS");
    public static final Method get_promotion_price = new Method("GET_PROMOTION_PRICE");
    public static final Method get_sold_out_dishs = new Method("GET_SOLDOUT_DISHS");
    public static final Method get_sold_out_dishs_ex = new Method("GET_SOLDOUT_DISHS_EX");
    /**
     * The Java name differs from the command here: send_dish_list sends ADD_DISHS, and only
     * sendDishList uses it.
     */
    public static final Method send_dish_list = new Method("ADD_DISHS");
    public static final Method cancel_sold_out_dish = new Method("CANCEL_SOLDOUT_DISH");
    public static final Method add_sold_out_dish = new Method("SOLDOUT_DISH");
    public static final Method get_packages = new Method("GET_PACKAGES");
    public static final Method get_package_dishs = new Method("GET_PACKAGE_DISHS");
    public static final Method get_temp_package_dishs = new Method("GET_TEMP_PACKAGE_DISHS");
    /**
     * change_table is sent by changeTable through requestWithSession with upper-case keys, and by
     * changeTableV2 through requestWithSessionV2 with snake_case keys.
     */
    public static final Method change_table = new Method("CHANGE_TABLE");
    public static final Method modify_table = new Method("MODIFY_TABLE");
    public static final Method union_table = new Method("UNION_TABLE");
    public static final Method drop_table = new Method("DROP_TABLE");
    public static final Method print_xfd = new Method("PRINT_XFD");
    public static final Method print_yjd = new Method("PRINT_YJD");
    public static final Method delete_dish = new Method("DELETE_DISH");
    public static final Method fast_table_dish = new Method("FAST_TABLE_DISH");
    public static final Method start_cook_dish = new Method("START_COOK_DISH");
    public static final Method sign_dish = new Method("SIGN_DISH");
    public static final Method batch_sign_dish = new Method("BATCH_SIGN_DISH");
    public static final Method change_password = new Method("CHANGE_PASSWORD");
    public static final Method present_dish = new Method("PRESENT_DISH");
    public static final Method cancel_present_dish = new Method("CANCEL_PRESENT_DISH");
    public static final Method verify_dish_weight = new Method("VERIFY_DISH_WEIGHT");
    public static final Method confirm_temp_dish_price = new Method("CONFIRM_TEMP_DISH_PRICE");
    public static final Method stop_dish_timer = new Method("STOP_DISH_TIMER");
    public static final Method scheduled_arrive = new Method("SCHEDULED_ARRIVE");
    public static final Method get_scheduled = new Method("GET_SCHEDULED");
    public static final Method get_system_param = new Method("GET_SYSTEMPARAM");
    public static final Method realtime_customer_request = new Method("REALTIME_CUSTOMER_REQUEST");
    public static final Method get_payments = new Method("GET_PAYMENTS");
    public static final Method get_discount_card = new Method("GET_DISCOUNT_CARD");
    public static final Method get_submited_preorder = new Method("GET_SUBMITED_PREORDER");
    public static final Method handle_preorder = new Method("HANDLE_PREORDER");
    public static final Method delete_preorder = new Method("DELETE_PREORDER");
    public static final Method bill_add_union_table = new Method("BILL_ADD_UNION_TABLE");
    public static final Method bill_remove_union_table = new Method("BILL_REMOVE_UNION_TABLE");
    public static final Method get_bill_union_table = new Method("GET_BILL_UNION_TABLE");

    /**
     * Both setDiscountCard overloads send this command with the same TABLENO and CardNO
     * parameters.
     */
    public static final Method discount = new Method("DISCOUNT");
    public static final Method set_bill_payment = new Method("SET_BILL_PAYMENT");
    public static final Method use_group_buy_coupon = new Method("USE_GROUP_BUY_COUPON");
    /**
     * quickCheckout and checkout both send this command; only their Quick parameter ("1" or "0")
     * tells the two apart.
     */
    public static final Method checkout = new Method("CHECKOUT");
    public static final Method print_dish_note = new Method("PRINT_DISH_NOTE");
    public static final Method clearing_account_summary = new Method("CLEARING_ACCOUNT_SUMMARY");
    public static final Method my_shroffed_bill = new Method("MY_SHROFFED_BILL");
    public static final Method get_vip_customer = new Method("GET_VIP_CUSTOMER");
    public static final Method search_vip_customer = new Method("SEARCH_VIP_CUSTOMER");
    public static final Method vip_pay = new Method("VIP_PAY");
    public static final Method cancel_vip_pay = new Method("CANCEL_VIP_PAY");
    public static final Method bind_vip_customer_telephone = new Method("BIND_VIP_CUSTOMER_TELEPHONE");
    public static final Method id_login = new Method("ID_LOGIN");
    public static final Method send_log_file = new Method("SEND_LOG_FILE");
    public static final Method get_queue_info = new Method("GET_QUEUE_INFO");
    public static final Method get_customer_recent_bill = new Method("GET_CUSTOMER_RECENT_BILL");
    public static final Method update_customer_remark = new Method("UPDATE_CUSTOMER_REMARK");
    public static final Method update_customer_label = new Method("UPDATE_CUSTOMER_LABEL");
    /**
     * Command strings from here on are written in lower case and are sent exactly as written;
     * getPreOrdersV2 sends get_preorder through requestWithSessionV2.
     */
    public static final Method get_preorder = new Method("get_preorder");
    public static final Method get_preorder_cancel_reasons = new Method("get_preorder_cancel_reasons");
    public static final Method get_pay_qr_code = new Method("get_pay_qr_code");
    public static final Method auth_pay = new Method("auth_pay");
    public static final Method close_thrid_pay_order = new Method("close_thrid_pay_order");
    public static final Method update_online_payment_status = new Method("update_online_payment_status");
    public static final Method get_report = new Method("get_report");
    public static final Method cancel_checkout = new Method("cancel_checkout");
    public static final Method shift = new Method("shift");
    public static final Method bind_vip = new Method("bind_vip");
    public static final Method check_permission = new Method("check_permission");
    public static final Method update_dish_image = new Method("update_dish_image");
    public static final Method modify_dish_price_quantity = new Method("modify_dish_price_quantity");
    public static final Method use_coupon = new Method("use_coupon");
    public static final Method cancel_use_coupon = new Method("cancel_use_coupon");
    public static final Method get_bill_consumer = new Method("get_bill_consumer");
    public static final Method set_bill_consumer = new Method("set_bill_consumer");
    public static final Method get_consumer_summary = new Method("get_consumer_summary");
    /**
     * These constants have upper-case Java names but lower-case command strings; getPrintGroup and
     * getDepartmentGroup send them through requestWithSessionV2.
     */
    public static final Method GET_PRINT_GROUP = new Method("get_print_group");
    public static final Method GET_DEPARTMENT_GROUP = new Method("get_department_group");
    /**
     * The Java name and the command differ: GET_CUSTOMER_FAVORITE_DISHES is sent by
     * getCustomerFavoriteDishes through requestWithSession.
     */
    public static final Method get_vip_favorite_dishes = new Method("GET_CUSTOMER_FAVORITE_DISHES");
    public static final Method get_operator_info = new Method("get_operator_info");
    public static final Method get_meal_section = new Method("get_meal_section");
    public static final Method get_reserve_type = new Method("get_reserve_type");
    public static final Method get_reserve = new Method("get_reserve");
    public static final Method get_reserve_by_meal_section = new Method("get_reserve_by_meal_section");
    public static final Method add_reserve = new Method("add_reserve");
    public static final Method update_reserve = new Method("update_reserve");
    public static final Method cancel_reserve = new Method("cancel_reserve");
    public static final Method get_reserve_statistics = new Method("get_reserve_statistics");
    public static final Method search_customer = new Method("SEARCH_CUSTOMER");
    public static final Method set_reserve_dish = new Method("SET_RESERVE_DISH");
    public static final Method get_reserve_dish = new Method("GET_RESERVE_DISH");
    public static final Method stop_cook_dish= new Method("STOP_COOK_DISH");

    //v3部分接口
    public static final Method GetCustomer = new Method("/api/v3/member/GetCustomer");
    /**
     * From GetCustomer on, each Method holds a URL path instead of a command name. These values
     * are used only with requestApiV3, which takes string URL parameters plus an optional body
     * object and returns JSON text that the callers below decode with GsonUtil.
     */
    public static final Method GetBookingInvitationUrl = new Method("/api/v3/Booking/GetBookingInvitationUrl");
    public static final Method GetBookingDishUrl = new Method("/api/v3/Booking/GetBookingDishUrl");
    public static final Method SendBookingSms = new Method("/api/v3/Booking/SendSms");
    public static final Method SendHangupSms = new Method("/api/v3/Booking/SendHangupSms");
    public static final Method DishPresentReasonList = new Method("/api/v3/Dish/PresentReasonList");
    public static final Method TableAutoAddDishList = new Method("/api/v3/Table/TableAutoAddDishList");
    public static final Method AddReserveDeposit = new Method("/api/v3/Booking/AddDeposit");
    public static final Method QueryReserveDeposit = new Method("/api/v3/Booking/QueryDeposit");
    public static final Method CancelReserveDeposit = new Method("/api/v3/Booking/CancelDeposit");
    public static final Method BookingGetSms = new Method("/api/v3/Booking/GetSms");
    public static final Method UsersSalesman = new Method("/api/v3/User/Salesman");
    public static final Method QueryCouponCanUseCount = new Method("/api/v3/Coupon/QueryCouponCanUseCount");
    public static final Method ReturnBillDishes = new Method("/api/v3/bill/returnDish");
    public static final Method PresentBillDishes = new Method("/api/v3/bill/PresentDish");
    public static final Method UpdateCookFlagBillDishes = new Method("/api/v3/bill/UpdateCookFlag");
    public static final Method BillDishDiscount = new Method("/api/v3/bill/DishDiscount");


    /**
     * Entry point for most command calls. It reads the stored session again on each call, so a
     * login or logout that replaces the session takes effect on the very next request without any
     * cached copy.
     */
    public static HttpResult<String> requestWithSession(Method method, HashMap<String, Object> params) {
        Session session = SessionHandler.readSession();
        return request(session, method, params);
    }

    /**
     * Same as requestWithSession, but it routes through the inherited requestV2 transport. The
     * lower-case and snake_case commands in this class are sent this way.
     */
    public static HttpResult<String> requestWithSessionV2(Method method, HashMap<String, Object> params) {
        Session session = SessionHandler.readSession();
        return requestV2(session, method, params);
    }

    /**
     * Convenience form for V3 calls that carry only URL parameters; it passes a null body object
     * to the full overload.
     */
    private static String requestApiV3(final Method method, final Map<String, String> urlParams) throws IOException {
        return requestApiV3(method, urlParams, null);
    }

    /**
     * Reads the stored session and delegates to the inherited four-argument requestApiV3. Unlike
     * the command transports, it throws IOException, and every public V3 wrapper below catches
     * exceptions and converts them into a failed HttpResult through dealException.
     */
    private static String requestApiV3(final Method method, final Map<String, String> urlParams, final Object bodyObj) throws IOException {
        Session session = SessionHandler.readSession();
        return requestApiV3(session, method, urlParams, bodyObj);
    }

    // <editor-fold defaultstate="collapsed" desc="通用">
    /**
     * 登录
     *
     * @param operatorID 用户名、工号
     * @param password   密码
     * @return 返回XML字符串
     */
    public static HttpResult<String> login(String operatorID, String password) {
        // The operator ID and password go to the server as plain parameters of the LOGIN command.
        // The stored session is read as it stands before login, so any session fields that request
        // attaches come from that earlier state.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("OperatorID", operatorID);
        params.put("Password", password);
        return requestWithSession(login, params);
    }

    /**
     * 获取数据库标识
     *
     * @return 返回XML字符串
     */
    public static HttpResult<String> getDbIdentifier() {
        // A command with no arguments still sends an empty map, never null. The same pattern
        // repeats in every parameterless getter below.
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_db_identifier, params);
    }

    /**
     * 获取菜式分类
     *
     * @return 返回XML字符串
     */
    public static HttpResult<String> getDishGroups() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_dish_groups, params);
    }

    /**
     * 获取部门
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getDepartmentGroup() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Department groups come through the V2 transport, unlike the dish and table catalogue
        // getters around it, which use requestWithSession.
        return requestWithSessionV2(GET_DEPARTMENT_GROUP, params);
    }

    /**
     * 获取打印组
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getPrintGroup() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSessionV2(GET_PRINT_GROUP, params);
    }
    /**
     * 获取菜品
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getDishes() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_dishes, params);
    }

    /**
     * 获取坐台分类
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getTableGroups() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_table_groups, params);
    }

    /**
     * 获取店内所有的坐台
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getDishTables() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_tables, params);
    }

    /**
     * 获取客户要求备注
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getCustomerRequirements() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_customer_requirements, params);
    }

    /**
     * 获取退菜原因
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getBackReason() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_back_reason, params);
    }

    public static HttpResult<String> getPreorderCancelReasons() {
        // The capacity argument only presizes the empty map; no parameters are sent.
        HashMap<String, Object> params = new HashMap<String, Object>(16);
        return requestWithSessionV2(get_preorder_cancel_reasons, params);
    }
    /**
     * 获取加工方式
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getCookWays() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_cook_ways, params);
    }

    /**
     * 获取加工方式的分组
     *
     * @return 返回字符串
     */
    public static HttpResult<String> getCookWayGroups() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_cook_way_groups, params);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="坐台状态">

    /**
     * 获取坐台状态
     *
     * @param tableGroupID 坐台分组ID
     * @return 返回字符串
     */
    public static HttpResult<String> getTableStatus(String tableGroupID) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The group ID is put even when it is null, so the decision about what a missing group
        // means is left to the server.
        params.put("TableGroupID", tableGroupID);
        return requestWithSession(get_table_status, params);
    }

    /**
     * 开台
     *
     * @param tableNO 台号
     * @param customerNum 人数
     * @param tableCardNO 座台卡
     * @param diningType 就餐类型
     * @return 返回字符串
     */
    public static HttpResult<String> openTable(Session session, String tableNO, String attachedNumber, String vipCardNumber, String customerNum, String tableCardNO
            , String diningType, boolean autoAddDish, String salesManNo) {
        // TableNO, CustomerNum, TableCardNO and SalesManNO are always put, even when null.
        // AttachedNumber and DiningType are added only when non-empty, and VipCardNO only when
        // non-null.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", tableNO);
        if (StringUtil.isNotEmpty(attachedNumber)) {
            params.put("AttachedNumber", attachedNumber);
        }

        params.put("CustomerNum", customerNum);

        params.put("TableCardNO", tableCardNO);

        params.put("SalesManNO", salesManNo);

        // Here the check is for null alone, so an empty card number is still sent as an empty
        // VipCardNO.
        if (vipCardNumber != null) {
            params.put("VipCardNO", vipCardNumber);
        }

        if (StringUtil.isNotEmpty(diningType)) {
            params.put("DiningType", diningType);
        }

        // The boolean is encoded as "1" or "0" because the command API takes flags as strings.
        params.put("AutoAddDish", autoAddDish ? "1" : "0");
        // A null session means the stored one is used. Passing an explicit session lets a caller
        // act under a different login without replacing the stored session.
        if (session == null) {
            return requestWithSession(open_table, params);
        } else {
            return request(session, open_table, params);
        }
    }

    /**
     * 清台
     *
     * @param tableNO 台号
     * @return 返回字符串
     */
    public static HttpResult<String> clearTable(Session session, String tableNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", tableNO);

        // Same null-session fallback as openTable: null uses the stored session, otherwise the
        // given one.
        if (session == null) {
            return requestWithSession(clear_table, params);
        } else {
            return request(session, clear_table, params);
        }
    }

    /**
     * 获取账单信息
     *
     * @param tableNO 台号
     * @return 返回字符串，XML body
     */
    public static HttpResult<String> getBillInfoByTableNO(String tableNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Looks up the bill by table number under the TableNO key. getBillInfoByBillNO sends the
        // same command with BillNO instead.
        params.put("TableNO", tableNO);
        return requestWithSession(get_bill_info, params);
    }

    /**
     * 获取账单信息
     *
     * @param session  会话
     * @param tableNO 台号
     * @return 返回字符串，XML body
     */
    public static HttpResult<String> getBillInfoByTableNO(Session session, String tableNO) {
        // This overload passes its session straight to request with no null fallback, unlike
        // openTable and clearTable.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", tableNO);
        return request(session, get_bill_info, params);
    }

    /**
     * 通过账单号，获取账单
     *
     * @param billNO 账单号
     */
    public static HttpResult<String> getBillInfoByBillNO(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        return requestWithSession(get_bill_info, params);
    }

    public static HttpResult<BillInfo> loadBillInfoByBillNO(String billNO) {
        // An empty or null bill number is refused locally with code -1 and a not-found message, so
        // no request is made. This matters because loadBillInfoList deliberately passes null down
        // the same path.
        if(StringUtil.isEmpty(billNO)){
            return new HttpResult<>(new ReturnCode(-1, "账单不存在"));
        }
        HttpResult<List<BillInfo>> result = loadBillInfoListByBillNO(billNO);
        if (result.isSuccess()) {
            // get(0) cannot fail here: loadBillInfoListByBillNO only succeeds with a non-empty
            // list. If the server returns several bills, only the first is kept.
            return new HttpResult<>(result.getData().get(0));
        }
        // The failure is copied into a result of the other generic type by rebuilding the
        // ReturnCode from the code and message.
        return new HttpResult<>(new ReturnCode(result.getCode(), result.getMsg()));
    }

    public static HttpResult<List<BillInfo>> loadBillInfoList() {
        // Passes a null bill number, so the request carries a null BillNO. Which bills the server
        // returns for that is decided on the server side.
        return loadBillInfoListByBillNO(null);
    }

    private static HttpResult<List<BillInfo>> loadBillInfoListByBillNO(String billNO) {
        // Failures are reported at three levels in this order: the transport result, the XML
        // head's own success flag with its result message, and an empty body list, which is
        // reported as a missing bill with code -1.
        HttpResult<String> result = getBillInfoByBillNO(billNO);
        if (!result.isSuccess()) {
            return new HttpResult<>(new ReturnCode(result.getCode(), result.getMsg()));
        }
        XMLHead head = XMLHead.parse(result.getData());
        if (!head.isSuccess()) {
            return new HttpResult<>(new ReturnCode(-1, head.getResultMsg()));
        }

        // Each body node is mapped onto a BillInfo through XPathUtils. The empty check below is
        // what guarantees the non-empty list loadBillInfoByBillNO relies on.
        List<BillInfo> list = XPathUtils.formatList(BillInfo.class, head.getBodyNodeList());
        if (list.isEmpty()) {
            return new HttpResult<>(new ReturnCode(-1, "账单不存在"));
        }
        return new HttpResult<>(list);
    }
    /**
     * 通过账单号，获取账单
     *
     * @param billNO 账单号
     * @return 返回字符串，XML body
     */
    public static HttpResult<String> getBillInfoByBillNO(Session session, String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        return request(session, get_bill_info, params);
    }

    /**
     * 获取账单的菜式
     *
     * @param billNO 账单号
     * @return 返回字符串，XML Body
     */
    public static HttpResult<String> getBillDishes(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        return requestWithSession(get_bill_dishes, params);
    }

    public static HttpResult<List<PromotionPrice>> getPromotionPrices(String tableNo) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNumber", tableNo);
        // The table number is sent under TableNumber, not TableNO as the other table commands use.
        HttpResult<String> result = requestWithSession(get_promotion_price, params);
        if (!result.isSuccess()) {
            return new HttpResult<>(new ReturnCode(result.getCode(), result.getMsg()));
        }
        String data = result.getData();
        XMLHead head = XMLHead.parse(data);
        if (!head.isSuccess()) {
            return new HttpResult<>(new ReturnCode(-1, head.getResultMsg()));
        }

        // Unlike the bill list, an empty promotion list is returned as success, so callers must
        // handle an empty list.
        List<PromotionPrice> list = XPathUtils.formatList(PromotionPrice.class, head.getBodyNodeList());

        return new HttpResult<>(list);
    }
    public static HttpResult<String> getSoldOutDishList() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Fetches the sold-out dishes; getSoldOutDishListEx sends the _EX variant of the command
        // with the same empty parameters.
        return requestWithSession(get_sold_out_dishs, params);
    }

    public static HttpResult<String> getSoldOutDishListEx() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_sold_out_dishs_ex, params);
    }

    /**
     * 换台
     *
     * @param billNO S单，账单台号
     * @param targetTableNO D单，目标台号
     */
    public static HttpResult<String> changeTable(String billNO, String targetTableNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The first argument is sent as the source table even though it is named billNO, so
        // callers must pass whatever identifier the server expects in SOURCE_TABLE_NO.
        params.put("SOURCE_TABLE_NO", billNO);
        params.put("DEST_TABLE_NO", targetTableNO);
        return requestWithSession(change_table, params);
    }

    public static HttpResult<String> changeTableV2(String billNO, String destTableNO, String destBillNo, String billDishesBh) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The bill and the destination table are always sent. dest_bill_no and bill_dishes_bh are
        // added only when non-empty, so leaving both empty sends just the minimal two-key form.
        params.put("source_bill_no", billNO);
        params.put("dest_table_no", destTableNO);
        if (StringUtil.isNotEmpty(destBillNo)) {
            params.put("dest_bill_no", destBillNo);
        }
        if (StringUtil.isNotEmpty(billDishesBh)) {
            params.put("bill_dishes_bh", billDishesBh);
        }
        return requestWithSessionV2(change_table, params);
    }

    public static HttpResult<String> modifyTable(String billNO, String customerNum, String tableCardNo, String diningType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The bill number travels under TableNO. All four values are put even when null.
        params.put("TableNO", billNO);
        params.put("CustomerNum", customerNum);
        params.put("TableCardNo", tableCardNo);
        params.put("DiningType", diningType);
        return requestWithSession(modify_table, params);
    }

    /**
     * 拼台
     *
     * @param billNO S单，申请人账单台号
     * @param targetTableNO D单，目标台号
     */
    public static HttpResult<String> unionTable(String billNO, String targetTableNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Same key layout as changeTable, but it sends UNION_TABLE: the source identifier and the
        // destination table number.
        params.put("SOURCE_TABLE_NO", billNO);
        params.put("DEST_TABLE_NO", targetTableNO);
        return requestWithSession(union_table, params);
    }

    /**
     * 取消账单
     *
     * @param billNO 台号
     */
    public static HttpResult<String> dropBill(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The argument is sent under the upper-case TABLENO key.
        params.put("TABLENO", billNO);
        return requestWithSession(drop_table, params);
    }

    /**
     * 打印消费单
     *
     * @param billNO 台号
     */
    public static HttpResult<String> printXfd(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TABLENO", billNO);
        // DishesScope is fixed to ALL. DisablePrint is the string form of the negated
        // LocalPrintTicketUtil.canPrintWuxian result for the BILL ticket type, so it is "true"
        // exactly when that check returns false.
        params.put("DishesScope", "ALL");
        params.put("DisablePrint", !LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.BILL) + "");
        return requestWithSession(print_xfd, params);
    }

    /**
     * 打印预结单
     *
     * @param billNO 台号
     */
    public static HttpResult<String> printYjd(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TABLENO", billNO);
        // Same DisablePrint rule as printXfd, but without DishesScope.
        params.put("DisablePrint", !LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.BILL) + "");
        return requestWithSession(print_yjd, params);
    }

    public static HttpResult<String> printYjd(Session session, String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TABLENO", billNO);
        params.put("DisablePrint", !LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.BILL) + "");
        // Explicit-session variant of printYjd with identical parameters; a null session is passed
        // through as is.
        return request(session, print_yjd, params);
    }

    /**
     * 退菜
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     * @param unitIndex 拆分子项序号
     * @param backNum 退菜数量
     * @param backAmount 退菜金额
     * @param backReason 退菜原因
     */
    public static HttpResult<String> deleteDish(Session session, String billNO, String billDishNO, String unitIndex, String backNum, String backAmount, String backReason) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Every value is put as given, including a null unit index, amount or reason. The bill
        // number goes under TableNO, and the quantity goes under BackNUM with that exact casing.
        params.put("TableNO", billNO);
        params.put("DishNO", billDishNO);
        params.put("UnitIndex", unitIndex);
        params.put("BackNUM", backNum);
        params.put("BackAmount", backAmount);
        params.put("Reason", backReason);

        // Same null-session fallback as openTable.
        if (session == null) {
            return requestWithSession(delete_dish, params);
        } else {
            return request(session, delete_dish, params);
        }
    }

    /**
     * 菜式即起
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     */
    public static HttpResult<String> fastTableDish(String billNO, String billDishNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", billNO);
        // A null, empty or whitespace-only dish number is sent as an empty DishNO instead of being
        // left out, so the key is always present.
        if (billDishNO != null && billDishNO.trim().length() > 0)
            params.put("DishNO", billDishNO);
        else params.put("DishNO", "");

        return requestWithSession(fast_table_dish, params);
    }

    /**
     * 菜式起菜
     *
     * @param billNO 账单号
     * @param dishes 菜式列表
     */
    public static HttpResult<String> startCookDish(String billNO, List<BillDish> dishes) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        // One map is added per dish even when its BH is empty; in that case the map is empty. This
        // keeps the list length equal to the dish count. A null or empty dish list sends an empty
        // BillDetailNOList.
        List<Object> detailNoList = new ArrayList<>();
        if (dishes != null && !dishes.isEmpty()) {
            for (BillDish dish : dishes) {
                HashMap<String, String> detailBhMap = new HashMap<>();
                String bh = dish.getBH();
                if (StringUtil.isNotEmpty(bh)) {
                    detailBhMap.put("NO", dish.getBH());
                }
                detailNoList.add(detailBhMap);
            }
        }
        params.put("BillDetailNOList", detailNoList);
        return requestWithSession(start_cook_dish, params);
    }

    /**
     * 修改密码
     *
     * @param newPwd 新密码
     */
    public static HttpResult<String> changePassword(String newPwd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The new password is the only parameter; the current operator is identified by whatever
        // the stored session supplies.
        params.put("NEW_PWD", newPwd);
        return requestWithSession(change_password, params);
    }

    /**
     * 赠送菜品
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     * @param unitIndex 拆分子项序号
     * @param num 赠送数量
     * @param reason 赠送原因
     */
    public static HttpResult<String> presentDish(String billNO, String billDishNO, String unitIndex, String num, String reason) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", billNO);
        params.put("DishNO", billDishNO);
        params.put("UnitIndex", unitIndex);
        params.put("NUM", num);
        // Memo is added only when the reason is non-empty. The other four values are always put.
        if (StringUtil.isNotEmpty(reason))
            params.put("Memo", reason);
        return requestWithSession(present_dish, params);
    }

    /**
     * 取消赠送菜品
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     * @param unitIndex 拆分子项序号
     */
    public static HttpResult<String> cancelPresentDish(String billNO, String billDishNO, String unitIndex) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Removes the present set by presentDish, identified by the same TableNO, DishNO and
        // UnitIndex triple.
        params.put("TableNO", billNO);
        params.put("DishNO", billDishNO);
        params.put("UnitIndex", unitIndex);
        return requestWithSession(cancel_present_dish, params);
    }

    /**
     * 核对时价菜式重量
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     * @param weight 重量
     * @param amount 金额
     */
    public static HttpResult<String> verifyDishWeight(String billNO, String billDishNO, String weight, String amount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Weight and amount are passed through as strings without local checks.
        params.put("TableNO", billNO);
        params.put("DishNO", billDishNO);
        params.put("Weight", weight);
        params.put("Amount", amount);
        return requestWithSession(verify_dish_weight, params);
    }

    public static HttpResult<String> modifyDishPriceQuantityV2(String billNo, String billDishBh, String quantity, String price) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // This is the V2 counterpart of the price and weight edits, using snake_case keys and the
        // bill number instead of a table number.
        params.put("bill_no", billNo);
        params.put("bill_dish_bh", billDishBh);
        params.put("quantity", quantity);
        params.put("price", price);
        return requestWithSessionV2(modify_dish_price_quantity, params);
    }

    /**
     * 确定时价菜式的金额
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     * @param price 价格
     */
    public static HttpResult<String> confirmTempDishPrice(String billNO, String billDishNO, String price) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends the price for a temporary dish; the value is passed through unchanged.
        params.put("TableNO", billNO);
        params.put("DishNO", billDishNO);
        params.put("Price", price);
        return requestWithSession(confirm_temp_dish_price, params);
    }

    /**
     * 手动结束菜品计时
     *
     * @param billNO 账单号
     * @param dishSR 分菜SR
     */
    public static HttpResult<String> stopBillDishTimer(String billNO, String dishSR) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The dish is identified by DishSR, not the DishNO used by the other dish commands.
        params.put("BillNO", billNO);
        params.put("DishSR", dishSR);
        return requestWithSession(stop_dish_timer, params);
    }

    /**
     * 预定客户到店
     *
     * @param tableNO 台号
     * @param cancel 是否是取消到店
     */
    public static HttpResult<String> scheduledArrive(String tableNO, Boolean cancel) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", tableNO);
        // cancel must not be null: the conditional unboxes the Boolean, so a null would throw a
        // NullPointerException here. true is sent as "1" and false as "0".
        params.put("CancelScheduled", cancel ? "1" : "0");
        return requestWithSession(scheduled_arrive, params);
    }

    /**
     * 获取坐台的预定信息
     *
     * @param tableNO 台号
     */
    public static HttpResult<String> getScheduled(String tableNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Uses the upper-case TABLENO key, as dropBill and the print commands do.
        params.put("TABLENO", tableNO);
        return requestWithSession(get_scheduled, params);
    }

    /**
     * 获取系统参数
     */
    public static HttpResult<String> getSystemParam() {
        // Delegates with a null address, which selects the stored session's default server.
        return getSystemParam(null);
    }

    /**
     * 获取系统参数
     *
     * @param serverAddress 传入地址为null则使用默认地址
     */
    public static HttpResult<String> getSystemParam(String serverAddress) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // With no address, the normal session path is used. Otherwise the stored session is
        // combined with the given server address through the address-taking request overload.
        if (serverAddress == null){
            return requestWithSession(get_system_param, params);
        }
        return request(SessionHandler.readSession(), serverAddress, get_system_param, params);
    }

    public static HttpResult<String> realTimeCustomerRequest(String billNO, String tableNO, String content) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A null bill number is sent as an empty string so the BillNO key is always present.
        if (billNO != null) {
            params.put("BillNO", billNO);
        } else {
            params.put("BillNO", "");
        }
        params.put("TableNO", tableNO);
        params.put("Request", content);
        return requestWithSession(realtime_customer_request, params);
    }

    /**
     * 点菜
     *
     * @param tableNO 台号
     * @param cusCount 人数
     * @param bcPrice 服务费
     * @param xs 整单折扣
     * @param sign 签名图片
     * @param dishs 点的菜
     */
    public static HttpResult<String> sendDishList(Session session, String tableNO, String billNO, String billRequest, String cusCount, String bcPrice, String xs, String sign,
            String vipCard, String vipCardPwd, Boolean isModifyPreOrder, List<TakeDishInfo> dishs, boolean disablePrint) {
        // The whole request build runs inside the try, so a null dish list or any exception from a
        // getter comes back as a failed HttpResult built by dealException, not as a thrown
        // exception.
        try {
            // An empty service charge defaults to "0" and an empty whole-bill rate defaults to
            // "1"; for example, empty strings in both send BC "0" and XS "1".
            if (StringUtil.isEmpty(bcPrice))
                bcPrice = "0";
            if (StringUtil.isEmpty(xs))
                xs = "1";

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The order fields sit in a nested Data map under params. The command expects this
            // extra level, unlike the flat maps used elsewhere.
            HashMap<String, Object> Data = new HashMap<String, Object>();
            params.put("Data", Data);
            // TableNO is omitted when null, but BillNO, BillRequest, CustomerCount and Sign are
            // always put, even when null.
            if (tableNO != null) {
                Data.put("TableNO", tableNO);
            }
            Data.put("BillNO", billNO);
            Data.put("BillRequest", billRequest);
            Data.put("CustomerCount", cusCount);
            Data.put("XS", xs);
            Data.put("BC", bcPrice);
            // A null Boolean is sent as "false"; otherwise its value is sent as "true" or "false".
            Data.put("ModifyPreOrder", String.valueOf(isModifyPreOrder == null ? false : isModifyPreOrder));
            Data.put("Sign", sign);
            // By default DisablePrint follows the ORDER ticket check. The disablePrint argument
            // can only force it to "true", never to "false".
            String printParam = !LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.ORDER) + "";
            if (disablePrint) {
                printParam = Boolean.toString(true);
            }
            Data.put("DisablePrint", printParam);
            if (vipCard != null) {
                Data.put("VipCardNO", vipCard);
            }

            if (vipCardPwd != null) {
                Data.put("VipCardPassword", vipCardPwd);
            }

            // The Dishs list is added to Data before it is filled, so each dish appended below
            // ends up in the request. Each element is a one-entry map whose key is Dish.
            List<Object> list = new ArrayList<Object>();
            Data.put("Dishs", list);
            for (TakeDishInfo dishInfo : dishs) {
                HashMap<String, HashMap<String, String>> dishInfoData = new HashMap<>();
                list.add(dishInfoData);
                HashMap<String, String> dishInfoMap = new HashMap<>();
                dishInfoData.put("Dish", dishInfoMap);

                dishInfoMap.put("DishID", dishInfo.getId());
                // The pre-order detail ID, when non-empty, is sent twice, under PreOrderDetailID
                // and under PreOrderDetailId. Both keys are filled from the same getter.
                if (StringUtil.isNotEmpty(dishInfo.getPreOrderDetailID())) {
                    dishInfoMap.put("PreOrderDetailID", dishInfo.getPreOrderDetailID());
                }
                // The count is formatted through BigDecimalDisplay.toString, so the quantity's
                // text form comes from that helper.
                dishInfoMap.put("Amount", BigDecimalDisplay.toString(dishInfo.getCount()));
                dishInfoMap.put("CookWay", dishInfo.getCookWay());
                dishInfoMap.put("PrintFlag", dishInfo.getPrintFlag());
                dishInfoMap.put("DishName", dishInfo.getName());

                if (StringUtil.isNotEmpty(dishInfo.getPreOrderID())) {
                    dishInfoMap.put("PreOrderId", dishInfo.getPreOrderID());
                }

                if (StringUtil.isNotEmpty(dishInfo.getZs())) {
                    dishInfoMap.put("DishZS", dishInfo.getZs());
                }
                if (StringUtil.isNotEmpty(dishInfo.getPreOrderDetailID())) {
                    dishInfoMap.put("PreOrderDetailId", dishInfo.getPreOrderDetailID());
                }
                if (StringUtil.isNotEmpty(dishInfo.getPackagesID())) {
                    dishInfoMap.put("PackagesID", dishInfo.getPackagesID());
                }
                // A temporary dish sends UNIT "0", TmpDish "1" and its own price. A catalogue dish
                // sends its real unit, TmpDish "0" and an empty DishPrice, leaving the price to
                // the server.
                if (dishInfo.isTempDish()) {
                    dishInfoMap.put("UNIT", "0");
                    dishInfoMap.put("TmpDish", "1");
                    dishInfoMap.put("UnitName", dishInfo.getUnitStr());
                    dishInfoMap.put("DishPrice", BigDecimalDisplay.toString(dishInfo.getPrice()));
                } else {
                    dishInfoMap.put("UNIT", dishInfo.getUnit());
                    dishInfoMap.put("TmpDish", "0");
                    dishInfoMap.put("UnitName", dishInfo.getUnitStr());
                    dishInfoMap.put("DishPrice", "");
                }
            }

            // An explicit session takes priority; with no session, the stored one is read.
            if (session != null) {
                return request(session, send_dish_list, params);
            }

            return requestWithSession(send_dish_list, params);
        } catch (Exception e) {
            // The trace is printed, and the failure is still returned as an HttpResult, so callers
            // only see the ReturnCode.
            e.printStackTrace();
            return new HttpResult<String>(dealException(e, send_dish_list));
        }
    }

    /**
     * 取消估清
     *
     * @param list 取消估清的菜式id的集合
     */
    public static HttpResult<String> cancelSoldOutDish(List<CancelSoldOutDish> list) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // list must not be null, because the loop would throw. Each entry becomes a map of the
        // form Dish to ID, and an empty list sends an empty Dishs.
        List<Object> Dishs = new ArrayList<Object>();
        params.put("Dishs", Dishs);
        for (CancelSoldOutDish dishInfo : list) {
            HashMap<String, HashMap<String, String>> dishInfoData = new HashMap<>();
            HashMap<String, String> Dish = new HashMap<>();
            dishInfoData.put("Dish", Dish);
            Dish.put("ID", dishInfo.getID());
            Dishs.add(dishInfoData);
        }
        return requestWithSession(cancel_sold_out_dish, params);
    }

    /**
     * 添加估清
     *
     * @param list 菜式、数量
     */
    public static HttpResult<String> addSoldOutList(SoldOutDish... list) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        List<Object> Dishs = new ArrayList<Object>();
        params.put("Dishs", Dishs);
        // Called with no arguments, the varargs array is empty and an empty Dishs list is sent.
        for (SoldOutDish dishInfo : list) {
            HashMap<String, HashMap<String, String>> dishInfoData = new HashMap<>();
            HashMap<String, String> Dish = new HashMap<>();
            dishInfoData.put("Dish", Dish);
            Dish.put("ID", dishInfo.ID);
            // The quantity goes through toStringTrimZeros, so trailing zeros are dropped from the
            // text sent.
            Dish.put("QTY", BigDecimalDisplay.toStringTrimZeros(dishInfo.QTY));
            Dishs.add(dishInfoData);
        }
        return requestWithSession(add_sold_out_dish, params);
    }

    public static HttpResult<String> getPackages() {
        // The capacity argument only presizes the empty map.
        HashMap<String, Object> params = new HashMap<>(16);
        return requestWithSession(get_packages, params);
    }

    public static HttpResult<String> getTempPackages() {
        // The no-argument form sends PeopleNumber "0" instead of leaving it out; only an explicit
        // null omits the key.
        return getTempPackages(0);
    }

    public static HttpResult<String> getTempPackages(Integer peopleNumber) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A non-null count is sent as its decimal string, for example 4 becomes "4".
        if (peopleNumber != null) {
            params.put("PeopleNumber", String.valueOf(peopleNumber));
        }
        return requestWithSession(get_temp_package_dishs, params);
    }

    public static HttpResult<String> getPackageDishs() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_package_dishs, params);
    }

    public static HttpResult<String> getPayments() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_payments, params);
    }

    public static HttpResult<String> getDiscountCard() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_discount_card, params);
    }

    public static HttpResult<String> getSubmitedPreorder() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        return requestWithSession(get_submited_preorder, params);
    }

    public static HttpResult<String> handlePreOrder(String billNO, String preOrderId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Both IDs are put as given, including null.
        params.put("BillNO", billNO);
        params.put("PreOrderID", preOrderId);
        return requestWithSession(handle_preorder, params);
    }

    public static HttpResult<String> deletePreOrder(String preOrderId, String reason, String reasonType) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The reason text and its type code are sent side by side as given.
        params.put("PreOrderID", preOrderId);
        params.put("Reason", reason);
        params.put("ReasonType", reasonType);
        return requestWithSession(delete_preorder, params);
    }

    public static HttpResult<String> billAddUnionTable(String billNO, List<String> tableNOList) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);

        // Each table number is wrapped as a one-key map of ID to number. tableNOList must not be
        // null, and an empty list sends an empty TableIDs.
        List<HashMap<String, String>> list = new ArrayList<>();
        for (String tableNO : tableNOList) {
            HashMap<String, String> map = new HashMap<>();
            map.put("ID", tableNO);
            list.add(map);
        }
        params.put("TableIDs", list);

        return requestWithSession(bill_add_union_table, params);
    }

    public static HttpResult<String> billRemoveUnionTable(String billNO, List<String> tableNOList) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);

        // Same ID-map list shape as billAddUnionTable, but sent with the remove command.
        List<HashMap<String, String>> list = new ArrayList<>();
        for (String tableNO : tableNOList) {
            HashMap<String, String> map = new HashMap<>();
            map.put("ID", tableNO);
            list.add(map);
        }
        params.put("TableIDs", list);

        return requestWithSession(bill_remove_union_table, params);
    }

    public static HttpResult<String> getBillUnionTable(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The bill number is the only parameter.
        params.put("BillNO", billNO);

        return requestWithSession(get_bill_union_table, params);
    }

    /**
     * 设置账单的折扣卡
     */
    public static HttpResult<String> setDiscountCard(String billNO, String cardNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The bill number is sent under TABLENO, as in the print commands.
        params.put("TABLENO", billNO);
        params.put("CardNO", cardNO);
        return requestWithSession(discount, params);
    }

    public static HttpResult<String> setDiscountCard(Session session, String billNO, String cardNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TABLENO", billNO);
        params.put("CardNO", cardNO);
        // Explicit-session form with the same parameters as setDiscountCard; the session is passed
        // through unchanged.
        return request(session, discount, params);
    }

    public static HttpResult<String> setPayment(String billNO, String paymentNO, String amount, String outTradeNo, String signPicture) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // OutTradeNo and SignaturePicture are added only when non-empty. The bill, the payment
        // account and Amount are always sent.
        params.put("TABLENO", billNO);
        params.put("PaymentAccount", paymentNO);
        if (StringUtil.isNotEmpty(outTradeNo)) {
            params.put("OutTradeNo", outTradeNo);
        }
        if (StringUtil.isNotEmpty(signPicture)) {
            params.put("SignaturePicture", signPicture);
        }
        params.put("Amount", amount);
        return requestWithSession(set_bill_payment, params);
    }

    public static HttpResult<String> useGroupBuyCoupon(String billNO, String paymentBh, Integer count) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        params.put("SubjectNO", paymentBh);
        // The count is put as an Integer object, not a string, so its encoding is left to the
        // transport.
        params.put("Qty", count);
        return requestWithSession(use_group_buy_coupon, params);
    }

    /**
     * 快结
     */
    public static HttpResult<String> quickCheckout(Session session, String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        // Quick "1" marks the fast path on the shared CHECKOUT command. DisablePrint follows the
        // CHECKOUT ticket check, and a null session falls back to the stored one.
        params.put("Quick", "1");
        params.put("DisablePrint", (!LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.CHECKOUT)) + "");
        if (session == null)
            return requestWithSession(checkout, params);
        else
            return request(session, checkout, params);
    }

    public static HttpResult<String> checkout(Session session, String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        // Identical to quickCheckout except that Quick is "0".
        params.put("Quick", "0");
        params.put("DisablePrint", (!LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.CHECKOUT)) + "");
        if (session == null) {
            return requestWithSession(checkout, params);
        } else {
            return request(session, checkout, params);
        }
    }

    public static HttpResult<String> printDishNote(String billNO, String dishSR, String note) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The note is tied to a dish by DishSR within the bill.
        params.put("BillNO", billNO);
        params.put("DishSR", dishSR);
        params.put("Note", note);
        return requestWithSession(print_dish_note, params);
    }

    public static HttpResult<String> clearingAccountSummary() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends CLEARING_ACCOUNT_SUMMARY with no parameters.
        return requestWithSession(clearing_account_summary, params);
    }

    public static HttpResult<String> getMyShroffedBill() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends MY_SHROFFED_BILL with no parameters; no operator is named in the map itself.
        return requestWithSession(my_shroffed_bill, params);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="特殊功能">

    /**
     * 检测新的服务器地址是否可用
     */
    public static HttpResult<String> checkNewServerAddress(String serverAddress) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Probes an address by sending the lightweight GET_DB_IDENTIFIER command to it with the
        // stored session. A successful result shows that the address answers that command.
        return request(SessionHandler.readSession(), serverAddress, get_db_identifier, params);
    }

    public static HttpResult<String> readDishImageList() {//读取菜式图片列表
        // Fetches a static file below the server base URL rather than a command, so no session or
        // parameters are involved.
        String method = "DishImages/Files.xml";
        String s = ServerAddressUtils.getServerBaseURL() + method;
        String result;
        try {
            result = request(s, null, null);
            return new HttpResult<>(result);
        } catch (Exception e) {
            // The exception message and the relative file path are passed to dealException to
            // build the failed result.
            return new HttpResult<>(dealException(e, e.getMessage(), method));
        }
    }

    public static HttpResult<String> readAdImageList() {//读取广告图片列表
        // Same static-file fetch as readDishImageList, pointed at the ad image list.
        String method = "AdImage/Files.xml";
        String s = ServerAddressUtils.getServerBaseURL() + method;
        String result;
        try {
            result = request(s, null, null);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, e.getMessage(), method));
        }
    }

    public static Integer getIOrderFinalApkVersionCode() {
        // Shortcut for the type "v"; it reads apk/v.xml under the server base URL.
        return getFinalApkVersionCode("v");
    }

    public static Integer getFinalApkVersionCode(String type) {
        String s = ServerAddressUtils.getServerBaseURL() + "apk/" + type + ".xml";
        String versionCode;
        try {
            // The DOTALL, case-insensitive pattern keeps only the digits quoted after
            // android:versionCode. If the attribute is absent, replaceAll leaves the whole text
            // unchanged and Integer.valueOf then throws.
            versionCode = request(s, null, null).replaceAll("(?si)^.*?android:versionCode=\"([0-9]+)\".*$", "$1");
            return Integer.valueOf(versionCode);
        } catch (Exception e) {
            // Any failure, whether network, a missing attribute or a non-numeric value, is
            // returned as -1, so callers can compare the result against a real code.
            return -1;
        }
    }

    public static String getCpffBgURL() {
        // The URL is built from the current server base URL on every call, so a changed server
        // address is picked up.
        return ServerAddressUtils.getServerBaseURL() +
                "cpff_bg.jpg";
    }

    public static int readCpffBgLength() throws IOException {
        // Reports the HTTP content length of that image, as given by
        // HttpURLConnectionUtil.getContentLength; IOException is passed to the caller.
        String serverUrl = getCpffBgURL();
        return HttpURLConnectionUtil.getContentLength(serverUrl);
    }

    public static InputStream openUrl(String url) throws IOException {
        // Thin pass-through; the caller owns the returned stream and must close it.
        return HttpURLConnectionUtil.openUrl(url);
    }

    /**
     * 菜式签名
     *
     * @param billNO 台号
     * @param billDishNO 账单菜式编号
     */
    public static HttpResult<String> signDish(String billNO, String billDishNO) {
        // Reads the stored session once and reuses the explicit-session overload.
        Session session = SessionHandler.readSession();
        return signDish(session, billNO, billDishNO);
    }

    /**
     * 菜式签名
     *
     * @param session 会话
     * @param tableNO 台号
     * @param billDishNO 账单菜式编号
     */
    public static HttpResult<String> signDish(Session session, String tableNO, String billDishNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TableNO", tableNO);
        // Same blank-to-empty DishNO rule as fastTableDish, so the key is always sent.
        if (billDishNO != null && billDishNO.trim().length() > 0)
            params.put("DishNO", billDishNO);
        else params.put("DishNO", "");

        // No null fallback here: the given session goes straight to request.
        return request(session, sign_dish, params);
    }

    /**
     * 菜式批量签名
     *
     * @param billNO 账单号
     * @param dishes 菜式
     */
    public static HttpResult<String> batchSignDish(String billNO, List<BillDish> dishes) {
        Session session = SessionHandler.readSession();
        // Builds the same BillDetailNOList as startCookDish, with one map per dish and empty maps
        // for blank BH values, but sends BATCH_SIGN_DISH under a session read at the start.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNO);
        List<Object> detailNoList = new ArrayList<>();
        if (dishes != null && !dishes.isEmpty()) {
            for (BillDish dish : dishes) {
                HashMap<String, String> detailBhMap = new HashMap<>();
                String bh = dish.getBH();
                if (StringUtil.isNotEmpty(bh)) {
                    detailBhMap.put("NO", dish.getBH());
                }
                detailNoList.add(detailBhMap);
            }
        }
        params.put("BillDetailNOList", detailNoList);
        return request(session, batch_sign_dish, params);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="会员">

    public static HttpResult<String> getVipCustomer(Session session, String cardNumber) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The card number is sent under CustomerNo, and the lookup uses the session passed in.
        params.put("CustomerNo", cardNumber);
        return request(session, get_vip_customer, params);
    }

    public static HttpResult<String> getCustomerResentBill(String customerNo) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Fetches a customer's recent bills; the number is sent as given.
        params.put("CustomerNo", customerNo);
        return requestWithSession(get_customer_recent_bill, params);
    }

    public static HttpResult<String> updateCustomerRemark(String customerNo, String remark) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("CustomerNo", customerNo);
        // Remark and label updates each send the customer number plus one text field.
        params.put("Remark", remark);
        return requestWithSession(update_customer_remark, params);
    }

    public static HttpResult<String> updateCustomerLabel(String customerNo, String label) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("CustomerNo", customerNo);
        params.put("Label", label);
        return requestWithSession(update_customer_label, params);
    }

    public static HttpResult<String> searchVipCustomer(Session session, String keyword) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Free-text search under Keyword, sent with the session passed in.
        params.put("Keyword", keyword);
        return request(session, search_vip_customer, params);
    }

    public static HttpResult<String> payInVipCard(Session session, String billNo, String cardNo, BigDecimal amount
            , String pwd) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNo);
        params.put("CardNO", cardNo);
        // Amount is put as a BigDecimal object. Password is added only when non-null, so an empty
        // password is still sent.
        params.put("Amount", amount);
        if (pwd != null) {
            params.put("Password", pwd);
        }
        return request(session, vip_pay, params);
    }

    public static HttpResult<String> cancelVipPay(Session session, String billNo, String cardNo) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("BillNO", billNo);
        params.put("CardNO", cardNo);
        // Cancels a card payment on a bill, identified by the bill and card numbers.
        return request(session, cancel_vip_pay, params);
    }

    // </editor-fold>
    public static HttpResult<String> getQueueInfo() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A null session is passed straight to request instead of reading the stored one; how
        // request treats a null session is decided there.
        return request(null, get_queue_info, params);
    }

    public static HttpResult<String> idLogin(String idCardNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends only the ID card number; no password is involved.
        params.put("IDCardNO", idCardNO);
        return requestWithSession(id_login, params);
    }

    public static HttpResult<String> bindVipCustomerTelephone(String CardNO, String telephone) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("CardNO", CardNO);
        // Links a phone number to a card; both values are sent as given.
        params.put("Telephone", telephone);
        return requestWithSession(bind_vip_customer_telephone, params);
    }

    public static HttpResult<String> getPreOrdersV2(String version) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("from", version);
        // A from value of "0" asks for status "1", and every other value, including null, asks for
        // status "-1". The from value itself is always sent.
        if ("0".equals(version)) {
            params.put("status", "1");
        } else {
            params.put("status", "-1");
        }
        return requestWithSessionV2(get_preorder, params);
    }

    /**
     * 获取并发送日志文件到服务器
     *
     * @param dir 日志目录
     */
    public static void sendLogs(File dir) {
        // A null directory, or a null result from listFiles (not a directory or an I/O error),
        // makes the call do nothing.
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                HttpResult<String> result;
                for (File f : files) {
                    result = sendLogFile(f);
                    // A file is deleted only after both the transport and the server's XML head
                    // report success. Files that fail stay on disk and are sent again on the next
                    // call. The return value of delete is not checked.
                    if (result.isSuccess()) {
                        XMLHead head = XMLHead.parse(result.getData());
                        if (head.isSuccess()) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    private static HttpResult<String> sendLogFile(File file) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The file name and its whole UTF-8 text are sent in one request.
        params.put("FileName", file.getName());
        String content;
        try {
            content = FileUtils.readFileToString(file, "utf-8");
        } catch (IOException e) {
            // If reading fails, the literal text NULL is sent as the content, and sendLogs will
            // delete the file if the server accepts that request.
            content = "NULL";
            e.printStackTrace();
        }
        params.put("Content", content);
        return requestWithSession(send_log_file, params);
    }

    // <editor-fold defaultstate="collapsed" desc="获取system param">

    public static SystemParam getSystemParamO() {
        // Combines getSystemParam with XML parsing. A transport failure or an unsuccessful head
        // returns null, so callers cannot tell these failures apart.
        HttpResult<String> result = getSystemParam();
        if (result.isSuccess()) {
            XMLHead head = XMLHead.parse(result.getData());
            if (head.isSuccess()) {
                // The body nodes are mapped onto a single SystemParam object.
                return XPathUtils.format(SystemParam.class, head.getBodyNodeList());
            }
        }
        return null;
    }

    public static HttpResult<String> getPay2dCode(String billNo, String subjectCode, String amount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The amount is sent under fee, with the payment subject under subject_no, in snake_case
        // for the V2 transport.
        params.put("bill_no", billNo);
        params.put("subject_no", subjectCode);
        params.put("fee", amount);
        return requestWithSessionV2(get_pay_qr_code, params);
    }

    public static HttpResult<String> authPay(String billNo, String subjectCode, String authCode, String amount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Same keys as getPay2dCode plus auth_code, the code collected from the payer.
        params.put("bill_no", billNo);
        params.put("subject_no", subjectCode);
        params.put("auth_code", authCode);
        params.put("fee", amount);
        return requestWithSessionV2(auth_pay, params);
    }

    public static HttpResult<String> queryPayState(String billNO, String subjectNO) { //查询第三方支付的结果
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Asks the server to refresh the stored third-party payment status for the bill and
        // subject, using update_online_payment_status.
        params.put("bill_no", billNO);
        params.put("subject_no", subjectNO);
        return requestWithSessionV2(update_online_payment_status, params);
    }

    public static HttpResult<String> closeThirdPayOrder(String billNO, String subjectNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Closes the third-party order for the bill and subject; the command string is sent
        // exactly as declared.
        params.put("bill_no", billNO);
        params.put("subject_no", subjectNO);
        return requestWithSessionV2(close_thrid_pay_order, params);
    }

    public static HttpResult<String> getReport(String deviceType, PrintTicketType reportType, String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // bill_no is added only when non-empty. The order of the puts matters: getAttachParams is
        // merged after report_type and can replace it, while data_type "jpg" and device_type are
        // put last and therefore always win.
        if (StringUtil.isNotEmpty(billNO)) {
            params.put("bill_no", billNO);
        }
        params.put("report_type", reportType.getRequestType());
        params.putAll(reportType.getAttachParams());
        params.put("data_type", "jpg");
        params.put("device_type", deviceType);
        return requestWithSessionV2(get_report, params);
    }

    public static HttpResult<String> cancelCheckout(String billNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Reverses a checkout for the given bill through the V2 transport.
        params.put("bill_no", billNO);
        return requestWithSessionV2(cancel_checkout, params);
    }

    public static HttpResult<String> shift() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // DisablePrint follows the SHIFT ticket check, with the same string encoding as the other
        // print-controlled commands.
        params.put("DisablePrint", (!LocalPrintTicketUtil.canPrintWuxian(PrintTicketType.SHIFT)) + "");
        return requestWithSessionV2(shift, params);
    }

    public static HttpResult<String> bindVip(String billNO, String cardNO) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Attaches a membership card to a bill; both values go in snake_case.
        params.put("bill_no", billNO);
        params.put("card_no", cardNO);
        return requestWithSessionV2(bind_vip, params);
    }

    public static HttpResult<String> checkPermission(String permission) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Asks the server whether the current session may use the named permission.
        params.put("permission", permission);
        return requestWithSessionV2(check_permission, params);
    }

    public static HttpResult<String> updateDishImage(String dishNo, String imageBase64) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The image is sent inline as base64 text in the parameters; the size is not checked
        // locally.
        params.put("dish_no", dishNo);
        params.put("image_base64", imageBase64);
        return requestWithSessionV2(update_dish_image, params);
    }

    public static HttpResult<String> useCoupon(String billNumber, String couponNumber, String couponAccount, Integer useCount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bill_no", billNumber);
        params.put("coupon_no", couponNumber);
        // coupon_account is added only when non-empty, and coupon_quantity only when non-null. It
        // is put as an Integer.
        if (StringUtil.isNotEmpty(couponAccount)) {
            params.put("coupon_account", couponAccount);
        }
        if (useCount != null) {
            params.put("coupon_quantity", useCount);
        }
        return requestWithSessionV2(use_coupon, params);
    }

    public static HttpResult<String> cancelUseCoupon(String billNumber, String couponAccount) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // An empty account omits coupon_account, leaving the bill number alone to identify which
        // coupon use to cancel.
        params.put("bill_no", billNumber);
        if (StringUtil.isNotEmpty(couponAccount)) {
            params.put("coupon_account", couponAccount);
        }
        return requestWithSessionV2(cancel_use_coupon, params);
    }

    public static HttpResult<String> getBillConsumer(String billNumber) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Reads the consumer breakdown of a bill.
        params.put("bill_no", billNumber);
        return requestWithSessionV2(get_bill_consumer, params);
    }

    public static HttpResult<String> setBillConsumer(String billNumber, List<BillConsumer> consumers) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("bill_no", billNumber);
        List<Object> consumerList = new ArrayList<>();
        // Each consumer becomes a map of consumer to its type and num fields. consumers must not
        // be null, and an empty list sends an empty consumers list.
        for (BillConsumer consumer : consumers) {
            HashMap<String, Object> fieldMap = new HashMap<String, Object>();
            fieldMap.put("consumer_type", consumer.getType());
            fieldMap.put("num", consumer.getCount());
            HashMap<String, HashMap<String, Object>> consumerMap = new HashMap<>();
            consumerMap.put("consumer", fieldMap);
            consumerList.add(consumerMap);
        }
        params.put("consumers", consumerList);
        return requestWithSessionV2(set_bill_consumer, params);
    }

    public static HttpResult<String> getConsumerSummary(String startDate, String endDate) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The date strings are sent as given, with no format check here.
        params.put("start_date", startDate);
        params.put("end_date", endDate);
        return requestWithSessionV2(get_consumer_summary, params);
    }

    public static HttpResult<String> getCustomerFavoriteDishes(String customerNo) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Favourite dishes of a customer through the upper-case command path.
        params.put("CustomerNo", customerNo);
        return requestWithSession(get_vip_favorite_dishes, params);
    }

    // </editor-fold>

    /**
     * 获取操作员信息
     *
     * @param account  用户名
     * @param password 密码
     */
    public static HttpResult<String> loadOperatorInfo(String account, String password) {
        // Sends the account and password directly; the stored session still goes along through
        // requestWithSessionV2.
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("account", account);
        params.put("password", password);
        return requestWithSessionV2(get_operator_info, params);
    }

    public static HttpResult<String> getMealSection() {
        // Presized empty map; no parameters are needed for the meal sections.
        HashMap<String, Object> params = new HashMap<>(2);
        return requestWithSessionV2(get_meal_section, params);
    }

    public static HttpResult<String> getReserveType() {
        // Presized empty map; the reserve types take no parameters.
        HashMap<String, Object> params = new HashMap<>(2);
        return requestWithSessionV2(get_reserve_type, params);
    }

    public static HttpResult<String> getReserveByMealSection(String account, String password,
                                                             String workDate, Integer mealSectionNo) {
        // The meal section number is put as an Integer, or null, and the work date as given.
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("account", account);
        params.put("password", password);
        params.put("work_date", workDate);
        params.put("meal_section_no", mealSectionNo);
        return requestWithSessionV2(get_reserve_by_meal_section, params);
    }

    public static HttpResult<String> getReserve(String account, String password, int id) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("account", account);
        params.put("password", password);
        // The reserve id is put as an int.
        params.put("id", id);
        return requestWithSessionV2(get_reserve, params);
    }

    public static HttpResult<String> addReserve(String account, String password, boolean sendSms, Reserve reserve, List<ReserveTable> tables) {
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("account", account);
        params.put("password", password);
        // send_sms is put as a boolean object. Each table is wrapped as a map of table to
        // table_no, and tables must not be null.
        params.put("send_sms", sendSms);
        List<Object> tableList = new ArrayList<>();
        for (ReserveTable table : tables) {
            HashMap<String, HashMap<String, Object>> tableMap = new HashMap<>();
            HashMap<String, Object> tableFieldMap = new HashMap<>(4);
            tableFieldMap.put("table_no", table.getTable_no());
            tableMap.put("table", tableFieldMap);
            tableList.add(tableMap);
        }
        params.put("tables", tableList);
        HashMap<String, Object> reserveFieldMap = new HashMap<>();
        // The reserve fields are copied one by one into the reserve map, so a field added to
        // Reserve is not sent until it is listed here.
        reserveFieldMap.put("telephone", reserve.getTelephone());
        reserveFieldMap.put("arrive_time", reserve.getArrive_time());
        reserveFieldMap.put("customer_num", reserve.getCustomer_num());
        reserveFieldMap.put("customer_name", reserve.getCustomer_name());
        reserveFieldMap.put("customer_sex", reserve.getCustomer_sex());
        reserveFieldMap.put("reserve_type_no", reserve.getReserve_type_no());
        reserveFieldMap.put("meal_section_no", reserve.getMeal_section_no());
        reserveFieldMap.put("deposit_no", reserve.getDeposit_no());
        reserveFieldMap.put("deposit_amount", reserve.getDeposit_amount());
        reserveFieldMap.put("remark", reserve.getRemark());
        reserveFieldMap.put("request", reserve.getRequest());
        reserveFieldMap.put("customer_no", reserve.getCustomer_no());
        reserveFieldMap.put("vipcard_no", reserve.getVipcard_no());
        reserveFieldMap.put("print_flag", reserve.getPrint_flag());
        // The sales number is added only when non-null and goes under the key sale_no.
        if (reserve.getSales_no() != null) {
            reserveFieldMap.put("sale_no", reserve.getSales_no());
        }
        params.put("reserve", reserveFieldMap);
        return requestWithSessionV2(add_reserve, params);
    }

    public static HttpResult<String> updateReserve(String account, String password, boolean sendSms, Reserve reserve, List<ReserveTable> tables) {
        // Same layout as addReserve, but the reserve map also carries the id that selects the
        // booking to update.
        HashMap<String, Object> params = new HashMap<>(4);
        params.put("account", account);
        params.put("password", password);
        params.put("send_sms", sendSms);
        List<Object> tableList = new ArrayList<>();
        for (ReserveTable table : tables) {
            HashMap<String, HashMap<String, Object>> tableMap = new HashMap<>();
            HashMap<String, Object> tableFieldMap = new HashMap<>(4);
            tableFieldMap.put("table_no", table.getTable_no());
            tableMap.put("table", tableFieldMap);
            tableList.add(tableMap);
        }
        params.put("tables", tableList);
        HashMap<String, Object> reserveFieldMap = new HashMap<>();
        reserveFieldMap.put("id", reserve.getId());
        reserveFieldMap.put("telephone", reserve.getTelephone());
        reserveFieldMap.put("arrive_time", reserve.getArrive_time());
        reserveFieldMap.put("customer_num", reserve.getCustomer_num());
        reserveFieldMap.put("customer_name", reserve.getCustomer_name());
        reserveFieldMap.put("customer_sex", reserve.getCustomer_sex());
        reserveFieldMap.put("reserve_type_no", reserve.getReserve_type_no());
        reserveFieldMap.put("meal_section_no", reserve.getMeal_section_no());
        reserveFieldMap.put("deposit_no", reserve.getDeposit_no());
        reserveFieldMap.put("deposit_amount", reserve.getDeposit_amount());
        reserveFieldMap.put("remark", reserve.getRemark());
        reserveFieldMap.put("request", reserve.getRequest());
        reserveFieldMap.put("customer_no", reserve.getCustomer_no());
        reserveFieldMap.put("vipcard_no", reserve.getVipcard_no());
        reserveFieldMap.put("print_flag", reserve.getPrint_flag());
        // In this method the sales number goes under the key sales_no, again only when non-null.
        if (reserve.getSales_no() != null) {
            reserveFieldMap.put("sales_no", reserve.getSales_no());
        }
        params.put("reserve", reserveFieldMap);
        return requestWithSessionV2(update_reserve, params);
    }

    public static HttpResult<String> cancelReserve(String account, String password, int id, String reason, boolean send_sms) {
        HashMap<String, Object> params = new HashMap<>(4);
        // Cancels booking id with a reason; send_sms is put as a boolean object.
        params.put("account", account);
        params.put("password", password);
        params.put("id", id);
        params.put("reason", reason);
        params.put("send_sms", send_sms);
        return requestWithSessionV2(cancel_reserve, params);
    }

    public static HttpResult<String> getReserveStatistics(String account, String password) {
        HashMap<String, Object> params = new HashMap<>(4);
        // Only the credentials are sent; the statistics scope is decided by the server.
        params.put("account", account);
        params.put("password", password);
        return requestWithSessionV2(get_reserve_statistics, params);
    }

    public static HttpResult<String> searchCustomer(String operatorID, String password, String keyword) {
        HashMap<String, Object> params = new HashMap<>(5);
        // Customer search on the command API carries the operator credentials in its own
        // parameters.
        params.put("OperatorID", operatorID);
        params.put("Password", password);
        params.put("Keyword", keyword);
        return requestWithSession(search_customer, params);
    }

    public static HttpResult<String> setReserveDish(String reserveId, BigDecimal bcAmount, String operatorId, String password, List<ReserveDish> dishes) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ReserveId", reserveId);
        params.put("OperatorID", operatorId);
        params.put("Password", password);
        // BcAmount is added only when non-null. Each dish's public fields are copied into a map
        // wrapped under ReserveDish, and dishes must not be null.
        if (bcAmount != null) {
            params.put("BcAmount", bcAmount);
        }
        List<Object> dishList = new ArrayList<>();
        for (ReserveDish dish : dishes) {
            HashMap<String, Object> fieldMap = new HashMap<String, Object>();
            fieldMap.put("DishName", dish.DishName);
            fieldMap.put("DishNo", dish.DishNo);
            fieldMap.put("SetMealNo", dish.SetMealNo);
            fieldMap.put("SetMealSerial", dish.SetMealSerial);
            fieldMap.put("Price", dish.Price);
            fieldMap.put("Amount", dish.Amount);
            fieldMap.put("Quantity", dish.Quantity);
            fieldMap.put("Unit", dish.Unit);
            fieldMap.put("IsTempDish", dish.IsTempDish);
            fieldMap.put("PrintFlag", dish.PrintFlag);
            fieldMap.put("CookWay", dish.CookWay);
            HashMap<String, HashMap<String, Object>> consumerMap = new HashMap<>();
            consumerMap.put("ReserveDish", fieldMap);
            dishList.add(consumerMap);
        }
        params.put("ReserveDishes", dishList);
        return requestWithSession(set_reserve_dish, params);
    }

    public static HttpResult<String> getReserveDishes(String reserveId, String operatorId, String password) {
        HashMap<String, Object> params = new HashMap<>();
        // Fetches the dishes of a booking with the same ReserveId and credential keys that
        // setReserveDish uses.
        params.put("ReserveId", reserveId);
        params.put("OperatorID", operatorId);
        params.put("Password", password);
        return requestWithSession(get_reserve_dish, params);
    }

    /* 获取广告列表 */
    public static String getADList() {
        // Posts one fixed placement-name pair to a fixed ad endpoint directly through
        // HttpURLConnectionUtil, bypassing the session and server address.
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("adPlaceName", "点菜宝首页"));
        try {
            String result = HttpURLConnectionUtil.request("https://pos.vendor.example/ad/list", pairs);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and returns null, so callers must treat null as "no list".
            return null;
        }
    }

    /* 停止菜品计时 */
    public static HttpResult<String> stopCookDish(String billNo, String account, String password) {
        HashMap<String, Object> params = new HashMap<>();
        // The bill plus operator credentials are sent under the upper-case STOP_COOK_DISH command.
        params.put("BillNO", billNo);
        params.put("OperatorID", account);
        params.put("Password", password);
        return requestWithSession(stop_cook_dish, params);
    }

    //<editor-fold defaultstate="collapsed" desc="v3部分接口">

    public static HttpResult<CustomerInfo> getCustomer(String telephone) {
        Map<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        Method method = GetCustomer;
        try {
            // The JSON response is decoded straight into CustomerInfo.
            CustomerInfo customerInfo = GsonUtil.fromJson(requestApiV3(method, params), CustomerInfo.class);
            return new HttpResult<>(customerInfo);
        } catch (Exception e) {
            // A V3 error with status "400" is turned into a successful result with null data,
            // meaning no such customer. Every other failure goes through dealException.
            if (e instanceof ServerExceptionV3Api) {
                ServerExceptionV3Api v3e = (ServerExceptionV3Api) e;
                if ("400".equals(v3e.getStatus())) {
                    // 状态400时按无此客户处理，返回空数据
                    return new HttpResult<>((CustomerInfo) null);
                }
            }
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> getBookingInvitationUrl(Integer reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", String.valueOf(reserveId));
        Method method = GetBookingInvitationUrl;
        try {
            Map<String, String> dataMap = GsonUtil.toStringMap(requestApiV3(method, params));
            // The booking id goes out as its decimal string, or as "null" if it is null. Only the
            // url entry of the response map is returned, and it is null if that entry is absent.
            return new HttpResult<>(dataMap.get("url"));
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> getBookingDishUrl(Integer reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", String.valueOf(reserveId));
        Method method = GetBookingDishUrl;
        try {
            // Same request and response shape as getBookingInvitationUrl, on the dish-link path.
            Map<String, String> dataMap = GsonUtil.toStringMap(requestApiV3(method, params));
            return new HttpResult<>(dataMap.get("url"));
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<Void> sendBookingSms(Integer reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", String.valueOf(reserveId));
        Method method = SendBookingSms;
        try {
            // The response body is ignored; reaching the next line without an exception counts as
            // success, which is returned as an empty HttpResult.
            requestApiV3(method, params);
            return new HttpResult<>();
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<Void> sendHangupSms(String telephone) {
        Map<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        Method method = SendHangupSms;
        try {
            // Same success rule as sendBookingSms, keyed by telephone.
            requestApiV3(method, params);
            return new HttpResult<>();
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> listDishPresentReason() {
        Map<String, String> params = new HashMap<>();
        Method method = DishPresentReasonList;
        try {
            // Returns the raw JSON text without decoding it.
            String result = requestApiV3(method, params);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<List<AutoAddDish>> getTableAutoAddDishList() {
        Map<String, String> params = new HashMap<>();
        Method method = TableAutoAddDishList;
        try {
            // The JSON array is decoded into a list of AutoAddDish.
            return new HttpResult<>(GsonUtil.toList(requestApiV3(method, params), AutoAddDish.class));
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<AddReserveDepositResult> addReserveDeposit(String reserveId, String subjectCode, BigDecimal amount, String paperSerialNumber, String remark) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", reserveId);
        params.put("subjectCode", subjectCode);
        // amount must not be null: toString runs before the try, so a NullPointerException would
        // reach the caller instead of becoming a failed result. The other values are put as given,
        // including null.
        params.put("amount", amount.toString());
        params.put("paperSerialNumber", paperSerialNumber);
        params.put("remark", remark);
        Method method = AddReserveDeposit;
        try {
            AddReserveDepositResult result = GsonUtil.fromJson(requestApiV3(method, params), AddReserveDepositResult.class);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<AddReserveDepositResult> queryReserveDeposit(String reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", reserveId);
        Method method = QueryReserveDeposit;
        try {
            // The query response has the same JSON shape as an add result, so it is decoded into
            // AddReserveDepositResult.
            AddReserveDepositResult result = GsonUtil.fromJson(requestApiV3(method, params), AddReserveDepositResult.class);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> cancelReserveDeposit(String reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", reserveId);
        Method method = CancelReserveDeposit;
        try {
            // Returns the raw response text on success.
            String result = requestApiV3(method, params);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }


    public static HttpResult<String> getBookingSms(Integer reserveId) {
        Map<String, String> params = new HashMap<>();
        params.put("bookingNumber", String.valueOf(reserveId));
        Method method = BookingGetSms;
        try {
            // Returns the booking's SMS data as raw text.
            String result = requestApiV3(method, params);
            return new HttpResult<>(result);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<List<SalesMan>> getSalesmanList() {
        Map<String, String> params = new HashMap<>();
        Method method = UsersSalesman;
        try {
            // The JSON array is decoded into SalesMan entries.
            return new HttpResult<>(GsonUtil.toList(requestApiV3(method, params), SalesMan.class));
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<Integer> queryCouponCanUseCount(String accountCode, String couponNumber) {
        Map<String, String> params = new HashMap<>();

        params.put("couponNumber", couponNumber);
        // accountCode is added only when non-null, while couponNumber is always put. The response
        // is decoded as a bare JSON integer.
        if (accountCode != null) {
            params.put("accountCode", accountCode);
        }
        Method method = QueryCouponCanUseCount;
        try {
            String responseJson = requestApiV3(method, params);
            Integer resultCount = GsonUtil.fromJson(responseJson, Integer.class);
            return new HttpResult<>(resultCount);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> returnBillDishes(String billNumber, boolean backToBroken, String reason, List<BackGiftBillDishItem> items) {
        // A stored session is required: its operator ID is read before the try, so a failure here
        // is not turned into an HttpResult.
        Session session = SessionHandler.readSession();
        Map<String, String> params = new HashMap<>();
        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("billNumber", billNumber);
        bodyParams.put("operatorNumber", session.getOperatorID());
        bodyParams.put("reason", reason);
        // The URL parameter map stays empty and everything travels in the body object. loss is
        // sent as "true" or "false", and items are passed as objects for the transport to
        // serialise.
        bodyParams.put("loss", String.valueOf(backToBroken));
        bodyParams.put("items", items);
        Method method = ReturnBillDishes;
        try {
            // Passing the body map selects the overload of requestApiV3 that sends a request body.
            String responseJson = requestApiV3(method, params, bodyParams);
            return new HttpResult<>(responseJson);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> presentBillDishes(String billNumber, String reason, List<BackGiftBillDishItem> items) {
        // Same body layout as returnBillDishes without the loss flag; the operator comes from the
        // stored session.
        Session session = SessionHandler.readSession();
        Map<String, String> params = new HashMap<>();
        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("billNumber", billNumber);
        bodyParams.put("operatorNumber", session.getOperatorID());
        bodyParams.put("reason", reason);
        bodyParams.put("items", items);
        Method method = PresentBillDishes;
        try {
            String responseJson = requestApiV3(method, params, bodyParams);
            return new HttpResult<>(responseJson);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> updateCookFlagBillDishes(String billNumber, String cookFlag, List<String> billDishIdList) {
        Session session = SessionHandler.readSession();
        Map<String, String> params = new HashMap<>();
        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("billNumber", billNumber);
        bodyParams.put("operatorNumber", session.getOperatorID());
        bodyParams.put("cookFlag", cookFlag);
        // The dish IDs go under BillDetailIdList, with that exact capitalisation, alongside the
        // cook flag.
        bodyParams.put("BillDetailIdList", billDishIdList);
        Method method = UpdateCookFlagBillDishes;
        try {
            String responseJson = requestApiV3(method, params, bodyParams);
            return new HttpResult<>(responseJson);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    public static HttpResult<String> discountBillDish(String billNumber, int discountRate, String detailId) {
        Session session = SessionHandler.readSession();
        Map<String, String> params = new HashMap<>();
        Map<String, String> bodyParams = new HashMap<>();
        bodyParams.put("billNumber", billNumber);
        bodyParams.put("operatorNumber", session.getOperatorID());
        // The rate is sent as its decimal string, for example 85 becomes "85". Together with
        // DetailId it selects one dish line on the bill.
        bodyParams.put("DiscountRate", String.valueOf(discountRate));
        bodyParams.put("DetailId", detailId);
        Method method = BillDishDiscount;
        try {
            String responseJson = requestApiV3(method, params, bodyParams);
            return new HttpResult<>(responseJson);
        } catch (Exception e) {
            return new HttpResult<>(dealException(e, method));
        }
    }

    //</editor-fold>
}
