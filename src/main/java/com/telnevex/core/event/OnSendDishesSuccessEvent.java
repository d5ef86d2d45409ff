package com.telnevex.core.event;

/**
 * 发送菜品到后台后的广播
 */
public class OnSendDishesSuccessEvent {
}
