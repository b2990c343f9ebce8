/*
 * Starts gdService under Robolectric the way Android does: an Intent with action "b" and the id of an ad's record,
 * against the stubs/ ad server; prints what the service does. Run: mvn test -Dtest=StartGdService
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import adserver.AdServer;
import com.altavel.adsdk.gdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartGdService {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (AdServer server = new AdServer()) {
            server.putFile("advertised.apk", Files.readAllBytes(Paths.get(System.getProperty("advertised.apk"))));
            server.addRecord(app, 1, "advertised.apk", "Sample Game");
            Android.startService(new Intent(app, gdService.class)
                    .putExtra("action", gdService.ACTION_DOWNLOAD_START).putExtra("id", 1L));
            Android.runUntil("the report", () -> !server.reports().isEmpty());
            Android.runUntil("the notification", () -> notificationText(app).contains("点击请安装"));
            System.out.println("installer: " + shadowOf(app).getNextStartedActivity().getData());
            System.out.println("notification: " + notificationText(app));
            System.out.println("reports: " + server.reports());
        }
    }

    private static String notificationText(Application app) {
        StringBuilder text = new StringBuilder();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            text.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return text.toString();
    }
}
