/*
 * Base type for module setup classes that receive the Application in onCreate.
 */
package com.draretra.lib.push.core

import android.app.Application

abstract class BaseModuleConfig {

    abstract fun onCreate(application: Application)
}
