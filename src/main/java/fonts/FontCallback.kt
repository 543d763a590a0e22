/*
 * Callback that receives a Typeface.
 */
package fonts

import android.graphics.Typeface

fun interface FontCallback {
    fun onFontReady(typeface: Typeface)
}
