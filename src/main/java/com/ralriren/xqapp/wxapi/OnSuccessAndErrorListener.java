package com.ralriren.xqapp.wxapi;

/** The outcome of a WeChat payment request. */
public interface OnSuccessAndErrorListener {
    void onSuccess(String s);

    void onError(String s);
}
