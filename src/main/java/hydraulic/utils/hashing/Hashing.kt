package hydraulic.utils.hashing

import java.security.MessageDigest

/** The SHA-256 hash of the UTF-8 bytes of [text], in lowercase hex. */
fun fingerprint(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
