/*
 * Names the two home screen widget kinds, friend and PK.
 */
package com.alletia.meemo.appwidget

enum class WidgetType {
    TYPE_FRIEND,
    TYPE_PK
}
