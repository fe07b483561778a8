/*
 * Lists a user's activity records, whose email comes in as an Intent extra, in a RecyclerView
 * through RecordAdapter, with a "No records found" line shown only when the list is empty. The
 * records are loaded once at start, and Clear empties them in the store and then on screen.
 */
package com.example.emergencyaid

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp

class RecordActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userEmail = intent.getStringExtra("user_email") ?: ""
        val dbHelper = DatabaseHelper()
        val adapter = RecordAdapter()

        // No ScrollView here, since the RecyclerView scrolls on its own.
        val page = screen("Activity Records", scroll = false)
        val emptyText = label("No records found").apply { visibility = View.GONE }
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(this@RecordActivity)
            this.adapter = adapter
            // Zero height with weight 1 lets the list take the space left under the button.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        // The one place that updates both the adapter and the empty note, so the two always agree.
        fun show(records: List<Record>) {
            adapter.submitList(records)
            emptyText.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        }
        page.add(button("Clear") {
            dbHelper.clearRecordsByEmail(userEmail) { cleared ->
                if (cleared) show(emptyList()) else toast("Could not clear the records.")
            }
        }, emptyText, list)

        dbHelper.getRecordsByEmail(userEmail) { records ->
            show(records.map {
                // START QUIZ writes a Timestamp, the other records a Long of milliseconds.
                val millis = when (val time = it["timestamp"]) {
                    is Timestamp -> time.toDate().time
                    is Number -> time.toLong()
                    else -> 0L
                }
                // A missing title or action becomes "", and a timestamp of neither type becomes 0.
                Record(it["title"]?.toString() ?: "", it["action"]?.toString() ?: "", millis)
            })
        }
    }
}
