/*
 * The credentials come from the call and passcode system properties, defaulting to N0CALL and an
 * empty passcode. They are saved in the "aprs" preferences before the activity is built. waitFor
 * then runs the main looper until the login and the station API have both answered, and only after
 * that is the home screen drawn into a bitmap.
 */
package com.example.aprstracker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (kept out of `mvn test`): the stand-in, then MainActivity under
 * Robolectric pointed at it with a saved callsign; prints the status and draws target/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val standIn = StandIn()

    @Test fun start() {
        // commit writes synchronously, so the values are stored before the activity's first start
        // reads them.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("aprs", Context.MODE_PRIVATE).edit()
            .putString("call", System.getProperty("call", "N0CALL"))
            .putString("passcode", System.getProperty("passcode", "")).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting on both conditions means the picture and printout show the connection and the
        // API result together.
        waitFor("connection") { AprsState.connected && AprsState.apiStatus.isNotEmpty() }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // Opening the stream fails if the target directory does not exist, so this expects a build
        // that has created it.
        File("target/app.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Status: ${AprsState.status}")
        println("Mode: ${if (AuthState.verified) "Transmit enabled" else "Receive only"}; ${AprsState.apiStatus}")
        println("Picture of the home screen: target/app.png")
    }
}
