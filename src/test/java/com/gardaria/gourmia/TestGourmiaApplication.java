package com.gardaria.gourmia;

/**
 * Robolectric starts this in place of the manifest's GourmiaApplication (it takes a class named Test + the
 * application's name from the test class path): the same app, with Config's addresses pointed at this machine
 * before onCreate runs. onCreate already configures the cloud SDK, whose device sync asks the identity pool at
 * once, before a test's own @Before could point it anywhere.
 */
public class TestGourmiaApplication extends GourmiaApplication {
    @Override
    public void onCreate() {
        LocalEndpoints.use();
        super.onCreate();
    }
}
