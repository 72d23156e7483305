package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetProvider

/**
 * The online-friend home screen widget.
 */
class MeemoAppLargeWidget : AppWidgetProvider()
