package evlalix.idinstock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.utility.StatusMonitor;

/**
 * The start command (README): the server stand-in on 127.0.0.1:8088, the app pointed at it, the
 * launcher activity started as Android would, and a screenshot of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public AppRun mApp = new AppRun(8088);

    @Test
    public void start() throws Exception {
        MainActivity main = mApp.startMain();
        AppRun.waitUntil("the server status", () -> StatusMonitor.isReachable);
        System.out.println("Home screen: " + AppRun.screenshot(main, "main").getAbsolutePath());
    }
}
