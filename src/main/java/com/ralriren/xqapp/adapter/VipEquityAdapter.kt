/*
 * Lists benefit strings as text rows and prefixes each with a marker chosen by the type passed to
 * the constructor.
 */
package com.ralriren.xqapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.databinding.ItemTextBinding

/** Benefit texts; type 0 those of a plain user, 1 those of a VIP (marked with a star). */
class VipEquityAdapter(data: MutableList<String>, private val type: Int) :
    BaseQuickAdapter<String, VipEquityAdapter.ItemViewHolder>(data) {

    class ItemViewHolder(val binding: ItemTextBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemTextBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, item: String?) {
        /**
         * Only type 0 gets the dot. Any other value gets the star, so "X" becomes "· X" or "★ X".
         */
        holder.binding.tvText.text = (if (type == 0) "· " else "★ ") + item
    }
}
