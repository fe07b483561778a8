/*
 * Shows and edits the logged-in user's profile: nine fields are filled from the stored user and
 * saved back as a key-to-value map. Change Password runs in a dialog with a confirm field. Delete
 * Account needs confirming, and both it and Logout end in logOut, which clears the stored email
 * and restarts at the login screen with the task cleared. Without a stored email the screen closes
 * at once.
 */
package com.example.emergencyaid

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout

class ProfileActivity : Activity() {

    private val dbHelper = DatabaseHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userEmail = userEmail()
        if (userEmail.isEmpty()) {
            toast("Please log in first.")
            finish()
            // Returning stops onCreate before any views are built or any lookup is made with "".
            return
        }
        val page = screen("Profile")
        page.addView(label("Email: $userEmail"))
        // Keys, hints and the user values read back are three parallel lists of nine in the same
        // order, matched by position; email is shown as text and is not among them.
        val keys = listOf("name", "gender", "phone", "emergencyContact", "age", "location", "bloodType",
            "allergies", "conditions")
        val inputs = listOf("Name", "Gender", "Phone", "Emergency Contact", "Age", "Location", "Blood Type",
            "Allergies", "Conditions").map { field(it) }
        inputs.forEach { page.addView(it) }
        dbHelper.getUserByEmail(userEmail) { user ->
            if (user == null) {
                toast("Could not load your profile.")
                return@getUserByEmail
            }
            val values = with(user) {
                listOf(name, gender, phone, emergencyContact, age, location, bloodType, allergies, conditions)
            }
            // zip pairs each field with the value at the same position.
            inputs.zip(values).forEach { (input, value) -> input.setText(value) }
        }

        page.add(
            button("Save") {
                // Every field is written, so one left empty stores "" for its key.
                dbHelper.updateUserInfo(userEmail, keys.zip(inputs.map { it.value() }).toMap()) { saved ->
                    toast(if (saved) "Profile updated" else "Could not update your profile.")
                }
            },
            button("Change Password") { changePassword(userEmail) },
            button("Delete Account") {
                AlertDialog.Builder(this)
                    .setTitle("Delete Account")
                    .setMessage("Delete your account? This cannot be undone.")
                    .setPositiveButton("Delete") { _, _ ->
                        dbHelper.deleteUserByEmail(userEmail) { deleted ->
                            if (deleted) logOut() else toast("Could not delete your account.")
                        }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            },
            button("Logout") { logOut() }
        )
    }

    /**
     * The fields live only inside the dialog, so each open starts blank.
     */
    private fun changePassword(userEmail: String) {
        val newInput = field("New Password", password = true)
        val confirmInput = field("Confirm Password", password = true)
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            add(newInput, confirmInput)
        }
        AlertDialog.Builder(this)
            .setTitle("Change Password")
            .setView(form)
            .setPositiveButton("Change") { _, _ ->
                val password = newInput.text.toString()
                // An empty password is rejected first, then a mismatch; only when both pass is the
                // store called.
                when {
                    password.isEmpty() -> toast("Please enter a new password")
                    password != confirmInput.text.toString() -> toast("Passwords do not match")
                    else -> dbHelper.updatePasswordByEmail(userEmail, password) { changed ->
                        toast(if (changed) "Password changed" else "Could not change the password.")
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun logOut() {
        getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().apply()
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
