package com.example.aprstracker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect

/**
 * Renders APRS symbols from three sprite sheets of 48 px cells, 16 cells per row:
 *
 *   aprs_sym_0  primary table   (/)
 *   aprs_sym_1  alternate table (\ and overlaid symbols)
 *   aprs_sym_2  overlay characters
 *
 * Cells are indexed by character code − 33.
 * We build a Bitmap per symbol code lazily (cached).
 */
object SymbolIcons {

    private const val CELL = 48

    private var sheets: Array<Bitmap>? = null
    private val cache = HashMap<String, Bitmap>()

    private fun load(ctx: Context): Array<Bitmap> {
        // Sheets are decoded once; get() is synchronized, which keeps this lazy load and the cache
        // single-threaded.
        sheets?.let { return it }
        // inScaled=false: decode the sprite sheets at their native pixel size
        // so the cell grid is not rescaled.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        return arrayOf(
            BitmapFactory.decodeResource(ctx.resources, R.drawable.aprs_sym_0, opts), // /
            BitmapFactory.decodeResource(ctx.resources, R.drawable.aprs_sym_1, opts), // \
            BitmapFactory.decodeResource(ctx.resources, R.drawable.aprs_sym_2, opts)  // overlay chars
        ).also { sheets = it }
    }

    /** 2-char APRS symbol string (table char + glyph char). Returns a cached bitmap. */
    @Synchronized
    fun get(ctx: Context, symbol: String): Bitmap {
        // Symbols shorter than two characters fall back to "//"; longer ones are cut to two, so
        // they share one cache entry.
        val key = if (symbol.length >= 2) symbol.substring(0, 2) else "//"
        cache[key]?.let { return it }

        val all = load(ctx)
        val overlay = key[0]
        // Printable characters start at code 33, so '!' maps to cell 0 and '~' to cell 93.
        val glyph = key[1].code - 33

        val bmp = Bitmap.createBitmap(CELL, CELL, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val dst = Rect(0, 0, CELL, CELL)

        // Base layer based on table char
        val base = when {
            overlay == '/' -> all[0]
            overlay == '\\' -> all[1]
            else            -> all[1]      // overlaid symbol: draw from the alternate table
        }
        // Out-of-range glyphs are clamped to cell 0 or 93 instead of reading outside the sheet.
        drawCell(canvas, dst, base, glyph.coerceIn(0, 93))

        // Overlay layer for any table char other than / and \
        if (overlay != '/' && overlay != '\\') {
            val ov = overlay.code - 33
            // An overlay character outside 0..93 is skipped, leaving only the base glyph.
            if (ov in 0..93) drawCell(canvas, dst, all[2], ov)
        }

        cache[key] = bmp
        return bmp
    }

    private fun drawCell(canvas: Canvas, dst: Rect, sheet: Bitmap, cell: Int) {
        // With 16 cells per row, cell 37 sits at column 5, row 2, i.e. pixel origin (240, 96).
        val cx = (cell % 16) * CELL
        val cy = (cell / 16) * CELL
        canvas.drawBitmap(sheet, Rect(cx, cy, cx + CELL, cy + CELL), dst, null)
    }
}
