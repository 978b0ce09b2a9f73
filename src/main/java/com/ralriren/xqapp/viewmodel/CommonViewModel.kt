package com.ralriren.xqapp.viewmodel

import androidx.lifecycle.ViewModel
import com.ralriren.xqapp.bean.MyCode
import com.ralriren.xqapp.bean.VipEquity
import com.ralriren.xqapp.bean.VipGood
import com.ralriren.xqapp.bean.VipPayInfo
import com.ralriren.xqapp.db.bean.User
import com.ralriren.xqapp.net.Api
import com.ralriren.xqapp.net.NetRoute

/** Calls about the user, goods, orders and VIP codes. */
class CommonViewModel : ViewModel() {

    /** The user with userId, or the signed-in user when it is empty. */
    suspend fun getUserInfo(accessToken: String, userId: String = ""): Resource<User> =
        Api.post(NetRoute.USER_GET, mapOf("access_token" to accessToken, "userId" to userId))

    suspend fun setRegisterCode(code: String): Resource<Any> =
        Api.post(NetRoute.USER_REGISTER_CODE, mapOf("code" to code))

    /** Goods of a type: 0 VIP codes, 1 group expansion. */
    suspend fun getVipGoods(type: Int): Resource<MutableList<VipGood>> =
        Api.post(NetRoute.VIP_GOODS, mapOf("type" to type))

    suspend fun getVipEquity(): Resource<VipEquity> = Api.post(NetRoute.VIP_EQUITY)

    /** Creates an unpaid order of count goods; payType 1 Alipay, 2 WeChat. */
    suspend fun vipBuy(
        price: Double, goodsNum: Int, roomId: String, type: Int, buyType: Int,
        goodsId: String, payType: Int, count: Int
    ): Resource<VipPayInfo> = Api.post(
        NetRoute.VIP_BUY, mapOf(
            "price" to price, "goodsNum" to goodsNum, "roomId" to roomId, "type" to type,
            "buyType" to buyType, "goodsId" to goodsId, "payType" to payType, "count" to count
        )
    )

    /** The VIP codes the signed-in user holds, by type. */
    suspend fun vipAccount(): Resource<List<MyCode>> = Api.post(NetRoute.VIP_ACCOUNT)

    /** Spends vipNum codes of a type on the account; data is the encrypted, signed request. */
    suspend fun vipActivation(account: String, type: Int, vipNum: Int, data: String, timestamp: String): Resource<Any> =
        Api.post(
            NetRoute.VIP_ACTIVATION,
            mapOf("account" to account, "type" to type, "vipNum" to vipNum, "data" to data, "timestamp" to timestamp)
        )
}
