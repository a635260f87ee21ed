// Stand-in for the services installed on the device, under Robolectric: binding to a service the device doesn't
// have fails (bindService returns false and nothing calls back), as on a real device; the stand-in printer devices
// are installed here for the intents the app builds (the device's part). Registered in robolectric.properties.
package stubs.device;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {
    private static final Map<String, IBinder> services = new ConcurrentHashMap<>();
    private static final Set<ServiceConnection> bound = ConcurrentHashMap.newKeySet();

    /** Installs a service for the intent's action and package. */
    public static void install(String action, String packageName, IBinder binder) {
        services.put(action + "@" + packageName, binder);
    }

    @Resetter
    public static void reset() {
        services.clear();
        bound.clear();
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        String pkg = intent.getPackage() != null ? intent.getPackage() : "";
        IBinder binder = services.get(intent.getAction() + "@" + pkg);
        if (binder == null) return false;
        ComponentName name = new ComponentName(pkg, binder.getClass().getName());
        bound.add(connection);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
        return true;
    }

    /** As on a device: the connection is let go without a call (onServiceDisconnected tells of a service that died). */
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        if (!bound.remove(connection)) throw new IllegalArgumentException("Service not registered: " + connection);
    }
}
