/*
 * Robolectric tests that drive the login, registration and dashboard screens by typing into fields
 * by hint and clicking by label. They check outcomes through the latest toast, the next started
 * activity, the "user" preferences and DatabaseHelper queries, with await turning each callback
 * into a returned value. The first test walks sign-up, login and the dashboard's four buttons; the
 * second covers each rejected input.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private fun login(email: String, password: String): Activity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.type("Email", email)
        activity.type("Password", password)
        activity.click("Login")
        return activity
    }

    private fun register(vararg fields: Pair<String, String>): Activity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fields.forEach { (hint, value) -> activity.type(hint, value) }
        activity.click("Register")
        return activity
    }

    /**
     * Gives null when the screen started nothing, which the error cases use to show a login that
     * went nowhere.
     */
    private fun Activity.nextScreen(): String? = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun registerLogInAndUseDashboard() {
        logIn(null)
        val db = DatabaseHelper()
        // Checked first, so the later true proves that registration created the user.
        assertFalse(await { db.userExists("bo@mail.example", it) })
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click("Sign up")
        // Clicking the Sign up label must open registration.
        assertEquals(RegisterActivity::class.java.name, login.nextScreen())

        val registration = register("Name" to "Bo", "Email" to "bo@mail.example", "Blood Type" to "O+",
            "Password" to "secret", "Confirm Password" to "secret")
        assertEquals("Account created. Please log in.", ShadowToast.getTextOfLatestToast())
        assertTrue(registration.isFinishing)
        assertTrue(await { db.userExists("bo@mail.example", it) })
        assertEquals("O+", await { db.getUserByEmail("bo@mail.example", it) }!!.bloodType)
        val stored = FirebaseFirestore.getInstance().collection("users").document("bo@mail.example").get().result
        // The stored password field must not contain the typed password as plain text.
        assertFalse("secret" in stored.getString("password")!!)

        val loggedIn = login("bo@mail.example", "secret")
        assertEquals(UserDashboardActivity::class.java.name, loggedIn.nextScreen())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE)
        // Login must store the email under "email" in the "user" preferences.
        assertEquals("bo@mail.example", prefs.getString("email", null))

        val dashboard = Robolectric.buildActivity(UserDashboardActivity::class.java).setup().get()
        assertTrue("Dashboard" in dashboard.texts())
        val screens = mapOf("Courses" to CoursesActivity::class.java, "Chat" to AidBotChatActivity::class.java,
            "Profile" to ProfileActivity::class.java, "Record" to RecordActivity::class.java)
        var started: Intent? = null
        // mapOf keeps insertion order, so Record is clicked last and started ends holding its
        // intent.
        for ((button, screen) in screens) {
            dashboard.click(button)
            started = shadowOf(dashboard).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
        }
        // Only the Record intent carries the email, which is why the last started intent is
        // checked.
        assertEquals("bo@mail.example", started!!.getStringExtra("user_email"))
    }

    @Test
    fun accountErrorsAreReported() {
        logIn(null)
        // An existing account is made with the same insert-then-password steps RegisterActivity
        // uses; the empty callbacks ignore the results.
        DatabaseHelper().insertUser(User(name = "Cy", email = "cy@mail.example")) {}
        DatabaseHelper().updatePasswordByEmail("cy@mail.example", "right") {}

        // An empty email must be rejected before any lookup, so nothing starts.
        assertEquals(null, login("", "right").nextScreen())
        assertEquals("Please enter email and password", ShadowToast.getTextOfLatestToast())
        assertEquals(null, login("cy@mail.example", "wrong").nextScreen())
        assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast())

        register("Name" to "Di", "Email" to "di@mail.example", "Password" to "a", "Confirm Password" to "b")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        // Leaving Name out hits the required-fields check, which runs before the password
        // comparison.
        register("Email" to "di@mail.example", "Password" to "a", "Confirm Password" to "a")
        assertEquals("Name, email and password are required", ShadowToast.getTextOfLatestToast())
        val again = register("Name" to "Cy", "Email" to "cy@mail.example", "Password" to "new",
            "Confirm Password" to "new")
        assertEquals("Email already exists", ShadowToast.getTextOfLatestToast())
        // A rejected duplicate email must leave the registration screen open.
        assertFalse(again.isFinishing)
        // None of the rejected attempts may have stored the second address.
        assertFalse(await { DatabaseHelper().userExists("di@mail.example", it) })
    }
}
