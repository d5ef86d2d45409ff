/*
 * Lists a bill's BillDish rows in two layouts. A row with an empty BH is an opening-user header
 * showing time, user name, visit count and time since the previous visit; any other row is a dish
 * line with name, quantity, price and status. Dish rows look the dish up with Dish.findByBH, both
 * to choose the color and to show a toast when the dish is absent. getDishName builds the title as
 * HTML-like text with set, return, gift, requirement and wait markers, and getTextColor picks one
 * color for all four dish texts.
 */
package com.telnevex.iorder.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.ViewHolder;
import com.telnevex.core.utils.ViewHolderUtils;
import com.telnevex.core.utils.ViewUtils;
import com.telnevex.iorder.R;
import com.telnevex.iorder.db.BillDish;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.OpenUser;
import com.telnevex.iorder.ui.BigDecimalDisplay;

import java.math.BigDecimal;
import java.util.List;

public class BillDishListAdapter extends BaseAdapter {

    /**
     * Status color for dishes whose ZT is 0; it overrides the row color for the status text only.
     */
    public static final int WAIT_COLOR = Color.rgb(209, 166, 32);
    private Activity activity;
    private List<BillDish> mBillDishList;

    private final int TYPE_OPEN_USER = 0;
    private final int TYPE_DISH = 1;

    private static final String VISIT_COUNT_STR = "第%d次到店";
    /**
     * Must equal the number of distinct values getItemViewType returns, TYPE_OPEN_USER (0) and
     * TYPE_DISH (1); ListView keeps one recycle pool per type.
     */
    private static final int VIEW_TYPE_COUNT = 2;

    public BillDishListAdapter(Activity activity, List<BillDish> list) {
        mBillDishList = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return mBillDishList.size();
    }

