package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.garberio.helper.GuardService;

/** API 34 foreground start with the special-use type that the manifest declares. */
public final class ForegroundCompat {

    public static void startForeground(Service service, Notification notification) {
        int id = service instanceof GuardService ? GuardService.N_STATUS : 2001;
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void startForegroundCompat(Service service, Notification notification) {
        startForeground(service, notification);
    }
}
