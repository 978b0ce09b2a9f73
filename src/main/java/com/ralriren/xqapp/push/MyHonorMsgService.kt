/*
 * Receives Honor push SDK callbacks for data messages and new push tokens; both overrides do
 * nothing.
 */
package com.ralriren.xqapp.push

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg

class MyHonorMsgService : HonorMessageService() {

    override fun onMessageReceived(msg: HonorPushDataMsg) {
    }

    override fun onNewToken(pushToken: String) {
    }
}
