/*
 * Application class that starts Hilt dependency injection through its generated base class.
 */
package com.galretix.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class BeidouApplication : Hilt_BeidouApplication()
