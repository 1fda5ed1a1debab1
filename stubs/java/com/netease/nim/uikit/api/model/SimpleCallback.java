// Stand-in for the NetEase NIM UIKit interface SimpleCallback (used here as a type only); not the vendor's code.
package com.netease.nim.uikit.api.model;

public interface SimpleCallback<T> {
}
