package signin

enum class SignInErrorType { AUTHORIZE_FAILURE }

class SignInError(val type: SignInErrorType, message: String?, val details: Any?) : Exception(message)
