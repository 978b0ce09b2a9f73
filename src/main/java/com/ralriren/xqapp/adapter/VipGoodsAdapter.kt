/*
 * Shows each VipGood as a selectable text cell that holds its description and price, with the
 * cell's selected state taken from the item's select flag.
 */
package com.ralriren.xqapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.bean.VipGood
import com.ralriren.xqapp.databinding.ItemVipGoodBinding
import com.ralriren.xqapp.utils.roundDci2

/** Goods to choose from; the selected one is highlighted. */
class VipGoodsAdapter(data: List<VipGood>) : BaseQuickAdapter<VipGood, VipGoodsAdapter.ItemViewHolder>(data) {

    class ItemViewHolder(val binding: ItemVipGoodBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemVipGoodBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, item: VipGood?) {
        /**
         * Two lines: the description, then ¥ followed by the price passed through roundDci2.
         */
        holder.binding.tvGood.text = "${item?.describe}\n¥${item?.aPrice?.roundDci2()}"
        /**
         * A null item or a false flag shows as unselected. The cell changes only when the caller
         * flips select and rebinds the row.
         */
        holder.binding.tvGood.isSelected = item?.select == true
    }
}
