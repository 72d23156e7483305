package i6

/**
 * The network session's state; status 0 until something else is known.
 */
class Session {
    var status: Int = 0

    companion object {
        val current = Session()
    }
}
