/*
 * Narrows table groups, dish groups and dishes to what the current operator may access. Each
 * filter reads the operator ID from the session and looks up its cached OperatorInfo. It then
 * splits the operator's comma-separated access list with getSplitCommaItems. When no info is
 * cached or the list yields no items, the input comes back unfiltered. Dish group numbers, and
 * dishes' group numbers, that contain "TC" are all matched as "TC".
 */
package com.telnevex.iorder.dto;

import com.telnevex.core.utils.StringUtil;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.TableGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperatorDataFilter {
    /**
     * Either way the all-tables entry goes to index 0. When filtering it goes into a new list;
     * otherwise it goes into dataList itself, which must therefore be modifiable.
     */
    public static List<TableGroup> filterTableGroupList(List<TableGroup> dataList){
        String operator_id = SessionHandler.readOperatorID();
        OperatorInfo operatorInfo = OperatorInfo.get(operator_id);
        if(operatorInfo != null){
            Set<String> operatorTableIds = getSplitCommaItems(operatorInfo.can_access_table_group);
            if(operatorTableIds.size() > 0){
                // 对该操作员 设置了可访问的桌组
                List<TableGroup> newList = new ArrayList<TableGroup>();
                for(TableGroup tableGroup : dataList){
                    if(operatorTableIds.contains(tableGroup.getBh())){
                        newList.add(tableGroup);
                    }
                }
                newList.add(0, TableGroup.GROUP_ALL_TABLE);
                return newList;
            }
        }
        dataList.add(0, TableGroup.GROUP_ALL_TABLE);
        return dataList;
    }

    /**
     * Splits on commas, trims each piece and drops empty ones, so " 01, 02,,01 " gives {"01",
     * "02"}. Input for which StringUtil.isNotEmpty is false gives an empty set. The order of items
     * is not kept.
     */
    public static Set<String> getSplitCommaItems(String string){
        if(StringUtil.isNotEmpty(string)){
            String[] arr = string.split(",");
            Set<String> set = new HashSet<String>();
            for(String s : arr){
                if(StringUtil.isNotEmpty(s.trim())){
                    set.add(s.trim());
                }
            }
            return set;
        }else{
            return new HashSet<String>();
        }
    }

    public static List<DishGroup> filterDishGroupList(List<DishGroup> dataList){
        String operator_id = SessionHandler.readOperatorID();
        OperatorInfo operatorInfo = OperatorInfo.get(operator_id);
        if(operatorInfo != null){
            Set<String> operatorTableIds = getSplitCommaItems(operatorInfo.can_access_dish_group);
            if(operatorTableIds.size() > 0){
                // 对该操作员 设置了可访问的菜品组
                List<DishGroup> newList = new ArrayList<DishGroup>();
                for(DishGroup data : dataList){
                    String bh = data.getBh();
                    // Any number containing TC, such as "TC01", is reduced to "TC", so listing TC
                    // in the access list admits every such group.
                    if(bh.contains("TC")){
                        // 套餐组统一按TC匹配
                        bh = "TC";
                    }
                    if(operatorTableIds.contains(bh)){
                        newList.add(data);
                    }
                }
                return newList;
            }
        }
        return dataList;
    }

    public static List<Dish> filterDishList(List<Dish> dataList){
        String operator_id = SessionHandler.readOperatorID();
        OperatorInfo operatorInfo = OperatorInfo.get(operator_id);
        if(operatorInfo != null){
            Set<String> operatorTableIds = getSplitCommaItems(operatorInfo.can_access_dish_group);
            if(operatorTableIds.size() > 0){
                // 对该操作员 设置了可访问的菜品组
                List<Dish> newList = new ArrayList<Dish>();
                for(Dish data : dataList){
                    String groupNo = data.getGroupNO();
                    // A dish with no group number is never kept when filtering, since the set
                    // holds only non-empty trimmed strings.
                    if(groupNo != null && groupNo.contains("TC")){
                        // 套餐组统一按TC匹配
                        groupNo = "TC";
                    }
                    if(operatorTableIds.contains(groupNo)){
                        newList.add(data);
                    }
                }
                return newList;
            }
        }
        return dataList;
    }
}