    @Override
    public BillDish getItem(int position) {
        return mBillDishList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        BillDish billDish = mBillDishList.get(position);
        if (StringUtil.isEmpty(billDish.BH))
            return TYPE_OPEN_USER;
        else
            return TYPE_DISH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OpenUserHolder openUserHolder=null;
        EntityHolder holder =null;
        int type =getItemViewType(position);
        // Because getViewTypeCount and getItemViewType are overridden, ListView only hands back a
        // convertView inflated for the same type, so the tag cast in the else branch matches the
        // holder built here.
        if (convertView == null) {
            if(type==TYPE_OPEN_USER){
                convertView = View.inflate(activity, R.layout
                        .iorder_bill_dish_list_open_user_entity, null);
                openUserHolder = ViewHolderUtils.initViewHolder(convertView,
                          OpenUserHolder.class);
                convertView.setTag(openUserHolder);
            }else if(type==TYPE_DISH){
                convertView = View.inflate(activity, R.layout.iorder_bill_dish_list_entity, null);
                holder = ViewHolderUtils.initViewHolder(convertView, EntityHolder.class);
                convertView.setTag(holder);
            }
        } else {
            if(type==TYPE_OPEN_USER){
                openUserHolder = (OpenUserHolder) convertView.getTag();
            }else if(type==TYPE_DISH){
                holder = (EntityHolder) convertView.getTag();
            }
        }
        BillDish dish = getItem(position);
        if(type==TYPE_OPEN_USER){
            OpenUser openUser =dish.getOpenUser();
            openUserHolder.tv_time.setText(dish.getDCSJ());
            if(openUser!=null){
                openUserHolder.tv_user_name.setText(openUser.getOpenUserName());
                Integer visitCount =openUser.getVisitCount();
                if(visitCount!=null){
                    openUserHolder.tv_show_visit_count.setVisibility(View.VISIBLE);
                    openUserHolder.tv_show_visit_count.setText(String.format(VISIT_COUNT_STR,
                            visitCount));
                }else{
                    openUserHolder.tv_show_visit_count.setVisibility(View.GONE);
                }
                Long previousVisitTime =openUser.getPreviousVisitTime();
                Long visitTime=openUser.getLastVisitTime();
                // The gap is shown only when both times are present, the previous time is
                // non-zero, and the visit count is not exactly 1. A null count still allows it.
                if(previousVisitTime!=null&&previousVisitTime!=0&&
                        visitTime!=null&&(visitCount==null||visitCount!=1)){
                    // Despite its name this is a millisecond difference. For example, 90,000,000
                    // ms gives hours 25 and day 1, so the text ends in 1 day; 7,200,000 ms gives
                    // hours 2 and day 0, so it is shown in hours; anything under one hour shows 0
                    // hours.
                    Long intervalHours =visitTime-previousVisitTime;
                    if(intervalHours>0){
                        openUserHolder.tv_last_visit_long.setVisibility(View.VISIBLE);
                        int hours=(int)(intervalHours/(1000*60*60));
                        int day=hours/24;
                        String showTime ="距上次";
                        if(day>0){
                            showTime+=day+"天";
                        }else{
                            showTime+=hours+"小时";
                        }
                        openUserHolder.tv_last_visit_long.setText(showTime);
                    }else{
                        openUserHolder.tv_last_visit_long.setText("");
                        openUserHolder.tv_last_visit_long.setVisibility(View.GONE);
                    }
                }else{
                    openUserHolder.tv_last_visit_long.setText("");
                    openUserHolder.tv_last_visit_long.setVisibility(View.GONE);
                }
            }else{
                // With no OpenUser the name falls back to CZYM and both visit fields are hidden.
                openUserHolder.tv_user_name.setText(dish.getCZYM());
                openUserHolder.tv_show_visit_count.setVisibility(View.GONE);
                openUserHolder.tv_last_visit_long.setVisibility(View.GONE);
            }

        }else if(type==TYPE_DISH){
            //如果在关联菜品中找不到，表示数据库中没有这个菜
            Dish entity = Dish.findByBH(dish.getCPH());
            // Dishes for which Dish.isSpecDish is true may be missing without a message. Otherwise
            // a long toast names the dish, and because this runs on every bind it appears again
            // each time the row is redrawn.
            if (entity == null && !Dish.isSpecDish(dish.getCPH())) {
                //没有找到则在此提示的信息
                Toast.makeText(activity, "数据库中没有找到菜品 " + dish.getZWCM() +
                                "(" + dish.getCPH() + ")",
                        Toast.LENGTH_LONG).show();
            }

            holder.dish = dish;

            // The <br/> test below runs on getDishName's output before raw \r\n, \n and \r are
            // converted. So only a <br/> that getDishName added (the requirements line) gets the
            // extra 5dp line spacing.
            String text = getDishName(dish);
            //菜名有多行时增加行间距
            if (text.contains("<br/>")) {
                float space = ViewUtils.getDipPx(activity.getResources(), 5);
                holder.title.setLineSpacing(space, 1f);
            } else {
                holder.title.setLineSpacing(0, 1f);
            }

            //将\r\n、\n、\r统一换成<br/>
            text = text.replace("\r\n", "<br/>").replace("\n", "<br/>")
                    .replace("\r", "<br/>");
            // Html.fromHtml turns each <br/> into a line break; the rest of the name is also
            // parsed as HTML.
            holder.title.setText(Html.fromHtml(text));
            holder.count.setText(BigDecimalDisplay.toString(dish.getDCS())
                    + dish.getDW());
            holder.price.setText(BigDecimalDisplay.toString(dish.getSJDJ()));

            // Status text is shown only for a non-zero DCS and an LXBH other than "00";
            // getTextColor uses the same test to choose GRAY otherwise.
            if(dish.getDCS().compareTo(BigDecimal.ZERO)!=0&&
                    !"00".equals(dish.getLXBH())){
                holder.status.setText(dish.getZTStr());
            }else{
                holder.status.setText("");
            }


            int textColor = getTextColor(entity,dish);
            holder.title.setTextColor(textColor);
            holder.count.setTextColor(textColor);
            holder.price.setTextColor(textColor);
            holder.status.setTextColor(textColor);
            if (dish.getZT().intValue() == 0) {
                holder.status.setTextColor(WAIT_COLOR);
            }
        }
        return convertView;
    }
    /**
     * Returns MAGENTA when ZLYSRF is not "1". Otherwise it returns GRAY when DCS is zero or LXBH
     * is "00", MAGENTA for a dish where isTempDish is true with a zero SJDJ and QRLSC "0", and
     * DKGRAY for the rest. A null entity just skips the temporary-dish case.
     */
    private int getTextColor(Dish entity,BillDish dish){
        int textColor=Color.DKGRAY;
        if(!"1".equals(dish.getZLYSRF())){
            textColor = Color.MAGENTA; // 紫色显示
        }else{
            if(dish.getDCS().compareTo(BigDecimal.ZERO)!=0&&
                    !"00".equals(dish.getLXBH())){
                if(entity!=null
                        &&entity.isTempDish()
                        &&BigDecimal.ZERO.compareTo(dish.getSJDJ())==0
                        &&"0".equals(dish.QRLSC)){
                    textColor = Color.MAGENTA;
                }
            }else{
                textColor=Color.GRAY;
            }
        }
        return textColor;
    }

