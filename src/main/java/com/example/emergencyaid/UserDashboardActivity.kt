/*
 * Shows the dashboard menu, each button opening another screen; Record alone is handed the
 * logged-in email, while Chat and Profile read it themselves.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class UserDashboardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val menu = screen("Dashboard")
        menu.add(
            button("Courses") { startActivity(Intent(this, CoursesActivity::class.java)) },
            button("Chat") { startActivity(Intent(this, AidBotChatActivity::class.java)) },
            button("Record") {
                // RecordActivity reads the email from this extra and not from the preferences.
                startActivity(Intent(this, RecordActivity::class.java).putExtra("user_email", userEmail()))
            },
            button("Profile") { startActivity(Intent(this, ProfileActivity::class.java)) }
        )
    }
}
