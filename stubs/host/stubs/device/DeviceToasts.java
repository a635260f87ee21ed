// Stand-in for the device's text toasts under Robolectric: for an app that targets API 29 or lower, Toast.makeText
// gives the toast its text view (which the app tints before showing it), as a device does; Robolectric's own
// ShadowToast gives none. Registered in robolectric.properties.
package stubs.device;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class DeviceToasts extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
