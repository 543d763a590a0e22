package tasks

interface FailureListener {
    fun onAuthorizeFailure(e: Exception)
}
