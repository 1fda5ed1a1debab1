// Stand-in for the NetEase NIM SDK interface Observer (used here as a type only); not the vendor's code.
package com.netease.nimlib.sdk;

public interface Observer<T> {
}
