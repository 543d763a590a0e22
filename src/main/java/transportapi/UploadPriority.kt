package transportapi

enum class UploadPriority { DEFAULT, HIGHEST }
