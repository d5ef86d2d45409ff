/*
 * Searches every dish group for dishes whose name, spell field or id contains a keyword, scores
 * each hit with a match rate and returns the hits sorted from highest to lowest rate. Dish lists
 * come from DishListDataHandler one group at a time, and placeholder dishes are always skipped.
 * findByBh walks the same groups but looks for an exact dish-number match and returns the first
 * one, or null.
 */
package com.telnevex.iorder.ui.handler;

import com.telnevex.iorder.db.Dish;
import com.telnevex.iorder.db.DishGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchDishHandler {

    /**
     * Defaults justSearchGk to true, so only dishes whose isGk() is true are returned.
     */
    public static List<Dish> search(String name) {
        return search(name, true);
    }

    public static List<Dish> search(String searchKeyWord, Boolean justSearchGk) {
        List<Dish> dishs = new ArrayList<>();

        List<DishGroup> groups = DishListDataHandler.getDishGroupList();

        // Only the spell field is compared against the upper-cased keyword, so typing "gb" can
        // still match a spell stored as "GB"; name and id use the keyword as typed. A null keyword
        // throws here.
        String extraKeyWord = searchKeyWord.toUpperCase();

        for (DishGroup group : groups) {
            // With justSearchGk the list is fetched with the SHOW option, and non-gk hits are
            // still dropped below.
            List<Dish> dishList = DishListDataHandler.getDishList(group.getBh(), justSearchGk ? Dish.GKOption.SHOW : Dish.GKOption.ALL);
            for (Dish dish : dishList) {

                //占位不搜索
                if (dish.isPlaceHolder()) {
                    continue;
                }

                String id = dish.getId();
                String name = dish.getName();
                String spell = dish.getSpell();
                boolean isMatch = name.contains(searchKeyWord) || spell.contains(extraKeyWord) || id.contains(searchKeyWord);

                if (isMatch) {
                    if (justSearchGk) {
                        if (!dish.isGk()) {
                            continue;
                        }
                    }


                    /**
                     * 如果名称匹配就用名称作为搜索结果
                     * 使用拼音匹配的时候将搜索词转换为大写
                     * 编号也作为搜索内容同一判断
                     */
                    String searchResult = name;
                    String searchKeyWordTmp = searchKeyWord;
                    // Checked in the same order as the match test: name first, then spell, then
                    // id. The rate is therefore scored against the first field that matched, with
                    // the keyword case that field was matched with.
                    if (name.contains(searchKeyWord)) {
                        searchResult = name;
                    } else if (spell.contains(extraKeyWord)) {
                        searchResult = spell;
                        searchKeyWordTmp = extraKeyWord;
                    } else {
                        searchResult = id;
                    }
                    // Stored on the dish itself, so the sort below can read it.
                    float matchRate = calculateMatchRate(searchResult, searchKeyWordTmp);
                    dish.setMatchingRate(matchRate);
                    dishs.add(dish);
                }
            }
        }
        return sortDishes(dishs);
    }

    /**
     * 菜品排序根据匹配度从高到低
     *
     * @param dishes 未排序菜单
     * @return 排序好的菜单
     */
    private static List<Dish> sortDishes(List<Dish> dishes) {
        Collections.sort(dishes, new Comparator<Dish>() {
            @Override
            public int compare(Dish o1, Dish o2) {
                // Swapping o2 and o1 gives a descending order, and equal rates return 0.
                // Collections.sort is stable, so ties keep group and list order.
                float diff = o2.getMatchingRate() - o1.getMatchingRate();
                if (diff > 0) {
                    return 1;
                } else if (diff == 0f) {
                    return 0;
                }
                return -1;
            }
        });
        return dishes;
    }

    /**
     * 计算匹配度
     *
     * @param searchResult 搜索结果
     * @param searchString 搜索词
     * @return 匹配度
     */
    private static float calculateMatchRate(String searchResult, String searchString) {
        // Example: result "ABCD" with keyword "CD" gives rate 2/4 = 0.5 and index 2, so indexRate
        // = 1 - 2/4 = 0.5 and the score is 0.25. Keyword "AB" sits at index 0 and scores 0.5.
        float resultLen = (float) searchResult.length();
        float searchStringLen = (float) searchString.length();
        //词长度占有结果长度的比例
        float rate = searchStringLen / resultLen;

        //搜索词在结果当中的位置
        float index = (float) searchResult.indexOf(searchString);
        //搜索词如果在结果的最前面应该更优先，因此匹配度越高。
        if (index == 0) {
            return rate;
        }

        //计算搜索词在结果中的位置比例，相对越靠前，这个比例就越大，说明越优先
        float indexRate = 1 - (index / resultLen);

        //匹配度等于位置比例乘以长度比例
        return rate * indexRate;

    }

    /**
     * The list is always fetched with the SHOW option, whatever justSearchGk is. The match is on
     * getDishNO(), not getId(). When justSearchGk is set, non-gk matches are skipped and the scan
     * goes on to later dishes.
     */
    public static Dish findByBh(String bh, Boolean justSearchGk) {
        List<DishGroup> groups = DishListDataHandler.getDishGroupList();
        for (DishGroup group : groups) {
            List<Dish> dishList = DishListDataHandler.getDishList(group.getBh(), Dish.GKOption.SHOW);
            for (Dish dish : dishList) {

                //占位不搜索
                if (dish.isPlaceHolder()) {
                    continue;
                }

                if (!dish.getDishNO().equals(bh)) {
                    continue;
                }

                if (justSearchGk) {
                    if (dish.isGk()) {
                        return dish;
                    }
                    continue;
                }

                return dish;
            }
        }

        return null;
    }
}
