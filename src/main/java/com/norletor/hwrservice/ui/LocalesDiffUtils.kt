/*
 * Tells DiffUtil that two LocaleStatus entries are the same row when their locale strings match.
 * It treats the row as unchanged only when the entries are equal under LocaleStatus.equals.
 */
package com.norletor.hwrservice.ui

import androidx.recyclerview.widget.DiffUtil
import com.norletor.commonframework.handwritingrecognition.LocaleStatus

internal class LocalesDiffUtils(
    private val oldList: List<LocaleStatus>,
    private val newList: List<LocaleStatus>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].locale == newList[newItemPosition].locale
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // A false result here, such as a changed status, rebinds the row rather than moving it.
        return oldList[oldItemPosition] == newList[newItemPosition]
    }

}
