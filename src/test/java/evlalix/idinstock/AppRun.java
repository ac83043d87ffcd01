package evlalix.idinstock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nordicid.nurapi.NurApi;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import evlalix.idinstock.activity.MainActivity;
import evlalix.idinstock.utility.NordicReader;
import evlalix.idinstock.utility.StatusMonitor;
import server.StockServer;

/**
 * A run of the app on Robolectric, its host here: the server stand-in on 127.0.0.1 with the app's
 * server setting pointed at it before the first screen starts, the stand-in reader's field and
 * trigger, the screens a run opens, and waiting for the app's threads as a user would.
 */
public class AppRun extends ExternalResource {
    /** The stand-in reader's Bluetooth address. */
    public static final String READER = "02:00:00:00:00:01";

    private final int mPort;
    private final ArrayList<ActivityController<?>> mControllers = new ArrayList<>();
    private StockServer mServer;
    private File mField;

    public AppRun() {
        this(0);
    }

    /** @param port the server stand-in's port; 0 takes a free one */
    public AppRun(int port) {
        mPort = port;
    }

    @Override
    protected void before() throws Exception {
        allowPatch();
        mServer = StockServer.start(mPort, System.getProperty("server.data", "stubs/server-data.json"));
        info().edit().putString("API_ADDRESS", "127.0.0.1")
                .putString("API_PORT", String.valueOf(mServer.getPort()))
                .putInt("API_REFRESH", 200).commit();
        mField = File.createTempFile("field", ".txt");
        System.setProperty("nurapi.tags", mField.getPath());
    }

    @Override
    protected void after() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            try {
                mControllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        mServer.stop();
        mField.delete();
    }

    public StockServer server() {
        return mServer;
    }

    /** The app's "info" preferences (server setting, session). */
    public static SharedPreferences info() {
        return ((App) RuntimeEnvironment.getApplication()).getPrefs();
    }

    /** The app's "reader" preferences. */
    public static SharedPreferences readerPrefs() {
        return ((App) RuntimeEnvironment.getApplication()).getReaderPrefs();
    }

    /** A session kept from an earlier sign-in of user 1: the server knows the token, the app stored it. */
    public void signedIn() throws Exception {
        mServer.getData().getJSONArray("tokens").put(new JSONObject().put("id", 99).put("token", "run-token").put("userId", 1));
        info().edit().putString("token", "run-token").commit();
    }

    /** The reader is saved from an earlier connection, so the start screen connects to it. */
    public static void readerSaved() {
        readerPrefs().edit().putString("readerAddress", READER).commit();
    }

    /** Puts these tags (EPC, optionally followed by an RSSI) in the stand-in reader's field. */
    public void field(String... tags) throws IOException {
        Files.write(mField.toPath(), String.join("\n", tags).getBytes(StandardCharsets.UTF_8));
    }

    /** Holds the reader's trigger over the field until the screen has what it waits for. */
    public static void holdTrigger(String what, BooleanSupplier done) {
        NurApi.pressTrigger(true);
        try {
            waitUntil(what, done);
        } finally {
            NurApi.pressTrigger(false);
            idle();
        }
    }

    /** Starts the launcher activity as Android does. */
    public MainActivity startMain() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /** Signed in, the reader connected, taps this button of the start screen; returns the screen it opens. */
    public <T extends Activity> T fromHome(int button) throws Exception {
        signedIn();
        readerSaved();
        MainActivity main = startMain();
        waitUntil("signed in", () -> StatusMonitor.isUserAuthenticated);
        // This run's reader API: the static flag may still tell of an earlier run's link.
        waitUntil("reader", () -> NordicReader.GetNurApi().isConnected());
        click(main, button);
        return next(main);
    }

    /** Opens the screen that this one started, as Android would. */
    public <T extends Activity> T next(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Opens the screen that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return start(Robolectric.buildActivity(type, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        mControllers.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Leaves the screen as Android does once it is closed: paused, stopped, destroyed. */
    public void close(Activity activity) {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            if (mControllers.get(i).get() == activity) {
                mControllers.remove(i).pause().stop().destroy();
            }
        }
        idle();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Runs what the app's threads posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (30 s at most: CI machines may have two cores) for the app's threads and the main thread to bring the condition. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window into target/screens/name.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Android's HttpURLConnection sends PATCH (PatchServerDataTask); the JDK's, which Robolectric
     * hands the app, refuses it. The host gets Android's method list.
     */
    private static void allowPatch() throws Exception {
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (!Arrays.asList(known).contains("PATCH")) {
            String[] more = Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        }
    }
}
