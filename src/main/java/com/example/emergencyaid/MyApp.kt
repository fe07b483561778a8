/*
 * Enables Firestore's offline disk persistence when the application process starts.
 */
package com.example.emergencyaid

import android.app.Application

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val db = FirebaseFirestore.getInstance()
        // Set here before any query, since Firestore rejects settings changes after the instance
        // is first used.
        db.firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
    }
}
