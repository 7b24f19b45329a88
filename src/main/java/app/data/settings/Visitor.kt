package app.data.settings

/**
 * This class represents a call, which can be recorded in history
 */
data class Visitor(
    val id: Int,
    val address: String,
    val date: String,
    val type: Outcome,
    val name: String,

    /**
     * Referenced image stored as a byte arrays
     */
    val photo: ByteArray? = null
) {
    // The photo takes no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Visitor

        // Two records for the same call compare equal even when only one carries a photo.
        if (id != other.id) return false
        if (address != other.address) return false
        if (date != other.date) return false
        if (type != other.type) return false
        if (name != other.name) return false

        return true
    }

    /**
     * The photo is left out here too, so visitors that are equal always hash equally.
     */
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + address.hashCode()
        result = 31 * result + date.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    enum class Outcome {
        /** Status code of this visitor record is related to open door button */
        DoorOpened,

        /** Call is accepted by user */
        Accepted,

        /** User did not responded to call */
        Dismissed
    }
}
