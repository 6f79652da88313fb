/*
 * Decides whether to transmit a position now. Callers must call markSent after sending, because
 * check measures against the time and course stored there.
 */
package com.example.aprstracker

class SmartBeacon(private val cfg: SmartBeaconConfig) {
    private var lastSentMs = 0L
    private var lastCourse: Float? = null

    fun check(nowMs: Long, speedKmh: Double, course: Float?): SbResult {
        if (lastSentMs == 0L) return SbResult("first", 0)
        val dt = (nowMs - lastSentMs) / 1000.0
        // Between the slow and fast speeds the interval shrinks as speed rises: the defaults at 40
        // km/h give 60*80/40 = 120 s.
        val target = when {
            speedKmh < cfg.slowSpeedKmh -> cfg.slowRateSec.toDouble()
            speedKmh > cfg.fastSpeedKmh -> cfg.fastRateSec.toDouble()
            else -> (cfg.fastRateSec * cfg.fastSpeedKmh) / maxOf(speedKmh, 1.0)
        }
        if (dt >= target) return SbResult("timer", 0)
        val prev = lastCourse
        if (speedKmh >= cfg.slowSpeedKmh && course != null && prev != null && dt >= cfg.minTurnTimeSec) {
            var delta = kotlin.math.abs(course - prev) % 360f
            // Folds the difference into 0..180, so courses of 350 and 10 give 20.
            if (delta > 180f) delta = 360f - delta
            val threshold = cfg.minTurnAngleDeg + cfg.turnSlope / maxOf(speedKmh, 1.0)
            if (delta > threshold) return SbResult("corner", 0)
        }
        return SbResult(null, (target - dt).toInt() + 1)
    }

    fun markSent(nowMs: Long, course: Float?) {
        lastSentMs = nowMs
        if (course != null) lastCourse = course
    }
}
