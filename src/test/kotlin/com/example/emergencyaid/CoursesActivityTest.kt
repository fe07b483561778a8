/*
 * Checks CoursesActivity's list, search and START COURSE button against courses inserted through
 * DatabaseHelper, with the login set in preferences by logIn. A refused start while logged out and
 * a successful start after logging in run on the same screen, so the button reads the login at
 * click time.
 */
package com.example.emergencyaid

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CoursesActivityTest {

    /**
     * A card's title view and its START COURSE button share a parent, so the button is found among
     * the title's siblings.
     */
    private fun startCourseButton(card: View): Button =
        (card.parent as ViewGroup).tree().filterIsInstance<Button>().first { it.text == "START COURSE" }

    @Test
    fun listsSearchesAndStartsCourses() {
        wipe("courses", "records")
        val db = DatabaseHelper()
        db.insertCourse(Course("CPR", "Chest compressions", "Restart a heart", "https://example.com/cpr")) {}
        db.insertCourse(Course("Burns", "Cool the burn", "Treat a burn", "")) {}
        logIn(null)
        val activity = Robolectric.buildActivity(CoursesActivity::class.java).setup().get()
        idle()
        assertTrue(activity.texts().containsAll(listOf("CPR", "Burns")))

        activity.type("Search courses...", "BURN")
        assertTrue("Burns" in activity.texts())
        assertFalse("CPR" in activity.texts())
        // Search ignores case, and a blank query shows every course again.
        activity.type("Search courses...", " ")
        assertTrue(activity.texts().containsAll(listOf("CPR", "Burns")))

        startCourseButton(activity.find("CPR")).performClick()
        idle()
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast())
        // While logged out, the button only shows a toast and starts nothing.
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        logIn("ann@mail.example")
        startCourseButton(activity.find("CPR")).performClick()
        idle()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(CourseDetailActivity::class.java.name, started.component!!.className)
        assertEquals("CPR", started.getStringExtra("course_title"))
        assertEquals("Chest compressions", started.getStringExtra("course_definition"))
        assertEquals("https://example.com/cpr", started.getStringExtra("course_link"))
        assertEquals("ann@mail.example", started.getStringExtra("user_email"))
        // A start writes Ongoing both to the user's course entry and as a record.
        assertEquals("Ongoing", courseStatus("ann@mail.example", "CPR"))
        assertEquals("Ongoing", await { db.getRecordsByEmail("ann@mail.example", it) }.single()["status"])
    }
}
