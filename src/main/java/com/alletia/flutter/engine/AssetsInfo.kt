package com.alletia.flutter.engine

/**
 * Where the club's asset package is.
 */
class AssetsInfo(val path: String)
