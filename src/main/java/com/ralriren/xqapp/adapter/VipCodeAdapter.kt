/*
 * Shows each MyCode as one text row giving its month count and its quantity.
 */
package com.ralriren.xqapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.bean.MyCode
import com.ralriren.xqapp.databinding.ItemTextBinding

/** The VIP codes held, one row per type. */
class VipCodeAdapter(data: List<MyCode>) : BaseQuickAdapter<MyCode, VipCodeAdapter.ItemViewHolder>(data) {

    class ItemViewHolder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, item: MyCode?) {
        /**
         * For type 3 and count 2 the row reads "3个月激活码 × 2". A null item renders "null" in both
         * places.
         */
        holder.binding.tvText.text = "${item?.type}个月激活码 × ${item?.count}"
    }
}
