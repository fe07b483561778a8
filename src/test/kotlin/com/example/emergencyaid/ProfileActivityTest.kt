/*
 * Exercises ProfileActivity against users written through DatabaseHelper: showing and saving
 * profile fields, changing the password through a dialog, logging out, deleting the account, and
 * refusing to open without a login. confirmDialog fills the latest AlertDialog's EditTexts in
 * view-tree order and presses its positive button. returnsToLogin checks that the screen cleared
 * the task, opened LoginActivity and left no stored email. Logins are checked through checkUser,
 * so a password change is proven by which password it lets in.
 */
package com.example.emergencyaid

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get().also { idle() }

    private fun signUp(email: String, password: String) {
        DatabaseHelper().insertUser(User(name = "Jo", email = email, age = "40")) {}
        DatabaseHelper().updatePasswordByEmail(email, password) {}
        logIn(email)
    }

    private fun canLogIn(email: String, password: String) = await<Boolean> { DatabaseHelper().checkUser(email, password, it) }

    /** Fills the latest dialog's fields and presses its positive button. */
    private fun confirmDialog(vararg values: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so with no values, as in the delete confirmation, no
        // field is touched.
        dialog.window!!.decorView.tree().filterIsInstance<EditText>().zip(values).forEach { (f, v) -> f.setText(v) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun ProfileActivity.returnsToLogin() {
        val next = shadowOf(this).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals("", userEmail())
    }

    @Test
    fun profileIsShownEditedAndSaved() {
        signUp("kim@mail.example", "old")
        val screen = profile()
        assertTrue("Email: kim@mail.example" in screen.texts())
        assertEquals("Jo", screen.find("Name").text.toString())
        screen.type("Name", "Kim")
        screen.type("Allergies", "Penicillin")
        screen.click("Save")
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast())

        val reopened = profile()
        // Age keeps its signed-up value, while Name and Allergies show what was saved.
        assertEquals(listOf("Kim", "40", "Penicillin"), listOf("Name", "Age", "Allergies").map { reopened.find(it).text.toString() })
        assertEquals("kim@mail.example", await { DatabaseHelper().getUserByEmail("kim@mail.example", it) }!!.email)
    }

    @Test
    fun passwordChangeDeleteAndLogout() {
        signUp("lee@mail.example", "old")
        val screen = profile()
        screen.click("Change Password")
        confirmDialog("new", "other")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        screen.click("Change Password")
        confirmDialog("", "")
        assertEquals("Please enter a new password", ShadowToast.getTextOfLatestToast())
        // Neither rejected attempt changed the password.
        assertTrue(canLogIn("lee@mail.example", "old"))
        screen.click("Change Password")
        confirmDialog("new", "new")
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast())
        assertTrue(canLogIn("lee@mail.example", "new"))

        screen.click("Logout")
        screen.returnsToLogin()

        // Logout cleared the login, so it is set again before the delete.
        logIn("lee@mail.example")
        val again = profile()
        again.click("Delete Account")
        confirmDialog()
        again.returnsToLogin()
        assertFalse(canLogIn("lee@mail.example", "new"))

        logIn(null)
        // With nobody logged in, the screen finishes at once.
        assertTrue(profile().isFinishing)
        assertEquals("Please log in first.", ShadowToast.getTextOfLatestToast())
    }
}
