package tools

import java.io.File
import java.io.IOException
import java.net.URL

interface FileCallback {
    fun importFile(file: File)
}

/** Downloads [url] into [file], then hands the file to [callback]; a failed download leaves no file. */
class DownloadTask(val url: String, val file: File, val callback: FileCallback) {
    fun execute() {
        try {
            URL(url).openStream().use { i -> file.outputStream().use { i.copyTo(it) } }
        } catch (e: IOException) {
            file.delete()
            return
        }
        callback.importFile(file)
    }
}
