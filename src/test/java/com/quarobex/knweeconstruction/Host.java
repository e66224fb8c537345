/*
 * Plays the Android host under Robolectric for the tests. It starts WebAppActivity, calls the
 * page's JavaScript interface objects by reflection, reads notifications and drives services by
 * hand. runServices creates each started service once, reuses its controller for later commands,
 * and destroys those asked to stop. Tests call it after any step that sends an intent; service()
 * then returns the live instance.
 */
package com.quarobex.knweeconstruction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in the tests: starts the screen, calls the page's JavaScript interfaces, and
 * runs the services that the app starts and stops, as Android would.
 */
class Host {
    final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static WebAppActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the page load and the
        // splash have happened before the test looks.
        return Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
    }

    static WebView webview(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    /** Calls what the page calls: interfaceName.method(args) */
    static Object call(WebView webview, String interfaceName, String method, Object... args) throws Exception {
        Object target = shadowOf(webview).getJavascriptInterface(interfaceName);
        // Matching is by name and argument count only, and the first public method found is used;
        // RadioTest casts a lone null to Object so that it counts as one argument.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // setAccessible lets invoke succeed even when the interface object's class itself
                // is not public.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(interfaceName + "." + method);
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String notificationTitle(int id) {
        Notification notification = notification(id);
        // Returns null both when no notification has the id and when the notification has no
        // title.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Delivers what was sent, starts and stops the app's services as asked, and lets all threads run. */
    void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling the main looper first delivers pending broadcasts, so receivers can start their
        // services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a service of another app, such as Google's push service
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Each service class is built and created once, and later intents go to that same
                // instance, as on a device.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Each command gets a new, rising start id, as Android hands out.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Every looper is idled, not only the main one, so work a service posts to its own
            // threads finishes before the next intent.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
        // Stops are handled only after all starts; a stop for a service this Host never built is
        // ignored.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }
}
