/*
 * Exposes the app configuration by delegating to StartupDataHelper.loadAppConfig.
 */
package com.app.revenda.utils

import com.app.revenda.data.models.AppConfig

class AppConfigHelper {

    companion object {

        fun loadConfig(): AppConfig? {
            return StartupDataHelper.loadAppConfig()
        }

    }

}
