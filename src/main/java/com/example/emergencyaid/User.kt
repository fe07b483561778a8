/*
 * Holds a person's contact and medical details as plain strings, age included.
 */
package com.example.emergencyaid

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class User(
    val name: String = "",
    val gender: String = "",
    val email: String = "",
    val phone: String = "",
    val emergencyContact: String = "",
    val age: String = "",
    val location: String = "",
    val bloodType: String = "",
    val allergies: String = "",
    val conditions: String = ""
)
