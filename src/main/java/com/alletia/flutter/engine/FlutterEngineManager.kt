package com.alletia.flutter.engine

import io.flutter.embedding.engine.FlutterEngine

/**
 * Holds the engine EngineWarmer made ahead of the club screen.
 */
object FlutterEngineManager {
    private var engine: FlutterEngine? = null

    fun isEngineReady(): Boolean = engine != null

    fun getEngine(): FlutterEngine? = engine

    fun setEngine(engine: FlutterEngine) {
        this.engine = engine
    }
}
