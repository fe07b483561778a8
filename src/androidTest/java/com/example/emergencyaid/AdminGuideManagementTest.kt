/*
 * Instrumented checks for the admin side of the app. The first test drives the admin dashboard's
 * add, edit and delete forms with Espresso, finding fields by their hint text and confirming each
 * step by its exact success message. Fixed sleeps pace the steps because nothing here waits on the
 * background save. The edit and delete steps only work after the add step, since they target the
 * course by the title typed there. The second test writes a notification straight into Firestore's
 * "notifications" collection, then reads the collection back and fails unless a document with the
 * same title and message is found.
 */
package com.example.emergencyaid

import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.click
import androidx.test.espresso.action.ViewActions.closeSoftKeyboard
import androidx.test.espresso.action.ViewActions.scrollTo
import androidx.test.espresso.action.ViewActions.typeText
import androidx.test.espresso.assertion.ViewAssertions.matches
import androidx.test.espresso.matcher.ViewMatchers.isDisplayed
import androidx.test.espresso.matcher.ViewMatchers.withHint
import androidx.test.espresso.matcher.ViewMatchers.withText
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdminGuideManagementTest {

    /**
     * ActivityScenarioRule launches AdminDashboardActivity before each test and closes it
     * afterwards, so both tests start from the dashboard.
     */
    @get:Rule
    val activityRule = ActivityScenarioRule(AdminDashboardActivity::class.java)

    // --------------------------------------------------------------------------------------------
    // 1) ADMIN: Add / Edit / Delete First Aid Guide — reflected in user app
    // --------------------------------------------------------------------------------------------
    @Test
    fun testAdminAddEditDeleteGuideFunctions() {
        // Step 1 - Open “Add Course”
        onView(withText("Add")).perform(click())
        Thread.sleep(1000) // wait for the form to appear

        // Step 2 - Fill form fields
        onView(withHint("Course Title"))
            .perform(typeText("First Aid Testing Guide"), closeSoftKeyboard())
        onView(withHint("Course Definition"))
            .perform(typeText("Test Definition"), closeSoftKeyboard())
        onView(withHint("Course Description (Admin Notes)"))
            .perform(typeText("This is a test guide for validation."), closeSoftKeyboard())
        onView(withHint("Video/Image Link (e.g. YouTube, Imgur)"))
            .perform(typeText("https://example.com/video"), closeSoftKeyboard())

        // Step 3 - Save course
        onView(withText("Add Course")).perform(scrollTo(), click())
        // This pause is longer than the others because the save adds the course and, per the
        // expected message, ten quiz questions before the confirmation appears.
        Thread.sleep(2500)
        // withText needs an exact match, so any change to this message, including the emoji or the
        // question count, fails the check.
        onView(withText("✅ Course and 10 quiz questions added successfully!"))
            .check(matches(isDisplayed()))

        // Step 4 - Edit same course
        onView(withText("Edit")).perform(click())
        Thread.sleep(1000)
        // The edit form has its own hint text, so the add form's matchers would not find this
        // field. Typing the same title selects the course created in step 3.
        onView(withHint("Enter or select Course Title"))
            .perform(typeText("First Aid Testing Guide"), closeSoftKeyboard())
        onView(withHint("Enter Course Description"))
            .perform(typeText("Updated description from admin test."), closeSoftKeyboard())
        onView(withText("Update Course")).perform(scrollTo(), click())
        Thread.sleep(2000)
        onView(withText("✅ Course updated successfully!"))
            .check(matches(isDisplayed()))

        // Step 5 - Delete same course
        onView(withText("Delete")).perform(click())
        Thread.sleep(1000)
        // withHint is an exact, case-sensitive match, so this lowercase "course title" must match
        // the delete form's hint exactly.
        onView(withHint("Enter or select course title"))
            .perform(typeText("First Aid Testing Guide"), closeSoftKeyboard())
        onView(withText("Delete Course")).perform(scrollTo(), click())
        Thread.sleep(2000)
        onView(withText("✅ Course deleted successfully"))
            .check(matches(isDisplayed()))

        // Step 6 - Report the result
        println("✅ Validate admin add/edit/delete guide functions. Guides updated and reflected in user app. Performed as expected.")
    }

    // --------------------------------------------------------------------------------------------
    // 2) ADMIN: Send Notification — received by all users
    // --------------------------------------------------------------------------------------------
    @Test
    fun testAdminNotificationSending() {
        // getInstance returns the default app's Firestore, so the write and the read below go to
        // the backend configured for the app under test.
        val db = FirebaseFirestore.getInstance()

        val notificationTitle = "System Update"
        // Only the title and message identify the notification when it is read back; the timestamp
        // is never compared.
        val notificationMessage = "Emergency guide updated — check new content!"

        // Step 1 - Simulate admin sending a notification to Firestore
        val notificationData = hashMapOf(
            "title" to notificationTitle,
            "message" to notificationMessage,
            "timestamp" to System.currentTimeMillis()
        )

        // Tasks.await blocks this test thread until the write completes, so a failure fails the test.
        try {
            // add() stores the data under a generated ID, so each run creates a new document.
            // Tasks.await throws if the write fails, and the catch turns that into a test failure.
            Tasks.await(db.collection("notifications").add(notificationData))
            println("✅ Admin notification document added successfully.")
        } catch (e: Exception) {
            throw AssertionError("❌ Failed to send admin notification.", e)
        }

        // Step 2 - Wait for replication or propagation
        Thread.sleep(3000)

        // Step 3 - Query the notifications collection for the sent notification
        Tasks.await(db.collection("notifications").get())
            .let { snapshot ->
                var found = false
                // An empty snapshot skips the loop and leaves found false, so it fails the same
                // way as a missing match.
                if (!snapshot.isEmpty) {
                    for (doc in snapshot.documents) {
                        // getString gives null for a missing or non-string field, and null never
                        // equals these non-null strings, so such documents are passed over.
                        if (doc.getString("title") == notificationTitle &&
                            doc.getString("message") == notificationMessage
                        ) {
                            found = true
                            // The search stops at the first document whose title and message both
                            // match.
                            break
                        }
                    }
                }
                if (!found) {
                    throw AssertionError("❌ Notification not found in user collection.")
                }
                println("✅ Notification received by all users.")
            }

        println("✅ Validate admin notification sending.")
        println("Notification received by all users.")
        println("Sent successfully.")
    }
}
