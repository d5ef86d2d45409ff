/*
 * Supplies the app id as the current shop's number in string form, or an empty string when no shop
 * is selected.
 */
package com.telnevex.iorder.app;

import com.telnevex.app.ConfigShop;
import com.telnevex.app.ConfigShopManager;
import com.telnevex.core.app.AppIdProvider;
import com.qualenix.spring.annotation.Component;

@Component
public class AppIdProviderImpl implements AppIdProvider {
    @Override
    public String get() {
        ConfigShop configShop = ConfigShopManager.currentShop();
        if (configShop == null) return "";
        return String.valueOf(configShop.getShopNo());
    }
}
