/*
 * Keeps a log list with the newest entry first and shows each entry in red if it is an error,
 * otherwise in white. addLog inserts at the top and drops the oldest entry once the list holds
 * more than MAX_LOGS.
 */
package com.norletor.hwrservice.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.norletor.hwrservice.databinding.LogViewholderBinding
import com.norletor.hwrservice.models.Log

internal const val MAX_LOGS = 30

class LogsAdapter : RecyclerView.Adapter<LogsAdapter.LogViewHolder>() {

    private val logs = ArrayList<Log>()

    /**
     * The insert is reported before the trim, so each notification matches the list as it stands
     * at that moment.
     */
    fun addLog(log: Log) {
        logs.add(0, log)
        notifyItemInserted(0)
        if (logs.size > MAX_LOGS) {
            logs.removeAt(logs.size - 1)
            // After removal, size equals the removed item's old index: with 31 entries, index 30
            // is dropped and size becomes 30.
            notifyItemRemoved(logs.size)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder {
        val binding = LogViewholderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return LogViewHolder(binding)
    }

    override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
        holder.setItem(logs[position])
    }

    override fun getItemCount(): Int = logs.size

    inner class LogViewHolder(private val binding: LogViewholderBinding) : RecyclerView.ViewHolder(binding.root) {


        fun setItem(log: Log) {
            binding.timestamp.text = log.timestamp.toString()
            binding.message.text = log.message
            // Both colours are set on every bind so recycled holders don't carry over red text.
            if (log.isError) {
                binding.timestamp.setTextColor(Color.RED)
                binding.message.setTextColor(Color.RED)
            } else {
                binding.timestamp.setTextColor(Color.WHITE)
                binding.message.setTextColor(Color.WHITE)
            }
        }

    }

}
