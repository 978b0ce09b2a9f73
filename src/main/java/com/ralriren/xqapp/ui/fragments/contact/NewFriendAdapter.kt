/*
 * Binds each new-friend record to a row showing the name, the message content, the other side's
 * avatar and an action button. The button's label and enabled state come from state. The adapter
 * sets no click listener of its own.
 */
package com.ralriren.xqapp.ui.fragments.contact

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.databinding.ItemNewFriendBinding
import com.ralriren.xqapp.enums.ImageLoadType
import com.ralriren.xqapp.im.entity.NewFriendMessage
import com.ralriren.xqapp.utils.loadAvatar

/**
 * New-friend records. A request waiting for my answer (state 11) offers btn_action to agree;
 * other records show their state there.
 */
class NewFriendAdapter(data: List<NewFriendMessage>) :
    BaseQuickAdapter<NewFriendMessage, NewFriendAdapter.ItemViewHolder>(data) {

    class ItemViewHolder(val binding: ItemNewFriendBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(context: Context, parent: ViewGroup, viewType: Int) =
        ItemViewHolder(ItemNewFriendBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, item: NewFriendMessage?) {
        holder.binding.tvName.text = item?.nickName
        holder.binding.tvContent.text = item?.content
        /**
         * The avatar is looked up by the other side's userId, not by a url.
         */
        holder.binding.ivAvatar.loadAvatar(context, item?.userId, ImageLoadType.NET_WORK)
        /**
         * A null item leaves the button disabled, since null == 11 is false.
         */
        holder.binding.btnAction.isEnabled = item?.state == 11
        holder.binding.btnAction.text = when (item?.state) {
            11 -> "同意"
            10 -> "等待验证"
            // Agreed (12) and added (22) read the same. 18, 27 and every other state fall to the
            // else label.
            12, 22 -> "已添加"
            16 -> "已删除"
            else -> "已处理"
        }
    }
}
