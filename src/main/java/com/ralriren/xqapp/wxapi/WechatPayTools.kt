/*
 * Sends a server-signed WeChat order to the WeChat app: Gson turns the JSON into a WechatPayModel,
 * whose "package" field maps to packageValue, and each field is copied onto a PayReq.
 */
package com.ralriren.xqapp.wxapi

import android.content.Context
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WechatPayTools {
    /** Hands the signed order to the WeChat app; listener hears when that can't be done. */
    fun doWXPay(context: Context, appId: String?, payJson: String, listener: OnSuccessAndErrorListener) {
        val api = WXAPIFactory.createWXAPI(context, appId)
        api.registerApp(appId)
        if (!api.isWXAppInstalled) {
            listener.onError("未安装微信")
            return
        }
        val model = Gson().fromJson(payJson, WechatPayModel::class.java)
        val req = PayReq().apply {
            this.appId = model.appid
            partnerId = model.partnerid
            prepayId = model.prepayid
            packageValue = model.packageValue
            nonceStr = model.noncestr
            timeStamp = model.timestamp
            sign = model.sign
        }
        // A true return only means WeChat took the request; this method never calls onSuccess.
        if (!api.sendReq(req)) listener.onError("支付请求失败")
    }
}
