// The device starts clean for each test under Robolectric: before the app is created, the services installed by
// an earlier test are gone (Robolectric resets only its own shadows). Registered through
// src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
package stubs.device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class DeviceReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        DeviceServices.reset();
    }
}
