/*
 * Builds the screens' views in code with shared styling, and reads the logged-in email. screen
 * sets the content view and returns the column that callers fill; field, button and label create
 * styled views that callers add in order through add. value trims field text, while password
 * fields are read raw at their call sites.
 */
package com.example.emergencyaid

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

// Builders for the screens' code-built views, in CoursesActivity's colours.

/** Sets a white column headed by [title] as the content, inside a ScrollView when [scroll]. */
fun Activity.screen(title: String, scroll: Boolean = true): LinearLayout {
    val column = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(40, 40, 40, 40)
    }
    column.addView(TextView(this).apply {
        text = title
        textSize = 24f
        setTypeface(Typeface.DEFAULT_BOLD)
        setTextColor(Color.parseColor("#7A1505"))
        setPadding(0, 0, 0, 30)
    })
    // With fillViewport the white column stretches to the full screen height even when its content
    // is short.
    setContentView(if (scroll) ScrollView(this).apply {
        isFillViewport = true
        addView(column)
    } else column)
    return column
}

fun Activity.field(hint: String, password: Boolean = false) = EditText(this).apply {
    this.hint = hint
    setTextColor(Color.BLACK)
    setHintTextColor(Color.GRAY)
    // The variation masks the typed characters; without the class flag it would not apply.
    if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
}

fun Activity.button(label: String, onClick: () -> Unit) = Button(this).apply {
    text = label
    setTextColor(Color.WHITE)
    setTypeface(null, Typeface.BOLD)
    setBackgroundColor(Color.parseColor("#7A1505"))
    // Buttons fill the width, with 15-pixel gaps above and below.
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 15, 0, 15) }
    setOnClickListener { onClick() }
}

fun Activity.label(value: String) = TextView(this).apply {
    text = value
    textSize = 16f
    setTextColor(Color.BLACK)
    setPadding(0, 10, 0, 10)
}

/**
 * Views are appended in argument order, after anything already in the layout.
 */
fun LinearLayout.add(vararg views: View) = views.forEach { addView(it) }

fun Activity.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/** The logged-in user's email, "" when nobody is logged in. */
fun Activity.userEmail() = getSharedPreferences("user", Context.MODE_PRIVATE).getString("email", "") ?: ""

/**
 * Surrounding spaces are dropped, so "  " reads as empty in the checks that use it.
 */
fun EditText.value() = text.toString().trim()
