package com.telnevex.iorder.db;

import com.telnevex.iorder.dto.NameIDModel;

/**
 * Visit-count filter choices as name/id pairs; the ids are the VisitCountType names. The table
 * list groups open tables by OpenUser.visit_count: 1 is first, 2 second, 3 and more thirdOrMore.
 */
public class VisitCountEntity implements NameIDModel {

    public static final String all = VisitCountType.ALL_VISITOR.name();
    public static final String first = VisitCountType.FIRST_TIME.name();
    public static final String second = VisitCountType.SECOND_TIME.name();
    public static final String thirdOrMore = VisitCountType.THIRD_TIME_MORE.name();

    private String name;
    private String id;

    public VisitCountEntity(String name, String id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getID() {
        return id;
    }
}
