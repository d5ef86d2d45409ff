package com.telnevex.core.utils;

/**
 * Intent actions of the store channel the app was published through.
 */
public class ChannelUtils {
    /**
     * Opens the channel's list of recommended apps (About screen, "more apps").
     */
    public static final String RECOMMEND_SOFT = "com.telnevex.intent.action.RECOMMEND_SOFT";
}
