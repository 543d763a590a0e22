package upload

/** Forces an upload of the context its [transportHolder] holds. */
class ReportUploader(val transportHolder: TransportHolder) {
    class TransportHolder(val context: Any?)
}
