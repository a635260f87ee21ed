// Stand-in for the device's secure settings under Robolectric: gives the device an ANDROID_ID, as every real
// device has one (Robolectric's own settings leave it unset). Registered in src/test/resources/robolectric.properties.
package stubs.device;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.Secure.class)
public class DeviceSecureSettings extends ShadowSettings.ShadowSecure {
    public static final String ANDROID_ID = "5a17e5d0c0ffee42";

    @Implementation
    protected static String getString(ContentResolver cr, String name) {
        String value = ShadowSettings.ShadowSecure.getString(cr, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }

    @Implementation
    protected static String getStringForUser(ContentResolver cr, String name, int userHandle) {
        return getString(cr, name);
    }
}