    private CharSequence getStatus(BillDish entity) {
        switch (entity.getZT()) {
            case 0:
                return "○";
            case 1:
                return "⊙";
            case 2:
                return "≈";
            case 3:
                return "√";
        }
        return "";
    }

    /**
     * Starts from ZWCM. A trimmed TCH of "BC" adds a set-meal tag, and any other non-blank TCH is
     * placed in a set tag. A positive TCS or SCS adds a bracket with that quantity and the unit. A
     * non-blank YQ or KHYQ adds a line break and a parenthesised pair. A ZZBJ of "1" appends a tab
     * and a wait marker.
     */
    private String getDishName(BillDish dish) {
        StringBuilder dishName = new StringBuilder(dish.getZWCM());

        //套菜
        if (dish.getTCH().trim().length() > 0) {
            if ("BC".equals(dish.getTCH().trim())) {
                dishName.append("/[标餐]");
            } else {
                dishName.append(String.format("/[套%s]", dish.getTCH()));
            }
        }

        //退菜和赠菜
        if (dish.getTCS().compareTo(BigDecimal.ZERO) > 0
                || dish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
            String d = "";
            if (dish.getTCS().compareTo(BigDecimal.ZERO) > 0) {
                d = String.format("[退%s%s] ",
                        BigDecimalDisplay.toString(dish.getTCS()), dish.getDW());
            }
            if (dish.getSCS().compareTo(BigDecimal.ZERO) > 0) {
                d = String.format("[赠%s%s] ",
                        BigDecimalDisplay.toString(dish.getSCS()), dish.getDW());
            }
            dishName.append(" ");
            dishName.append(d);
        }

        //菜品要求
        if (dish.getYQ().trim().length() > 0
                || dish.getKHYQ().trim().length() > 0) {
            dishName.append("<br/>");
            String s = String.format("(%s，%s)", dish.getYQ().trim(),
                    dish.getKHYQ().trim());
            // With only one requirement present the format leaves a stray comma. For example, YQ
            // "A" with KHYQ "" gives "(A，)", which is trimmed here to "(A)"; with only KHYQ "B",
            // the next line turns "(，B)" into "(B)".
            if (s.endsWith("，)")) s = s.replace("，)", ")");
            if (s.startsWith("(，")) s = s.replace("(，", "(");
            dishName.append(s);
        }
        if (dish.getZZBJ() != null && dish.getZZBJ().trim().equals("1"))
            dishName.append("\t等叫");

        // The final trim drops the trailing space left by a return or gift bracket when nothing
        // follows it.
        return dishName.toString().trim();
    }

    public static class EntityHolder implements ViewHolder {
        public BillDish dish;
        public TextView title;
        public TextView count;
        public TextView price;
        public TextView status;
    }

    public static class OpenUserHolder implements ViewHolder{
        public BillDish dish;
        public TextView tv_time;
        public TextView tv_user_name;
        public TextView tv_show_visit_count;
        public TextView tv_last_visit_long;

    }
}
