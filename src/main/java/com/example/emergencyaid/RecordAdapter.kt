/*
 * Shows Record items as plain TextView rows, each holding the title and action from a string
 * resource, followed by a formatted date. submitList swaps the whole private list and sends range
 * notifications. getCurrentList returns a copy, so callers cannot change the list without those
 * notifications.
 */
package com.example.emergencyaid

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Simple adapter for a list of records (TextView rows)
class RecordAdapter : RecyclerView.Adapter<RecordAdapter.RecordViewHolder>() {
    private val items = mutableListOf<Record>()

    fun submitList(newItems: List<Record>) {
        val oldSize = items.size
        items.clear()
        items.addAll(newItems)
        val newSize = items.size
        // Positions present in both lists are refreshed in place, and only the size difference is
        // inserted or removed at the tail. For example, 5 old and 3 new items give positions 0–2
        // changed and 3–4 removed.
        notifyItemRangeChanged(0, minOf(oldSize, newSize))
        if (newSize > oldSize) notifyItemRangeInserted(oldSize, newSize - oldSize)
        if (oldSize > newSize) notifyItemRangeRemoved(newSize, oldSize - newSize)
    }

    fun getCurrentList(): List<Record> = items.toList() // defensive copy

    inner class RecordViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordViewHolder {
        val tv = TextView(parent.context).apply { setPadding(16,16,16,16) }
        return RecordViewHolder(tv)
    }

    override fun onBindViewHolder(holder: RecordViewHolder, position: Int) {
        val record = items[position]
        val dateText = formatDate(record.timestamp)
        holder.textView.text = holder.textView.context.getString(R.string.record_item_format, record.title, record.action) + "\n\uD83D\uDD53 " + dateText
    }

    override fun getItemCount(): Int = items.size

    private fun formatDate(timestamp: Long): String {
        return try {
            // A new formatter is built for each call, using the default locale and time zone.
            // hh:mm a gives a 12-hour clock with an AM/PM marker.
            SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.getDefault()).format(Date(timestamp))
        } catch (e: Exception) {
            "Unknown date"
        }
    }
}
