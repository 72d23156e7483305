package tracking

import common.KvStore

/**
 * The club screens' life in this process: each reports its creation and destruction here.
 */
class UidTracker private constructor() {
    private var uid = ""
    private var runningCount = 0

    fun setUid(uid: String) {
        this.uid = uid
    }

    fun setDestroyed(destroyed: Boolean) {
        if (destroyed) {
            runningCount--
        } else {
            runningCount++
            KvStore.putBoolean(CLUB_OPENED, true)
        }
    }

    fun getRunningCount(): Int = runningCount

    companion object {
        const val CLUB_OPENED = "club_opened"
        private val instance = UidTracker()

        fun getInstance(): UidTracker = instance
    }
}
