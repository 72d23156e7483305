package i6

object HostConfig {
    /**
     * Host prefix by env: 0 dev, 1 beta; release (2) has none.
     */
    fun getHostMap(): Map<String, String> = mapOf("0" to "dev-", "1" to "test-")
}
