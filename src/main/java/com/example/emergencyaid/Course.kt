package com.example.emergencyaid

/**
 * A course as stored in the "courses" collection. Every field defaults to empty, so a
 * no-argument constructor exists.
 */
data class Course(
    val title: String = "",
    val definition: String = "",
    val description: String = "",
    val link: String = ""
)
