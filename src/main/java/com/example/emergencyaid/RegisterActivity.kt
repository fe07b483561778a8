/*
 * Builds the registration form and, after local checks, creates the account in three ordered
 * steps: confirm the email is unused, insert the User, then set the password by email. Each step
 * runs only after the previous one reports success, and the screen closes only when the password
 * is saved.
 */
package com.example.emergencyaid

import android.app.Activity
import android.os.Bundle

class RegisterActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val form = screen("Create Account")
        val inputs = listOf("Name", "Gender", "Email", "Phone", "Emergency Contact", "Age", "Location",
            "Blood Type", "Allergies", "Conditions").map { field(it) }
        val passwordInput = field("Password", password = true)
        val confirmInput = field("Confirm Password", password = true)
        inputs.forEach { form.addView(it) }
        form.add(passwordInput, confirmInput)
        form.addView(button("Register") {
            val values = inputs.map { it.value() }
            // The values are passed by position in hint order, so the hint list must keep User's
            // constructor order.
            val user = User(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7],
                values[8], values[9])
            val password = passwordInput.text.toString()
            when {
                // Only name, email and password are required; the other nine fields may stay
                // empty.
                user.name.isEmpty() || user.email.isEmpty() || password.isEmpty() ->
                    toast("Name, email and password are required")
                password != confirmInput.text.toString() -> toast("Passwords do not match")
                else -> register(user, password)
            }
        })
    }

    private fun register(user: User, password: String) {
        val dbHelper = DatabaseHelper()
        // The existence check comes first, so an existing email is never overwritten.
        dbHelper.isEmailExists(user.email) { exists ->
            if (exists) {
                toast("Email already exists")
                return@isEmailExists
            }
            dbHelper.insertUser(user) { inserted ->
                if (!inserted) {
                    toast("Registration failed")
                    return@insertUser
                }
                // The password is set by email, so it can only follow a successful insert of that
                // user.
                dbHelper.updatePasswordByEmail(user.email, password) { saved ->
                    toast(if (saved) "Account created. Please log in." else "Registration failed")
                    if (saved) finish()
                }
            }
        }
    }
}
