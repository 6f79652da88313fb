package com.example.aprstracker

/**
 * An app release: its versionCode [code], display [name], release [notes] and [url].
 */
data class AppUpdate(
    val code: Long,
    val name: String,
    val notes: String,
    val url: String,
)
