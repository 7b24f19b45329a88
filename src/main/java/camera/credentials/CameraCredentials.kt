/*
 * Holds camera access data as byte arrays and a short port, and overrides equals and hashCode so
 * the arrays are compared by content. Without the overrides, data-class equality would compare the
 * arrays by reference, so two instances holding the same bytes would not be equal or hash alike.
 */
package camera.credentials

data class CameraCredentials(
    val ip: ByteArray = ByteArray(4),
    val port: Short = 0,
    val login: ByteArray = ByteArray(8),
    val password: ByteArray = ByteArray(8)
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CameraCredentials

        if (!ip.contentEquals(other.ip)) return false
        if (port != other.port) return false
        if (!login.contentEquals(other.login)) return false
        if (!password.contentEquals(other.password)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = ip.contentHashCode()
        result = 31 * result + port
        result = 31 * result + login.contentHashCode()
        result = 31 * result + password.contentHashCode()
        return result
    }
}
