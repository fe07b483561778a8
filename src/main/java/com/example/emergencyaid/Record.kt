package com.example.emergencyaid

/** Simple model used by RecordAdapter */
data class Record(val title: String, val action: String, val timestamp: Long)
