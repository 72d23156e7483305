/*
 * Receives PBConfigMgr's result code and the stored key-value config.
 */
package config

interface ConfigCallback {
    fun onConfig(code: Int, map: Map<Any, String>)
}
