/*
 * The states a ring shop item can show: unknown, not owned, owned, or worn.
 */
package com.caltato.cozyou.mall.model;

public enum  RingItemGotStatus {
    UNKNOWN,
    NONE,
    GOT,
    EQUIP,
}
