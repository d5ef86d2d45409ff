/*
 * Read-only description of an advertising placement: identity and text, status, display type,
 * click and exposure counters, creation time as preformatted text, and the ADItem entries shown in
 * it.
 */
package com.telnevex.iorder.model;

import java.util.List;

public class ADPlace {
    private Integer id;
    private String name;
    private String description;
    private AdStatus status;
    private AdShowType showType;
    private Long clickQuantity;
    private Long exposureQuantity;
    private List<ADItem> adItemList;
    /**
     * The show type is held three ways: the AdShowType value plus separate name and label strings,
     * each read on its own.
     */
    private String showTypeName;
    private String showTypeLabel;
    private String creationTimeString;
    private String statusLabel;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public AdStatus getStatus() {
        return status;
    }

    public AdShowType getShowType() {
        return showType;
    }

    public Long getClickQuantity() {
        return clickQuantity;
    }

    public Long getExposureQuantity() {
        return exposureQuantity;
    }

    /**
     * Returns the stored list itself, which may be null. Changes made through it alter this
     * placement.
     */
    public List<ADItem> getAdItemList() {
        return adItemList;
    }

    public String getShowTypeName() {
        return showTypeName;
    }

    public String getShowTypeLabel() {
        return showTypeLabel;
    }

    public String getCreationTimeString() {
        return creationTimeString;
    }

    public String getStatusLabel() {
        return statusLabel;
    }
}
