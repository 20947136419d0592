/*
 * Passes the context's content resolver and the URI to loadPhoto, returning its nullable bitmap.
 */
package io.github.brasarix.lexi

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun loadPhotoBitmap(context: Context, uri: Uri): Bitmap? {
    val contentResolver = context.contentResolver
    return loadPhoto(contentResolver, uri)
}
