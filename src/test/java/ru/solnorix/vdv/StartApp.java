package ru.solnorix.vdv;

import static org.robolectric.Shadows.shadowOf;
import static ru.solnorix.vdv.ui.main.MainTestSupport.dropRoomInvalidationServiceAnswer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import intercom.standin.IntercomStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.solnorix.myvizit.R;

/**
 * The README's start command (not a test): starts the app as Android does under Robolectric, with
 * the intercom stand-in on a loopback port and a server profile pointing at it, switches the server
 * on as a user does and saves a screenshot of the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The same login and password are registered on the panel and stored in the profile, so
        // authentication can succeed; both can be overridden with system properties.
        String login = System.getProperty("login", "1-2-3-4-5"), password = System.getProperty("password", "door1234");
        try (IntercomStandIn standIn = IntercomStandIn.start(Integer.getInteger("port", 0))) {
            IntercomStandIn.Panel panel = standIn.addPanel(login, password);
            Registry.storageManager.addServer(new ServerProfile(0, "Entrance", "127.0.0.1", "", standIn.port(), login, password, "", false, (short) 0));
            // Waits up to 5000 ms for the stored profile to reach the network manager; the result
            // is not checked.
            IntercomStandIn.waitFor(5000, () -> !Registry.networkManager.getProfiles().isEmpty());
            // The launcher intent is resolved from the manifest, so the activity started is the
            // one Android would open.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            dropRoomInvalidationServiceAnswer();
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.switchServer1).performClick();
            // Polls up to 10000 ms for the second value of the connection state to turn true,
            // idling the main looper each time so that UI updates run; the printout then reports
            // whether the panel authenticated.
            IntercomStandIn.waitFor(10000, () -> {
                shadowOf(Looper.getMainLooper()).idle();
                return Registry.networkManager.getConnectionState(0).getSecond();
            });
            System.out.println("connected to the stand-in on 127.0.0.1:" + standIn.port() + ": " + panel.isAuthenticated());
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; the NATIVE graphics mode on the class makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            // Creates the target directory if it is missing, so that opening the stream does not
            // fail.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }
}
