package com.telnevex.iorder.model;

/**
 * How an ad place shows its items (ADPlace.showType, from the ad service's JSON).
 */
public enum AdShowType {
    /**
     * The items take turns in a slider.
     */
    CAROUSEL
}
