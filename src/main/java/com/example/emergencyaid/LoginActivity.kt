/*
 * Shows the login form, checks the email and password through DatabaseHelper, and on success
 * stores the email in the "user" preferences that userEmail() reads, then opens the dashboard; a
 * Sign up label opens registration.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

class LoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val form = screen("EmergencyAid")
        val emailInput = field("Email")
        val passwordInput = field("Password", password = true)
        form.add(emailInput, passwordInput)
        form.addView(button("Login") {
            val email = emailInput.value()
            // The email is trimmed but the password is taken as typed, so spaces in it count.
            val password = passwordInput.text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                toast("Please enter email and password")
                return@button
            }
            DatabaseHelper().checkUser(email, password) { valid ->
                if (valid) {
                    // This stored email is how every later screen knows who is logged in.
                    getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("email", email).apply()
                    startActivity(Intent(this, UserDashboardActivity::class.java))
                    // Finishing removes the login screen from the back stack, so Back from the
                    // dashboard does not return here.
                    finish()
                } else {
                    toast("Invalid credentials")
                }
            }
        })
        form.addView(label("Sign up").apply {
            setTextColor(Color.parseColor("#7A1505"))
            setOnClickListener { startActivity(Intent(this@LoginActivity, RegisterActivity::class.java)) }
        })
    }
}
