/*
 * Drives AdminDashboardActivity's Add, Edit and Delete forms by clicking shown texts and typing
 * into fields found by their hints. It then checks the result in three places: the courses
 * DatabaseHelper returns, the quiz_questions documents for the title, and a freshly built
 * CoursesActivity. Each test wipes courses first, so course lists can be compared whole. The
 * helpers block through await, which idles the main looper so the store's listeners have run
 * before a value is returned.
 */
package com.example.emergencyaid

import android.widget.AutoCompleteTextView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminDashboardTest {

    private fun courses() = await<List<Course>> { DatabaseHelper().getAllCourses(it) }

    /**
     * Counts documents by exact course_title. quiz_questions is never wiped here, so the title
     * used must be one that no other test writes questions for.
     */
    private fun questionCount(title: String) = await<Int> { done ->
        FirebaseFirestore.getInstance().collection("quiz_questions").whereEqualTo("course_title", title).get()
            .addOnSuccessListener { done(it.documents.size) }
    }

    /**
     * Builds a new CoursesActivity on each call and idles it, so the list it loads from the store
     * is on screen before its texts are read.
     */
    private fun coursesScreenTexts() =
        Robolectric.buildActivity(CoursesActivity::class.java).setup().get().also { idle() }.texts()

    @Test
    fun addEditAndDeleteACourse() {
        wipe("courses")
        val admin = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        admin.click("Add")
        admin.type("Course Title", "Fractures")
        admin.type("Course Definition", "A broken bone")
        admin.type("Course Description (Admin Notes)", "Keep it still")
        admin.type("Video/Image Link (e.g. YouTube, Imgur)", "https://example.com/fracture")
        admin.click("Add Course")
        // Saving one course also writes ten quiz questions under its title, which the count below
        // checks.
        assertTrue("✅ Course and 10 quiz questions added successfully!" in admin.texts())
        assertEquals(listOf(Course("Fractures", "A broken bone", "Keep it still", "https://example.com/fracture")), courses())
        assertEquals(10, questionCount("Fractures"))
        assertTrue(coursesScreenTexts().containsAll(listOf("Fractures", "Keep it still")))

        admin.click("Edit")
        // The Edit form's title field offers the existing titles; with only Fractures stored, it
        // is the adapter's first item.
        assertEquals("Fractures", (admin.find("Enter or select Course Title") as AutoCompleteTextView).adapter.getItem(0))
        admin.type("Enter or select Course Title", "Fractures")
        admin.type("Enter Course Description", "Splint it")
        admin.click("Update Course")
        assertTrue("✅ Course updated successfully!" in admin.texts())
        assertEquals("Splint it", courses().single().description)
        assertTrue("Splint it" in coursesScreenTexts())

        admin.click("Delete")
        // Hints must match exactly: the Delete form's hint has "course title" in lower case,
        // unlike the Edit form's.
        admin.type("Enter or select course title", "Fractures")
        admin.click("Delete Course")
        assertTrue("✅ Course deleted successfully" in admin.texts())
        assertEquals(emptyList<Course>(), courses())
        assertEquals(0, questionCount("Fractures"))
        assertFalse("Fractures" in coursesScreenTexts())
    }

    @Test
    fun emptyOrUnknownTitlesWriteNothing() {
        wipe("courses")
        // Burns is the only stored course, so the final check proves that neither blank nor
        // unknown titles changed or added anything.
        DatabaseHelper().insertCourse(Course("Burns", description = "Cool it")) {}
        val admin = Robolectric.buildActivity(AdminDashboardActivity::class.java).setup().get()
        admin.click("Add")
        admin.click("Add Course")
        assertTrue("Please enter a course title." in admin.texts())
        for ((form, hint, action) in listOf(Triple("Edit", "Enter or select Course Title", "Update Course"),
                Triple("Delete", "Enter or select course title", "Delete Course"))) {
            admin.click(form)
            admin.click(action)
            assertTrue("Please enter a course title." in admin.texts())
            admin.type(hint, "Frostbite")
            admin.click(action)
            assertTrue("No course titled \"Frostbite\"." in admin.texts())
        }
        assertEquals(listOf(Course("Burns", description = "Cool it")), courses())
    }
}
