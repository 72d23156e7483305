package com.alletia.meemo.appwidget.pk

import android.appwidget.AppWidgetProvider

/**
 * The PK home screen widget.
 */
class MeemoPopularVSWidget : AppWidgetProvider()
