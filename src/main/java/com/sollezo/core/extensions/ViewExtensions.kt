/*
 * Small view and text helpers: a text-change callback, a lookup from Uri to file path, barcode
 * rendering into an ImageView, and styling of the first match in a SpannableString. The functions
 * share no state. Each span helper changes its receiver and returns it, so calls can be chained.
 */
package com.sollezo.core.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

/** Calls [onChanged] with the new text after every change. */
fun TextView.addOnTextChanged(onChanged: (String) -> Unit) {
    // Only afterTextChanged reports, so the callback fires once per edit with the final text; the
    // other two callbacks stay empty.
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is passed on as an empty string, so the callback never receives
            // null.
            onChanged(s?.toString() ?: "")
        }
    })
}

/** Converts [dp] to whole pixels. */
fun View.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

/** The file system path of this Uri (file Uri, or a content Uri the MediaStore knows). */
fun Uri.getRealPath(context: Context): String? {
    // With no scheme, or a file scheme, path already is the file system path.
    if (scheme == null || scheme == "file") return path
    val projection = arrayOf(MediaStore.MediaColumns.DATA)
    return try {
        // Queries the DATA column. A null cursor, a missing column or an empty result falls back
        // to path.
        context.contentResolver.query(this, projection, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
        } ?: path
    } catch (e: Exception) {
        // Any exception from the query also falls back to path, so it never reaches the caller.
        path
    }
}

/** Encodes [content] as a [format] code and shows it in this ImageView. */
fun ImageView.showBarcode(content: String, format: BarcodeFormat) {
    // Square symbologies get a square bitmap; linear ones get a wide bitmap a quarter as tall.
    val isSquare = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.AZTEC ||
            format == BarcodeFormat.DATA_MATRIX
    // Before layout the view width is 0, so a default is used: a QR code then gets 512 x 512 and a
    // linear code 800 x 200. A laid-out 600 px view with a linear code gets 600 x 150.
    val width = if (width > 0) width else if (isSquare) 512 else 800
    val height = if (isSquare) width else width / 4
    val matrix = MultiFormatWriter().encode(content, format, width, height,
        mapOf(EncodeHintType.MARGIN to 1))
    // The writer may return a matrix of another size than requested, so the pixel buffer and the
    // bitmap follow the matrix, one pixel per module.
    val pixels = IntArray(matrix.width * matrix.height)
    for (y in 0 until matrix.height) {
        val offset = y * matrix.width
        for (x in 0 until matrix.width) {
            pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
    }
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    // The stride is matrix.width because each row was written at offset y * matrix.width.
    bitmap.setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
    setImageBitmap(bitmap)
}

/** Styles the first occurrence of [find] (bold and/or [color]) in place and returns the receiver. */
fun SpannableString.span(find: String, bold: Boolean = false, color: Int? = null): SpannableString {
    // Only the first occurrence is styled. indexOf returns 0 for an empty string, so the isEmpty
    // check stops a zero-length span.
    val start = toString().indexOf(find)
    if (start < 0 || find.isEmpty()) return this
    val end = start + find.length
    if (bold) setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    color?.let { setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    return this
}

/** Makes the first occurrence of [find] a link in [color] (bold if asked) that calls [onClick]. */
fun SpannableString.withClickableSpan(find: String, bold: Boolean, color: Int, onClick: () -> Unit): SpannableString {
    val start = toString().indexOf(find)
    if (start < 0 || find.isEmpty()) return this
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()

        // The super call applies the default link look, link color and underline. Color and fake
        // bold are then overridden, so the underline stays.
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isFakeBoldText = bold
        }
    }, start, start + find.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    return this
}
