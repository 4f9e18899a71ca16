package signing

/** Thrown when an APK has no APK Signing Block before its central directory. */
class SignatureBlockNotFoundException(message: String) : Exception(message)
