package strictmode

class PolicyViolation(message: String?) : RuntimeException(message)
