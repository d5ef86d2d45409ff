/*
 * Builds named categories of dish groups for display. initCateDishGroupList takes a flat list of
 * dish groups and appends categories to a list the caller supplies. It first adds one package
 * category holding every group that IOrderPackage recognizes as a package group. Depending on the
 * mode, it then adds one category per department or print group read from the database, each
 * holding only the dish groups whose department or print category number matches. The
 * list-wrapping constructor and the "none" mode share the caller's list rather than copying it.
 */
package com.telnevex.iorder.dto;

import com.telnevex.core.ndb.DBInterface;
import com.telnevex.iorder.db.DepartmentGroup;
import com.telnevex.iorder.db.DishGroup;
import com.telnevex.iorder.db.IOrderPackage;
import com.telnevex.iorder.db.PrintGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 菜品按分类分组
 *
 */
public class CateDishGroupList {
    private String name;
    private String number;
    /**
     * Starts empty in the named constructor. In the list constructor it is the very list passed
     * in, so addDishGroup also adds to the caller's list.
     */
    private List<DishGroup> groups;

    public CateDishGroupList(String name, String number){
        this.name = name;
        this.number = number;
        groups = new ArrayList<DishGroup>();
    }

    public CateDishGroupList(List<DishGroup> data){
        name = "默认";
        number = "00";
        groups = data;
    }

    public void addDishGroup(DishGroup dishgroup){
        groups.add(dishgroup);
    }

    public CateDishGroupList setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public List<DishGroup> getGroups(){
        return groups;
    }

    public int size(){
        return groups.size();
    }

    /**
     * Decides from the first group alone: a category whose first group is a package group counts
     * as a package category, and an empty category never does.
     */
    public boolean isTc(){
        return groups.size() > 0 && IOrderPackage.isPackageGroup(groups.get(0).getBh());
    }

    /**
     * Mode "none" wraps tmpGroups as one default category without separating packages. Any other
     * mode removes package groups from tmpGroups, so the caller's list shrinks, and adds them
     * first as one category. Only "dept" and "print" then add further categories, so other modes
     * give at most the package category. Dish groups that match no department or print group are
     * left out.
     */
    public static void initCateDishGroupList(String mode, List<DishGroup> tmpGroups, List<CateDishGroupList> dishGroupList){

        if(tmpGroups.isEmpty()){
            return;
        }else if("none".equals(mode) ){
            dishGroupList.add(new CateDishGroupList(tmpGroups));
        }else{
            Iterator<DishGroup> iterator = tmpGroups.iterator();
            CateDishGroupList tc = new CateDishGroupList("套餐", "00");
            DishGroup dishGroup;
            boolean isTc = false;
            while(iterator.hasNext()){
                dishGroup = iterator.next();
                if(IOrderPackage.isPackageGroup(dishGroup.getBh())){
                    tc.addDishGroup(dishGroup);
                    isTc = true;
                    iterator.remove();
                }
            }
            if(isTc){
                dishGroupList.add(tc);
            }

            if(tmpGroups.isEmpty()){
                return;
            }
            if ("dept".equals(mode)) {
                List<DepartmentGroup> departmentGroups = DBInterface.readAll(DepartmentGroup.class);
                for (DepartmentGroup group : departmentGroups) {
                    CateDishGroupList group1 = new CateDishGroupList(group.getName(), group.getNumber());
                    for (DishGroup dishGroup1 : tmpGroups) {
                        if (group.getNumber().equals(dishGroup1.getDeptCateNo())) {
                            group1.addDishGroup(dishGroup1);
                        }
                    }
                    // Departments with no matching dish group are skipped, so an empty category is
                    // never added.
                    if (group1.size() > 0) {
                        dishGroupList.add(group1);
                    }
                }
            } else if ("print".equals(mode)) {
                List<PrintGroup> printGroups = DBInterface.readAll(PrintGroup.class);
                for (PrintGroup group : printGroups) {
                    CateDishGroupList group1 = new CateDishGroupList(group.getName(), group.getNumber());
                    for (DishGroup dishGroup1 : tmpGroups) {
                        if (group.getNumber().equals(dishGroup1.getPrintCateNo())) {
                            group1.addDishGroup(dishGroup1);
                        }
                    }
                    if (group1.size() > 0) {
                        dishGroupList.add(group1);
                    }
                }
            }
        }
    }
}
