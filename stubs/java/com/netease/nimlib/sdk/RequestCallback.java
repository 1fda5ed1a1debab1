// Stand-in for the NetEase NIM SDK interface RequestCallback: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk;

public interface RequestCallback<T> {

    void onSuccess(T param);

    void onFailed(int code);

    void onException(Throwable exception);
}
