/*
 * Drives the VIP page, its activation-code purchase and payment dialogs, the my-codes page and
 * code activation through the app's own screens. It uses the server, navigation and wait helpers
 * of AppTest. Each step either changes server.state or taps a view, then reads the result from
 * views, the latest dialog, toasts or server.state.
 */
package com.ralriren.xqapp

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralriren.xqapp.livedatabus.LiveDataBus
import com.ralriren.xqapp.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class VipTest : AppTest() {
    private fun openVip() {
        nav.navigate(R.id.vip2Fragment)
        // Four rows in set_equity_vip mark the page as loaded.
        waitFor { view<RecyclerView>(R.id.set_equity_vip).adapter?.itemCount == 4 }
    }

    private fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id)!!.text.toString()

    private fun openCodeDialog(): View {
        view<View>(R.id.tv_get).performClick()
        idle()
        // The code dialog is taken to be the latest dialog shown after the tap.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun vipPageShowsGoodsStatusBenefitsAndAgreement() {
        openVip()
        // Before any change, the seeded user's status shows the expired text.
        assertEquals("已过期", text(page.requireView(), R.id.tv_vip_statue))
        assertEquals(3, view<RecyclerView>(R.id.set_equity).adapter!!.itemCount)
        val goods = openCodeDialog().findViewById<RecyclerView>(R.id.rc_type)!!
        assertEquals(3, goods.adapter!!.itemCount)
        assertTrue(goods.getChildAt(0).isSelected)
        ShadowDialog.getLatestDialog().window!!.decorView.tap(R.id.ll_vip_agree)
        idle()
        assertEquals("https://xq.example.com/h5/vip.html", shadowOf(view<WebView>(R.id.web_view)).lastLoadedUrl)
        // The expiry is in seconds, one day ahead; the page shows it formatted after scaling to
        // milliseconds.
        val expiry = System.currentTimeMillis() / 1000 + 86400
        server.state.user(me).apply { vipType = 1; vipExpiryTime = expiry }
        nav.popBackStack(R.id.findFragment, false)
        openVip()
        assertEquals(TimeUtils.s_long_2_str2(expiry * 1000), text(page.requireView(), R.id.tv_vip_statue))
        // with no goods to choose, get opens nothing
        val shown = ShadowDialog.getLatestDialog()
        server.state.goods.clear()
        nav.popBackStack(R.id.findFragment, false)
        openVip()
        view<View>(R.id.tv_get).performClick()
        idle()
        assertTrue(ShadowDialog.getLatestDialog() === shown)
    }

    @Test
    fun codeDialogKeepsItsBoundsAndAnUnpaidOrderFails() {
        openVip()
        val dialog = openCodeDialog()
        val count = dialog.findViewById<EditText>(R.id.et_count)!!
        // Decreasing at 1 stays at 1, and typing 6000 is cut to the upper bound of 5000.
        dialog.tap(R.id.iv_dis)
        assertEquals("1", count.text.toString())
        count.setText("6000")
        assertEquals("5000", count.text.toString())
        // Increasing at 5000 stays there. The total of 150000.00 for 5000 codes means the first
        // goods costs 30.00 per code.
        dialog.tap(R.id.iv_add)
        assertEquals("数量*5000", text(dialog, R.id.tv_count))
        assertEquals("需支付150000.00元", text(dialog, R.id.tv_main_pay))
        count.setText("2")
        // Choosing the second goods at 80.0 with a count of 2 gives the 160.00 shown in the pay
        // dialog.
        dialog.findViewById<RecyclerView>(R.id.rc_type)!!.getChildAt(1).performClick()
        assertEquals("已选 80.0月激活码", text(dialog, R.id.tv_choose_content))
        dialog.tap(R.id.sb_define)
        idle()
        val pay = ShadowDialog.getLatestDialog()
        assertEquals("¥160.00", text(pay.window!!.decorView, R.id.tv_price))
        pay.window!!.decorView.tap(R.id.btn_pay)
        // Waits with a 20000 limit for the failure toast. The order is still stored with count 2
        // and amount 160 but unpaid, and the pay dialog stays open.
        waitFor(20000) { toast() == "操作失败" }
        val order = server.state.orders.values.single()
        assertEquals(2, order.count)
        assertEquals(160.0, order.amount, 0.0)
        assertTrue(!order.paid && pay.isShowing)
    }

    private fun openMyCodes() {
        nav.navigate(R.id.mineFragment)
        waitFor { view<TextView>(R.id.tv_user_name).text.isNotEmpty() }
        view<View>(R.id.tv_code).performClick()
        waitFor { view<RecyclerView>(R.id.rv_codes).adapter!!.itemCount > 0 && view<TextView>(R.id.tv_user_name).text.isNotEmpty() }
    }

    @Test
    fun myCodesListsTheCodesAndTheirTypes() {
        server.state.addCodes(me, 3, 1)
        openMyCodes()
        // The list settles at two rows; the first type shown is 1个月, with a count of 3.
        waitFor { view<RecyclerView>(R.id.rv_codes).adapter!!.itemCount == 2 }
        assertEquals("1个月", view<TextView>(R.id.tv_type).text.toString())
        assertEquals("3", view<TextView>(R.id.tv_code_count_c).text.toString())
        view<View>(R.id.tv_type).performClick()
        idle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "3个月")!!.performClick()
        assertEquals("3个月", view<TextView>(R.id.tv_type).text.toString())
    }

    @Test
    fun activationChecksFieldsPasswordAndCodes() {
        openMyCodes()
        val updates = mutableListOf<Any?>()
        LiveDataBus.instance.with("userVipUpdate").observeForever { updates += it }
        // Fills both fields, waits 650 ms, taps sb_action and waits for the expected toast. It
        // then clears the toasts so that the next call cannot match an earlier one.
        val activate = { account: String, password: String, expected: String ->
            view<EditText>(R.id.set_id).setText(account)
            view<EditText>(R.id.set_password).setText(password)
            Thread.sleep(650)
            view<View>(R.id.sb_action).performClick()
            waitFor { toast() == expected }
            ShadowToast.reset()
        }
        // The checks come in this order: missing account, missing password, wrong password, then
        // too few codes.
        activate("", "x", "请输入要激活的账户ID")
        activate("xq003", "", "请输入您的登陆密码")
        activate("xq003", "wrong", "密码错误")
        server.state.addCodes(me, 1, -2)
        activate("xq003", "123456", "激活码不足")
        server.state.addCodes(me, 1, 1)
        activate("xq003", "123456", "操作成功")
        // Success makes user 100003 a type-1 VIP and leaves codes(me, 1) at 0. True is posted on
        // userVipUpdate exactly once, so the failed tries post nothing.
        assertEquals(1, server.state.user("100003").vipType)
        assertEquals(0, server.state.codes(me, 1))
        assertEquals(listOf<Any?>(true), updates)
    }
}
