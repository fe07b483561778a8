/*
 * Builds a user's records through the app itself, using START COURSE and START QUIZ, plus one
 * record inserted directly. It then checks RecordActivity's list order, item text and empty state,
 * both before and after Clear.
 */
package com.example.emergencyaid

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordActivityTest {

    private fun records(email: String) = Robolectric.buildActivity(RecordActivity::class.java,
        Intent().putExtra("user_email", email)).setup().get().also { idle() }

    @Test
    fun recordsShowNewestFirstAndClear() {
        wipe("courses")
        DatabaseHelper().insertCourse(Course("CPR", description = "Restart a heart")) {}
        logIn("ida@mail.example")
        val courses = Robolectric.buildActivity(CoursesActivity::class.java).setup().get()
        idle()
        courses.click("START COURSE")
        // The pauses keep the three timestamps apart, so the newest-first order is fixed.
        Thread.sleep(5)
        courses.click("START QUIZ")
        Thread.sleep(5)
        DatabaseHelper().insertRecord("ida@mail.example", "Burns", "Read", null) {}

        val screen = records("ida@mail.example")
        val list = screen.views().filterIsInstance<RecyclerView>().single()
        val adapter = list.adapter as RecordAdapter
        // Newest first: the directly inserted record was written last and the START COURSE record
        // first.
        assertEquals(listOf("Burns" to "Read", "CPR" to "Started Quiz", "CPR" to "Ongoing"),
            adapter.getCurrentList().map { it.title to it.action })
        val times = adapter.getCurrentList().map { it.timestamp }
        assertTrue(times.last() > 0 && times == times.sortedDescending())
        // A RecyclerView creates item views only once it is measured and laid out; 2000 pixels of
        // height fits all three items.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        assertEquals(3, list.childCount)
        // Each item is a TextView whose first line reads "title: action".
        assertEquals("CPR: Started Quiz", (list.getChildAt(1) as TextView).text.lines().first())
        assertEquals(View.GONE, screen.find("No records found").visibility)

        screen.click("Clear")
        assertEquals(0, adapter.itemCount)
        assertEquals(View.VISIBLE, screen.find("No records found").visibility)
        // Clear empties the stored records too, so a new screen starts empty.
        assertEquals(View.VISIBLE, records("ida@mail.example").find("No records found").visibility)
    }
}
