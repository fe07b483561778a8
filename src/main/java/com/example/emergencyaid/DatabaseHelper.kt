/*
 * Wraps Cloud Firestore reads and writes for users, chat history, learning records and courses.
 * Each method starts one asynchronous request and reports through its callback. The users
 * collection is keyed by email, so most user methods address one document directly. Documents in
 * chat_history and records get generated IDs and carry an email field that the queries filter on.
 * Every failure path logs and still calls the callback with false, null or an empty list.
 * Passwords are checked and rewritten in the salt:hash form that hashPassword builds.
 */
package com.example.emergencyaid

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class DatabaseHelper {

    /**
     * Single Firestore client used by every method; the clear methods also create their write
     * batches from it.
     */
    private val db = FirebaseFirestore.getInstance()

    // ✅ Insert new user
    fun insertUser(user: User, onResult: (Boolean) -> Unit) {
        // The document ID is user.email, and set without merge replaces any existing document with
        // that ID in full.
        db.collection("users")
            .document(user.email).set(user)
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error inserting user", it)
                onResult(false)
            }
    }

    // ✅ Check user login
    fun checkUser(email: String, password: String, onResult: (Boolean) -> Unit) {
        // Reads by document ID rather than by query, so it finds only a user whose document ID is
        // the email.
        db.collection("users")
            .document(email)
            .get()
            .addOnSuccessListener { document ->
                if (document.exists()) {
                    val storedPassword = document.getString("password")
                    // The salt is the text before the first colon of the stored value. A UUID salt
                    // has hyphens but no colon, so the whole salt comes back. The entered password
                    // is rehashed with that salt, and the full salt:hash string is compared. A
                    // missing password field gives false.
                    onResult(storedPassword != null && hashPassword(password, storedPassword.substringBefore(":")) == storedPassword)
                } else {
                    onResult(false)
                }
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error checking user", it)
                onResult(false)
            }
    }

    // ✅ Check if email exists
    fun userExists(email: String, onResult: (Boolean) -> Unit) {
        db.collection("users")
            .document(email)
            .get()
            .addOnSuccessListener { document ->
                onResult(document.exists())
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error checking user", it)
                // A failed read reports false, the same as a missing document, while isEmailExists
                // reports true on failure.
                onResult(false)
            }
    }

    // ✅ Get user by email
    fun getUserByEmail(email: String, onResult: (User?) -> Unit) {
        // Matches on the email field instead of the document ID; limit(1) keeps a single document
        // if several share the email.
        db.collection("users")
            .whereEqualTo("email", email)
            .limit(1)
            .get()
            .addOnSuccessListener { result ->
                if (!result.isEmpty) {
                    // toObject returns a nullable User, and a null is passed on just like a
                    // not-found result.
                    val user = result.documents[0].toObject(User::class.java)
                    onResult(user)
                } else {
                    onResult(null)
                }
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error getting user", it)
                onResult(null)
            }
    }

    // ✅ Salted PBKDF2 hash of a password, stored as "salt:hash"
    private fun hashPassword(password: String, salt: String = UUID.randomUUID().toString()): String {
        // 100,000 PBKDF2 iterations produce a 256-bit key. The salt bytes are the UTF-8 bytes of
        // the salt text, so checkUser must pass back exactly the same text.
        val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 100_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        // Each byte becomes two lowercase hex digits, giving 64 characters. With a 36-character
        // UUID salt, the stored value is 36 + 1 + 64 = 101 characters.
        return salt + ":" + hash.joinToString("") { "%02x".format(it) }
    }

    // ✅ Update password
    fun updatePasswordByEmail(email: String, newPassword: String, onResult: (Boolean) -> Unit) {
        // A new random salt is made on every change, so the same password stored twice gives
        // different strings. update fails on a missing document, which is reported as false.
        db.collection("users")
            .document(email)
            .update("password", hashPassword(newPassword))
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error updating password", it)
                onResult(false)
            }
    }

    // ✅ Update user info (merge with existing data)
    fun updateUserInfo(email: String, userData: Map<String, Any>, onResult: (Boolean) -> Unit) {
        // Merge writes only the keys in userData and keeps the other fields; unlike update, it
        // also creates the document when none exists.
        db.collection("users")
            .document(email)
            .set(userData, SetOptions.merge())
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error updating user info", it)
                onResult(false)
            }
    }

    // ✅ Delete user
    fun deleteUserByEmail(email: String, onResult: (Boolean) -> Unit) {
        // Removes only the users document; chat_history and records entries for this email are
        // cleared only by clearChatHistory and clearRecordsByEmail.
        db.collection("users")
            .document(email)
            .delete()
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error deleting user", it)
                onResult(false)
            }
    }


    // ✅ Add chat to history
    fun insertChatHistory(email: String, userMessage: String, botReply: String, onResult: (Boolean) -> Unit) {
        // timestamp is the device clock in epoch milliseconds, the field getChatHistory sorts on.
        val chat = hashMapOf(
            "email" to email,
            "user_message" to userMessage,
            "bot_reply" to botReply,
            "timestamp" to System.currentTimeMillis()
        )

        db.collection("chat_history")
            .add(chat)
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error adding chat", it)
                onResult(false)
            }
    }


    // ✅ Get all chats of a user
    fun getChatHistory(email: String, onResult: (List<Map<String, Any>>) -> Unit) {
        // Ascending timestamp puts the oldest chat first; mapNotNull drops any document whose data
        // is null.
        db.collection("chat_history")
            .whereEqualTo("email", email)
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .get()
            .addOnSuccessListener { result ->
                val history = result.documents.mapNotNull { it.data }
                onResult(history)
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error getting chat history", it)
                onResult(emptyList())
            }
    }

    // ✅ Clear chat history
    fun clearChatHistory(email: String, onResult: (Boolean) -> Unit) {
        db.collection("chat_history")
            .whereEqualTo("email", email)
            .get()
            .addOnSuccessListener { snapshot ->
                val batch = db.batch()
                for (doc in snapshot.documents) {
                    batch.delete(doc.reference)
                }
                batch.commit()
                    .addOnSuccessListener { onResult(true) }
                    .addOnFailureListener {
                        Log.e("FirestoreHelper", "Error clearing chat history", it)
                        onResult(false)
                    }
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error clearing chat history", it)
                onResult(false)
            }
    }

    // ✅ Search chat history
    fun searchChatHistory(email: String, keyword: String, onResult: (List<Map<String, Any>>) -> Unit) {
        db.collection("chat_history")
            .whereEqualTo("email", email)
            .get()
            .addOnSuccessListener { result ->
                val history = result.documents.mapNotNull { it.data }
                // Filtering runs on the client after fetching every chat of the user, because the
                // query matches only email. A chat matches if either text field contains the
                // keyword, ignoring case. An empty keyword matches every chat that has either
                // field. There is no orderBy, so results are not sorted by timestamp.
                val filtered = history.filter {
                    it["user_message"]?.toString()?.contains(keyword, ignoreCase = true) == true ||
                            it["bot_reply"]?.toString()?.contains(keyword, ignoreCase = true) == true
                }
                onResult(filtered)
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error searching chat history", it)
                onResult(emptyList())
            }
    }


    // ✅ Clear all records for a user
    fun clearRecordsByEmail(email: String, onResult: (Boolean) -> Unit) {
        // Same query-then-batch-delete sequence as clearChatHistory, applied to the records
        // collection.
        db.collection("records")
            .whereEqualTo("email", email)
            .get()
            .addOnSuccessListener { snapshot ->
                val batch = db.batch()
                for (doc in snapshot.documents) {
                    batch.delete(doc.reference)
                }
                batch.commit()
                    .addOnSuccessListener { onResult(true) }
                    .addOnFailureListener {
                        Log.e("FirestoreHelper", "Error clearing records", it)
                        onResult(false)
                    }
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error clearing records", it)
                onResult(false)
            }
    }

    /**
     * Always adds a new document with a generated ID, even when one with the same title exists.
     * score is stored as the raw string or null, whereas insertOrUpdateRecord splits it into
     * numbers.
     */
    fun insertRecord(email: String, title: String, action: String, score: String?, onResult: (Boolean) -> Unit) {
        val record = hashMapOf(
            "email" to email,
            "title" to title,
            "action" to action,
            "timestamp" to System.currentTimeMillis(),
            "score" to score
        )

        db.collection("records")
            .add(record)
            .addOnSuccessListener {
                Log.d("DatabaseHelper", "✅ Record added for $email")
                onResult(true)
            }
            .addOnFailureListener {
                Log.e("DatabaseHelper", "❌ Error adding record", it)
                onResult(false)
            }
    }

    // Score comes as "correct/total": its two numbers as the fields score and total_questions
    private fun scoreFields(score: String?): Map<String, Int> {
        val parts = score?.split("/")
        // Anything other than exactly two parts, such as null, "abc" or "1/2/3", yields no fields,
        // so an updated record keeps its old score.
        if (parts?.size != 2) return emptyMap()
        // Example: "7/10" gives score 7 and total_questions 10; "7/x" gives 7 and the fallback 10;
        // "x/10" gives 0 and 10.
        return mapOf("score" to (parts[0].toIntOrNull() ?: 0), "total_questions" to (parts[1].toIntOrNull() ?: 10))
    }

    fun insertOrUpdateRecord(
        email: String,
        title: String,
        action: String,
        score: String? = null,
        type: String = "Course",
        onResult: (Boolean) -> Unit
    ) {
        // Email plus title identify a record, so this method keeps at most one record per title
        // for each user. limit(1) picks one if duplicates already exist.
        val query = db.collection("records")
            .whereEqualTo("email", email)
            .whereEqualTo("title", title)
            .limit(1)

        query.get()
            .addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) {
                    // action is written into both action and status; score fields are added only
                    // when scoreFields parses them.
                    val record = hashMapOf(
                        "email" to email,
                        "title" to title,
                        "action" to action,
                        "status" to action,
                        "type" to type,
                        "timestamp" to System.currentTimeMillis()
                    )
                    record.putAll(scoreFields(score))

                    db.collection("records").add(record)
                        .addOnSuccessListener {
                            Log.d("DatabaseHelper", "✅ New record added: $title ($action)")
                            onResult(true)
                        }
                        .addOnFailureListener {
                            Log.e("DatabaseHelper", "❌ Failed to add record", it)
                            onResult(false)
                        }
                } else {
                    // Uses update rather than set, so fields not listed here stay as they were.
                    // These include email and title, plus the old score when the new one does not
                    // parse.
                    val docId = snapshot.documents[0].id
                    val updates = hashMapOf<String, Any>(
                        "action" to action,
                        "status" to action,
                        "type" to type,
                        "timestamp" to System.currentTimeMillis()
                    )
                    updates.putAll(scoreFields(score))
                    db.collection("records").document(docId)
                        .update(updates)
                        .addOnSuccessListener {
                            Log.d("DatabaseHelper", "✅ Record updated: $title ($action)")
                            onResult(true)
                        }
                        .addOnFailureListener {
                            Log.e("DatabaseHelper", "❌ Failed to update record", it)
                            onResult(false)
                        }
                }
            }
            .addOnFailureListener {
                Log.e("DatabaseHelper", "❌ Query failed", it)
                onResult(false)
            }
    }



    fun isEmailExists(email: String, callback: (Boolean) -> Unit) {
        // Unlike userExists, this queries the email field instead of using the document ID.
        db.collection("users")
            .whereEqualTo("email", email)
            .get()
            .addOnSuccessListener { documents ->
                callback(!documents.isEmpty)
            }
            .addOnFailureListener {
                callback(true) // on failure, reported as taken so that an existing account is not overwritten
            }
    }



    /**
     * Newest first, the reverse of getChatHistory's ordering.
     */
    fun getRecordsByEmail(email: String, onResult: (List<Map<String, Any>>) -> Unit) {
        db.collection("records")
            .whereEqualTo("email", email)
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                val records = result.documents.mapNotNull { it.data }
                onResult(records)
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error getting records", it)
                onResult(emptyList())
            }
    }

    // ✅ Add course
    fun insertCourse(course: Course, onResult: (Boolean) -> Unit) {
        // add assigns a generated document ID; that ID is what updateCourseInfo addresses.
        db.collection("courses")
            .add(course)
            .addOnSuccessListener { onResult(true) }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error inserting course", it)
                onResult(false)
            }
    }

    // ✅ Update course details
    fun updateCourseInfo(courseId: String, updates: Map<String, Any>, callback: (Boolean) -> Unit) {
        // update fails on a missing document, and failures here are reported as false without
        // logging.
        db.collection("courses")
            .document(courseId)
            .update(updates)
            .addOnSuccessListener { callback(true) }
            .addOnFailureListener { callback(false) }
    }


    // ✅ Get all courses
    fun getAllCourses(onResult: (List<Course>) -> Unit) {
        db.collection("courses")
            .get()
            .addOnSuccessListener { result ->
                val courses = result.documents.mapNotNull { it.toObject(Course::class.java) }
                onResult(courses)
            }
            .addOnFailureListener {
                Log.e("FirestoreHelper", "Error getting courses", it)
                onResult(emptyList())
            }
    }



}
