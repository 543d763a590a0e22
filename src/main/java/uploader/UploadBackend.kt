package uploader

class UploadBackend(val requestEncoder: RequestEncoder, val readTimeout: Int)

class RequestEncoder(val settings: Any?)
