/*
 * Adapts a sorted list of BaseSortData<Friend> into contact rows and also acts as a
 * SectionIndexer, where a section is the character code of a row's uppercased first letter.
 * onBindViewHolder calls both section methods to show the letter header only on the first row of
 * each letter, which relies on the list already being grouped by first letter. In check mode each
 * row shows a check button. setSelectItem stores the flag on the Friend and rebinds that row, and
 * getSelectItem gathers every checked Friend.
 */
package com.ralriren.xqapp.ui.fragments.contact

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SectionIndexer
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.ralriren.xqapp.bean.BaseSortData
import com.ralriren.xqapp.databinding.ItemContactListBinding
import com.ralriren.xqapp.db.bean.Friend
import com.ralriren.xqapp.widget.ContactItemView
import java.util.Locale

class ContactAdapter constructor(
    data: List<BaseSortData<Friend>>,
    private val isShowCheck:Boolean = false
) : BaseQuickAdapter<BaseSortData<Friend>, ContactAdapter.ItemViewHolder>(
    data
), SectionIndexer {

    /**
     * This stays empty because section numbers are character codes, not indexes into this array.
     */
    override fun getSections(): Array<Any> {
        return arrayOf()
    }

    /**
     * Returns the first row whose uppercased first letter has the character code given as section,
     * or -1 if none matches. A row with no first letter matches no section.
     */
    override fun getPositionForSection(section: Int): Int {
        // This is a linear scan from the top, so the earliest matching row wins, and each bind
        // costs time proportional to the list size.
        for (i in 0 until itemCount) {
            val sortStr = items[i].firstLetter ?: ""
            val firstChar = sortStr.uppercase(Locale.getDefault()).firstOrNull()
            if (firstChar?.code == section) {
                return i
            }
        }
        return -1
    }

    /**
     * The section is the code of the uppercased first character, so "B" and "b" give 66. A row
     * with no first letter gives -1.
     */
    override fun getSectionForPosition(position: Int): Int {
        return (items[position].firstLetter ?: "").uppercase(Locale.getDefault()).firstOrNull()?.code ?: -1
    }

    override fun onBindViewHolder(
        holder: ItemViewHolder,
        position: Int,
        item: BaseSortData<Friend>?
    ) {
        val section = getSectionForPosition(position)
        // For rows A, A, B, row 1 has section 65, whose first position is 0, so its header is
        // hidden. A row with no first letter gets section -1, for which the lookup returns -1, so
        // that row never shows a header.
        holder.binding.tvIndex.visibility = if (getPositionForSection(section) == position) View.VISIBLE
        else View.GONE
        holder.binding.tvIndex.text = item?.firstLetter ?: ""
        holder.binding.ctContact.setLineShow(true)
        val userId = item?.data?.userId
        var name = "";
        // These three userIds get fixed display names in place of showName. Every other row uses
        // showName, or an empty string if showName is null.
        when (userId) {
            "100005" -> {
                name = "Mi团队"
            }
            "10000" -> {
                name = "系统消息"

            }
            "1400" -> {
                name = "文件助手"
            }
            else -> {
                name = item?.data?.showName ?: ""
            }
        }
        holder.binding.ctContact.setContactName(name)
        // A roomFlag of 1 means the avatar is built from the whole Friend. Otherwise it is loaded
        // by userId, with an empty id when userId is null.
        val isGroup = item?.data?.roomFlag == 1
        if (isGroup) {
            item?.data?.apply { holder.binding.ctContact.setGroupAvatar(this) }
        } else {
            holder.binding.ctContact.setContactAvatar(userId ?: "")
        }
        holder.binding.ctContact.setCheckButtonShow(isShowCheck)
        // The check state is applied only in check mode. Outside it the button is hidden, so stale
        // state on a recycled view never shows.
        if(isShowCheck) holder.binding.ctContact.setSelectContact(item?.data?.isCheck ?: false)
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): ItemViewHolder {
        return ItemViewHolder(parent)
    }

    /**
     * By default the binding is inflated from the parent's context with attachToRoot false,
     * leaving RecyclerView to attach the row itself.
     */
    class ItemViewHolder(
        parent: ViewGroup, val binding: ItemContactListBinding =
            ItemContactListBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
    ) : RecyclerView.ViewHolder(binding.root)

    /**
     * If getItem returns null, nothing changes. Otherwise the flag is stored on the Friend, and
     * set writes the same item back at its position so the row rebinds with the new state.
     */
    fun setSelectItem(position: Int,isCheck:Boolean){
        val item = getItem(position)
        if (item != null) {
            item.data?.setCheck(isCheck)
            set(position,item)
        }
    }

    /**
     * The result keeps list order, skips rows with null data or an unset check flag, and is empty
     * when nothing is checked.
     */
    fun getSelectItem():MutableList<Friend>{
        val result: MutableList<Friend> = mutableListOf()
        items?.forEach {
            val item= it.data
            if(item?.isCheck == true){
                result.add(item)
            }
        }
        return result
    }
}
