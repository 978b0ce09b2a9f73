/*
 * A bottom sheet for choosing one goods item and a quantity, which shows the running total and
 * hands the choice back to the caller. The caller calls onShow, which stores the price, adapter,
 * list and callbacks and then shows the popup through the XPopup builder. onCreate reads those
 * stored fields when it binds the views, so they must be set before show runs. The quantity lives
 * in chooseCount and stays in sync with the etCount field. The plus and minus buttons write the
 * text, and the TextWatcher parses it back and refreshes the count and total labels.
 */
package com.ralriren.xqapp.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.ralriren.xqapp.R
import com.ralriren.xqapp.adapter.VipGoodsAdapter
import com.ralriren.xqapp.bean.VipGood
import com.ralriren.xqapp.databinding.DialogGetCodeBinding
import com.ralriren.xqapp.utils.clickEnable
import com.ralriren.xqapp.utils.getAppColor
import com.ralriren.xqapp.utils.roundDci2
import com.ralriren.xqapp.utils.setTriggerDelay

class CodeChooseDialog(context: Context) : BottomPopupView(context) {


    /**
     * Bound to rcType in onCreate and null until onShow supplies it.
     */
    var goodsAdapter: VipGoodsAdapter? = null
    lateinit var viewBinding: DialogGetCodeBinding
    /**
     * The buttons keep this between 1 and 5000, and typed values above 5000 are cut back to 5000.
     */
    var chooseCount: Int = 1
    /**
     * Index into goodList of the selected item, starting at 0, and passed to goNext together with
     * chooseCount.
     */
    var currentChoose: Int = 0
    var goodList: List<VipGood> = mutableListOf()

    /**
     * Unit price; the total shown is price * chooseCount, so for example 9.9 with a quantity of 3
     * is about 29.7 before roundDci2 formats it.
     */
    var price: Double = 0.0

    var goNext: ((Int, Int) -> Unit)? = null
    var onVipAgree: (() -> Unit)? = null
    /**
     * Built once per dialog with dragging turned off and the popup destroyed on dismiss.
     */
    private val xPopup = XPopup.Builder(context)
        .navigationBarColor(context.getAppColor(R.color.transparent))
        .enableDrag(false)
        .isDestroyOnDismiss(true)


    /**
     * Returns this so calls can be chained.
     */
    fun onShow(
        price: Double,
        goodsAdapter: VipGoodsAdapter,
        goodList: List<VipGood>,
        goNext: ((Int, Int) -> Unit)? = null,
        onVipAgree: (() -> Unit)? = null
    ): CodeChooseDialog {

        this.price = price
        this.goNext = goNext
        this.goodsAdapter = goodsAdapter
        this.onVipAgree = onVipAgree
        this.goodList = goodList
        // Must come after the assignments above, because onCreate binds views from these fields.
        xPopup.asCustom(this).show()
        return this

    }

    override fun getImplLayoutId(): Int = R.layout.dialog_get_code

    override fun onCreate() {
        super.onCreate()
        // Binding is created first because every listener below goes through viewBinding.
        viewBinding = DialogGetCodeBinding.bind(popupImplView)
        viewBinding.ivClose.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                // Ignore repeated taps within the trigger delay
                if (clickEnable()) {
                    dismiss()
                }
            }
        }

        viewBinding.tvPrice.text = price.roundDci2()


        // Starts from the unit price and is replaced by the tapped item's getAPrice once a
        // selection changes.
        viewBinding.tvChooseContent.text = "已选 ${price.roundDci2()}月激活码"

        viewBinding.sbDefine.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    // The quantity and selected index are sent out before the dialog closes.
                    goNext?.invoke(chooseCount, currentChoose)
                    dismiss()
                }
            }
        }

        viewBinding.ivAdd.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    if (chooseCount < 5000) {
                        chooseCount++
                    }
                    // setText fires onTextChanged, which recomputes tvCount and tvMainPay.
                    viewBinding.etCount.setText("$chooseCount")
                }
            }
        }
        viewBinding.ivDis.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    if (chooseCount > 1) {
                        chooseCount--
                    }
                    viewBinding.etCount.setText("$chooseCount")
                }
            }
        }


        viewBinding.etCount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Empty text is skipped, so the labels keep their last values while the field is
            // cleared.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null) {
                    if (s.isNotEmpty()) {
                        chooseCount =
                            viewBinding.etCount.text.toString().toInt()
                        // Cap the quantity at 5000
                        if (chooseCount > 5000) {
                            chooseCount = 5000
                            // Writing "5000" re-enters this watcher, which parses 5000, no longer
                            // exceeds the cap and stops; typing 6000 leaves 5000 and a total of
                            // price times 5000.
                            viewBinding.etCount.setText("5000")
                        }
                        viewBinding.tvCount.text =
                            "数量*$chooseCount"

                        viewBinding.tvMainPay.text =
                            "需支付${(price * chooseCount).roundDci2()}元"
                    }
                }


            }

            override fun afterTextChanged(s: Editable?) {

            }

        })



        viewBinding.llVipAgree.apply {
            setTriggerDelay(600L)
            setOnClickListener {
                if (clickEnable()) {
                    onVipAgree?.invoke()
                }
            }
        }

        viewBinding.rcType.layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.HORIZONTAL
        }

        viewBinding.rcType.adapter = goodsAdapter


        goodsAdapter?.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener<VipGood> {
            override fun onClick(
                adapter: BaseQuickAdapter<VipGood, *>,
                view: View,
                position: Int
            ) {
                // Tapping the item that is already selected changes nothing.
                if (currentChoose != position) {
                    currentChoose = position
                    // All flags are cleared before one is set, so exactly one item shows as
                    // selected.
                    goodList.forEach {
                        it.setSelect(false)
                    }
                    goodList[currentChoose].apply {
                        setSelect(true)
                    }
                    // Resubmits the list so the adapter redraws the selection state.
                    goodsAdapter?.submitList(goodList)

                    viewBinding.tvChooseContent.text =
                        "已选 ${goodList[currentChoose].getAPrice()}月激活码"
                }
            }
        })
    }


}
