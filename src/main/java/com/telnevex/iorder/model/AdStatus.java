package com.telnevex.iorder.model;

/**
 * State of an ad place or item (from the ad service's JSON).
 */
public enum AdStatus {
    ENABLE,
    DISABLE
}
