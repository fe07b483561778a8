/*
 * Builds a course catalogue screen entirely in code. onCreate shows a search field and a loading
 * message, then reads the Firestore "courses" collection once. On success it swaps the loading
 * area for a scrolling card list and a bottom navigation bar, renders every course through
 * displayCourses, and attaches a search listener that re-renders a filtered subset. Each card's
 * two buttons write progress records to Firestore and open the detail or quiz screen.
 * coursesContainer and allCourses are lateinit and are only assigned inside the success callback,
 * and every call to displayCourses comes after that point.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore

class CoursesActivity : Activity() {

    /**
     * Assigned only in the fetch success callback; displayCourses clears and refills it on every
     * call, so using it before the fetch succeeds would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var coursesContainer: LinearLayout
    /**
     * Unfiltered list of course field maps, each with an extra "id" entry. The search listener
     * always filters from this list, not from the last result, so deleting characters brings
     * earlier matches back.
     */
    private lateinit var allCourses: List<Map<String, Any>>
    /**
     * Read once when the screen is created and empty when no email is stored; only the Record nav
     * button uses it, while the card buttons read preferences again at click time.
     */
    private lateinit var userEmail: String
    /**
     * Filled in label order by createBottomNav and walked by highlightActiveButton to restyle
     * every button.
     */
    private lateinit var navButtons: MutableList<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getString returns a nullable value, so the elvis operator turns a missing key into an
        // empty string.
        userEmail = getSharedPreferences("user", MODE_PRIVATE).getString("email", "") ?: ""
        navButtons = mutableListOf()

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        // Search bar
        val searchBar = EditText(this).apply {
            hint = "Search courses..."
            setPadding(40, 30, 40, 30)
            textSize = 16f
            setTextColor(Color.BLACK)
            setHintTextColor(Color.GRAY)
            background = ResourcesCompat.getDrawable(resources, R.drawable.search_bar_background, null)
        }
        val searchParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(30, 30, 30, 20)
        }
        mainLayout.addView(searchBar, searchParams)

        val loadingText = TextView(this).apply {
            text = "Loading courses..."
            gravity = Gravity.CENTER
            textSize = 16f
            setTextColor(Color.parseColor("#7A1505"))
        }

        val loadingLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // A height of 0 with weight 1 makes the loading area fill all vertical space under the
            // search bar; the scroll view later takes the same slot with identical params.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            addView(loadingText)
        }
        mainLayout.addView(loadingLayout)

        setContentView(mainLayout)

        val firestore = FirebaseFirestore.getInstance()
        // get() is a one-shot read, so courses added or edited after this screen opens do not
        // appear until it is created again.
        firestore.collection("courses")
            .get()
            .addOnSuccessListener { documents ->
                allCourses = documents.documents.mapNotNull { doc ->
                    doc.data?.plus("id" to doc.id)
                }

                // Removing the placeholder first keeps the child order search bar, scroll view,
                // then nav bar.
                mainLayout.removeView(loadingLayout)

                val scrollView = ScrollView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                }

                coursesContainer = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(20, 30, 20, 30)
                }
                scrollView.addView(coursesContainer)
                mainLayout.addView(scrollView)
                // This must run before the button lookup below, because navButtons is empty until
                // createBottomNav fills it.
                mainLayout.addView(createBottomNav())

                displayCourses(allCourses)
                // Automatically set the "Courses" button as the initially selected.
                val coursesBtn = navButtons.firstOrNull { it.text == "Courses" }
                // The click runs the Courses listener, which highlights it and matches no branch
                // of its when, so no activity is launched; the next line applies the same
                // highlight again.
                coursesBtn?.performClick()
                highlightActiveButton("Courses")

                // Search filter logic
                searchBar.addTextChangedListener(object : android.text.TextWatcher {
                    override fun afterTextChanged(s: android.text.Editable?) {}
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // An empty or all-space query becomes "", which every string contains, so
                        // clearing the field lists all courses except those where neither title
                        // nor description is a String.
                        val query = s.toString().trim().lowercase()
                        // For example, query "cpr" keeps a course titled "CPR Basics" because its
                        // lowercased title "cpr basics" contains "cpr"; a match in the description
                        // alone is enough.
                        val filtered = allCourses.filter { course ->
                            val title = (course["title"] as? String)?.lowercase()
                            val description = (course["description"] as? String)?.lowercase()
                            (title?.contains(query) == true) || (description?.contains(query) == true)
                        }
                        displayCourses(filtered)
                    }
                })
            }
            .addOnFailureListener {
                // The loading area stays in place showing this message; there is no retry, and the
                // search bar never gets its listener.
                loadingText.text = "Failed to load courses."
            }
    }

    /**
     * Rebuilds the whole list on each call: it clears the container, then adds one card per course
     * in list order. Each card's click listeners capture that course's own title, definition and
     * link.
     */
    private fun displayCourses(courseList: List<Map<String, Any>>) {
        coursesContainer.removeAllViews()
        for (course in courseList) {
            // The fallback text is shown on the card, and it is also the title written to
            // Firestore and used in the duplicate check when a course has no String title.
            val title = course["title"] as? String ?: "No title"
            val description = course["description"] as? String ?: "No description"
            // definition and link stay null when absent and are still passed as extras to the
            // detail screen.
            val definition = course["definition"] as? String
            val link = course["link"] as? String

            val cardContainer = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(45, 55, 45, 55)
                background = ResourcesCompat.getDrawable(resources, R.drawable.card_background, null)
                elevation = 8f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(25, 25, 25, 50)
                }
            }

            // Top Accent Bar
            val accentBar = LinearLayout(this).apply {
                setBackgroundColor(Color.parseColor("#7A1505"))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    8
                )
            }
            cardContainer.addView(accentBar)

            val titleView = TextView(this).apply {
                text = title
                textSize = 22f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(Color.BLACK)
                setPadding(0, 20, 0, 10)
            }

            val descView = TextView(this).apply {
                text = description
                textSize = 15f
                setPadding(0, 10, 0, 20)
                setTextColor(Color.DKGRAY)
            }

            // Button Group
            val buttonGroup = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 25
                }
            }

            val startCourseBtn = Button(this).apply {
                text = "START COURSE"
                setTextColor(Color.WHITE) // Always white regardless of theme
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 16)
                // Width 0 with weight 1 on both buttons splits the row equally, with 8 pixels on
                // each side of the gap between them.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginEnd = 8
                }
                background = resources.getDrawable(R.drawable.rounded_button_bg, null)
            }

            startCourseBtn.setOnClickListener {
                val prefs = getSharedPreferences("user", Context.MODE_PRIVATE)
                // Read again at click time, shadowing the field, so a login that happens after
                // this screen opened is used.
                val userEmail = prefs.getString("email", "") ?: ""

                if (userEmail.isEmpty()) {
                    Toast.makeText(this, "Please log in first.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                val db = FirebaseFirestore.getInstance()
                // Each user's course progress lives under user_activities/{email}/courses.
                val userCoursesRef = db.collection("user_activities")
                    .document(userEmail)
                    .collection("courses")

                // Duplicates are detected by exact title match, so a course is recorded only on
                // the first start that finds no matching document.
                userCoursesRef.whereEqualTo("title", title)
                    .get()
                    .addOnSuccessListener { snapshot ->
                        if (snapshot.isEmpty) {
                            val record = hashMapOf(
                                "email" to userEmail,
                                "title" to title,
                                "action" to "Ongoing",
                                "status" to "Ongoing",
                                "timestamp" to Timestamp.now()
                            )
                            // The result of this add is not observed; the toast below reports only
                            // the DatabaseHelper callback.
                            userCoursesRef.add(record)

                            val dbHelper = DatabaseHelper()
                            dbHelper.insertOrUpdateRecord(userEmail, title, "Ongoing") { success ->
                                if (success) {
                                    Toast.makeText(this, "Course started successfully!", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this, "Error saving course record.", Toast.LENGTH_SHORT).show()
                                }
                            }

                        } else {
                            // If several records share the title, only the first returned one
                            // supplies the status.
                            val document = snapshot.documents[0]
                            // Falls back to "Unknown" when the stored record has no string status.
                            val existingStatus = document.getString("status") ?: "Unknown"
                            Toast.makeText(this, "You already $existingStatus this course. Opening details...", Toast.LENGTH_SHORT).show()
                        }

                        // Runs for both new and existing records, so every successful query opens
                        // the detail screen; a failed query only shows a toast.
                        val intent = Intent(this, CourseDetailActivity::class.java)
                        intent.putExtra("course_title", title)
                        intent.putExtra("course_definition", definition)
                        intent.putExtra("course_link", link)
                        intent.putExtra("user_email", userEmail)
                        startActivity(intent)
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(this, "Error checking record: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
            }

            val startQuizBtn = Button(this).apply {
                text = "START QUIZ"
                setTextColor(Color.WHITE) // Always white regardless of theme
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 16, 0, 16)
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = 8
                }
                background = resources.getDrawable(R.drawable.rounded_button_bg, null)
            }

            startQuizBtn.setOnClickListener {
                val prefs = getSharedPreferences("user", Context.MODE_PRIVATE)
                val userEmail = prefs.getString("email", "") ?: ""

                if (userEmail.isEmpty()) {
                    Toast.makeText(this, "Please log in first.", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Create Firestore record for starting a quiz
                val firestore = FirebaseFirestore.getInstance()
                // Goes to the top-level "records" collection with score 0, and a new document is
                // added on every click with no duplicate check.
                val record = hashMapOf(
                    "email" to userEmail,
                    "title" to title,
                    "action" to "Started Quiz",
                    "status" to "Ongoing",
                    "score" to 0,
                    "timestamp" to Timestamp.now()
                )

                // The write is asynchronous and the quiz opens below without waiting, so the quiz
                // starts even when saving fails; the outcome is only logged.
                firestore.collection("records")
                    .add(record)
                    .addOnSuccessListener {
                        Log.d("CoursesActivity", "✅ Quiz record added for $userEmail")
                    }
                    .addOnFailureListener { e ->
                        Log.e("CoursesActivity", "❌ Failed to add quiz record", e)
                    }

                // Launch quiz activity
                val intent = Intent(this@CoursesActivity, CourseQuizActivity::class.java).apply {
                    putExtra("course_title", title)
                    putExtra("user_email", userEmail)
                }
                startActivity(intent)
            }

            buttonGroup.addView(startCourseBtn)
            buttonGroup.addView(startQuizBtn)

            cardContainer.addView(titleView)
            cardContainer.addView(descView)
            cardContainer.addView(buttonGroup)

            coursesContainer.addView(cardContainer)
        }
    }


    /**
     * Builds five equal-width buttons and appends each to navButtons; calling it again would add
     * five more entries to that list.
     */
    private fun createBottomNav(): LinearLayout {
        val bottomNav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#7A1505"))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val navLabels = listOf("HOME", "Courses", "Chat", "Record", "Profile")
        for (label in navLabels) {
            val btn = Button(this).apply {
                text = label
                setTypeface(null, Typeface.BOLD)
                textSize = 14f
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.parseColor("#7A1505"))
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            // Highlighting happens before navigation, and the launched screens do not finish this
            // one, so after pressing back the tapped label is still the highlighted one.
            btn.setOnClickListener {
                highlightActiveButton(label)
                when (label) {
                    "HOME" -> startActivity(Intent(this, UserDashboardActivity::class.java))
                    "Chat" -> startActivity(Intent(this, AidBotChatActivity::class.java))
                    "Record" -> {
                        val intent = Intent(this, RecordActivity::class.java)
                        // Passes the email read in onCreate, which is an empty string when none
                        // was stored.
                        intent.putExtra("user_email", userEmail)
                        startActivity(intent)
                    }
                    "Profile" -> startActivity(Intent(this, ProfileActivity::class.java))
                    // "Courses" button does nothing; already here.
                }
            }
            bottomNav.addView(btn)
            navButtons.add(btn)
        }
        return bottomNav
    }

    /**
     * Inverts the colours of the button whose text matches, ignoring case, and resets all others;
     * an unknown label leaves every button unhighlighted.
     */
    private fun highlightActiveButton(activeLabel: String) {
        for (btn in navButtons) {
            if (btn.text.toString().equals(activeLabel, ignoreCase = true)) {
                btn.setTextColor(Color.parseColor("#7A1505"))
                btn.setBackgroundColor(Color.WHITE)
            } else {
                btn.setTextColor(Color.WHITE)
                btn.setBackgroundColor(Color.parseColor("#7A1505"))
            }
        }
    }
}
