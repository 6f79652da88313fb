package com.example.aprstracker

/** @param reason null = do not transmit; otherwise "first" | "timer" | "corner" */
data class SbResult(val reason: String?, val secondsLeft: Int)
