/*
 * Checks that the application, once Robolectric has created it, holds the bundled server settings
 * and that AppConfig's service URLs are built from the services_base_url string resource.
 */
package com.elmerel.common.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void startLoadsBundledSettingsAndConfig() {
        BritannicaAppliction application = BritannicaAppliction.getInstance();
        String base = application.getString(app.R.string.services_base_url);

        // The URLs below are compared relative to base, so the test does not depend on the
        // resource's actual value.
        assertEquals(-10, application.serverSettings.API);
        assertEquals(base + "/drupal", application.serverSettings.Config_Drupal_Service_Base_URL);
        assertEquals(1000, application.serverSettings.Config_SplashScreen_SplashTimeMiliSec);
        assertEquals(3, application.serverSettings.Config_words_packages_list.length);

        assertEquals(base + "/drupal/restws/session/token", AppConfig.sessionTokenUrl);
        assertEquals(base + "/mw", AppConfig.mwGameServiceBaseUrl);
        assertEquals(base + "/dict/GetAppSettings", AppConfig.appSettingsUrl);
        assertTrue(AppConfig.sendEmailUrl.startsWith(base));
    }
}
