/*
 * Holds the shared message shown when a request fails.
 */
package com.caltato.cozyou.network;

public class Const {
    public static final String ERROR_MSG = "请求失败，请稍后重试！";
}
