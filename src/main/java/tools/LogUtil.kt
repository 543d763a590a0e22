package tools

import android.util.Log

object LogUtil {
    fun error(tag: String, message: String, e: Throwable) {
        Log.e("TRuntime.$tag", message, e)
    }

    fun debug(arg: Any?, tag: String, format: String) {
        Log.d("TRuntime.$tag", String.format(format, arg))
    }
}
