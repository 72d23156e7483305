package com.alletia.flutter.engine

/**
 * resultCode 0 comes with info; any other code with a detail of what is missing.
 */
interface AssetsLoadCallback {
    fun onLoaded(resultCode: Int, detail: String?, info: AssetsInfo?)
}
