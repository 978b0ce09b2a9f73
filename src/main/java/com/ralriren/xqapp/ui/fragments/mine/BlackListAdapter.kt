/*
 * Adapts a list of Friend rows for display, showing each friend's showName and avatar. The avatar
 * path is built from the "avatarThumbHead" prefix stored in SPUtils, a folder taken from the
 * numeric userId modulo 10000, and the file name userId.jpg. ImageUtils.loadAvatar then receives
 * the userId and that path.
 */
package com.ralriren.xqapp.ui.fragments.mine

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.databinding.ItemBlackListBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.utils.ImageUtils
import java.io.File

class BlackListAdapter(data: List<Friend>):
    BaseQuickAdapter<Friend, BlackListAdapter.ItemViewHolder>(data) {

    /**
     * The binding is inflated from the parent's context without being attached to it, since
     * RecyclerView attaches the item view itself.
     */
    class ItemViewHolder(parent: ViewGroup,
                         val binding: ItemBlackListBinding = ItemBlackListBinding.inflate(
                             LayoutInflater.from(parent.context), parent, false)):
        RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int, item: Friend?) {
        holder.binding.apply {
            tvFriendName.text = item?.showName
            ivFriendAvatar.let {
                val userId = item?.userId
                // For example, userId "123456" gives prefix/3456/123456.jpg. A null userId gives
                // prefix/0/.jpg. The userId must be numeric text that fits in an Int, otherwise
                // toInt() throws.
                val thumbPath = SPUtils.getInstance().getString("avatarThumbHead") +
                        File.separator +
                        (userId ?: "0").toInt() %10000 +
                        File.separator +
                        (userId ?: "") + ".jpg"

                LogUtils.d("avatar==>$thumbPath")

                ImageUtils.loadAvatar(
                    context,
                    userId ?: "",
                    thumbPath,
                    ivFriendAvatar
                )
            }
        }
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        // Each call inflates a new binding through ItemViewHolder's default parameter.
        return ItemViewHolder(parent)
    }
}
