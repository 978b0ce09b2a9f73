/*
 * Shows the payment dialog and reports the chosen pay type. showDialog sets the layout, writes the
 * price, selects Alipay and wires the two choices to choose, which keeps payType and the selected
 * marks in step; the pay button hands the current payType to onPay.
 */
package com.ralriren.xqapp.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import com.ralriren.xqapp.databinding.DialogPayChooseBinding
import com.ralriren.xqapp.utils.roundDci2

/** Shows the amount and lets the user pay it with Alipay (1) or WeChat (2). */
class PayChooseDialog(context: Context) : Dialog(context) {
    private val binding = DialogPayChooseBinding.inflate(layoutInflater)
    private var payType = 1

    fun showDialog(price: Double, onPay: (Int) -> Unit): PayChooseDialog {
        setContentView(binding.root)
        binding.tvPrice.text = "¥${price.roundDci2()}"
        // Resets to Alipay each time showDialog runs, so a dialog shown again starts from 1.
        choose(1)
        binding.tvAlipay.setOnClickListener { choose(1) }
        binding.tvWechat.setOnClickListener { choose(2) }
        binding.btnPay.setOnClickListener { onPay(payType) }
        show()
        // Called after show() so the full-width, wrap-height size is set on the window that is now
        // showing.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return this
    }

    private fun choose(type: Int) {
        payType = type
        binding.tvAlipay.isSelected = type == 1
        binding.tvWechat.isSelected = type == 2
    }
}
