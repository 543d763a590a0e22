package remoteconfig

class RemoteConfigError(message: String?) : Exception(message)
