/*
 * Robolectric tests that drive OrtaActivity as a user does: back gestures through the
 * OnBackInvokedDispatcher, key presses through dispatchKeyEvent, touches at fractions of the
 * window, and answers to its document picker through the shadow activity. start() builds the
 * activity and marks the game as running; the static helpers are also used by SideMenuTest. The
 * tests cover first-start asset extraction and the moving of user files, driver and boot-animation
 * imports, content import and the About page's rows. Menu paths are reached by counting DPAD_DOWN
 * presses from the root page's first row, so they depend on the order of the menu's rows.
 */
package io.github.lorlero.orta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrtaActivityTest {

    /** Starts the app as its host does, then marks the game as running as the native game does. */
    static OrtaActivity start() {
        // Needed so back() below can find a callback on the OnBackInvokedDispatcher.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        OrtaActivity a = Robolectric.buildActivity(OrtaActivity.class).setup().get();
        OrtaActivity.onGameStarting();
        // Runs the tasks queued on the main looper, so whatever start-up posted has happened
        // before the test goes on.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static ViewGroup layout(Activity a) {
        // The activity's content view is a ViewGroup holding the overlay at child 0 and the menu
        // at child 1, as the casts below expect.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static TouchOverlay overlay(Activity a) { return (TouchOverlay) layout(a).getChildAt(0); }

    static SideMenu menu(Activity a) { return (SideMenu) layout(a).getChildAt(1); }

    /** A back gesture, as the system delivers it. */
    static void back(Activity a) {
        // Calls the topmost registered back callback directly, as a system back gesture would.
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
    }

    /** Presses and lets go of keys. */
    static void keys(Activity a, int... codes) {
        for (int code : codes) {
            // Each code is sent as a down and an up; SideMenu acts on the down and swallows the
            // up.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    private static long sDownTime;

    /** One finger at a point given in fractions of the screen; true when the touch was taken. */
    static boolean touch(Activity a, int action, float fx, float fy) {
        View root = a.getWindow().getDecorView();
        // Each new gesture gets a fresh down time, which TouchOverlay needs to tell a later
        // gesture from the one that woke it.
        if (action == MotionEvent.ACTION_DOWN) sDownTime++;
        // Down time and event time are the same counter, and the point is scaled to the decor
        // view's size.
        return a.dispatchTouchEvent(MotionEvent.obtain(sDownTime, sDownTime, action,
                fx * root.getWidth(), fy * root.getHeight(), 0));
    }

    static List<String> labels(SideMenu m) {
        List<String> l = new ArrayList<>();
        // Reads the shown page's rows straight from the menu's field.
        for (SideMenu.Item it : m.mItems) l.add(it.label);
        return l;
    }

    private static String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath())); }

    private static Uri file(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return Uri.fromFile(f);
    }

    /**
     * entries alternate name and contents, so they must come in pairs.
     */
    private static Uri zip(String name, String... entries) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    /** Answers the document picker that the activity opened last. */
    private static void pick(Activity a, Uri uri) {
        // Must follow the action that opened the picker; the request's action is checked before it
        // is answered.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // Answers RESULT_OK with the given uri as the picked document.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startExtractsBundledAssetsOnceAndMovesUserFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File ext = ctx.getExternalFilesDir(null);
        // Marks the external files dir as mounted so the activity may move files into it.
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        // A save file left in internal storage, which a start must move to external storage.
        File save = new File(ctx.getFilesDir(), "saves/slot1.sav");
        save.getParentFile().mkdirs();
        Files.write(save.toPath(), "progress".getBytes());

        start();
        File site = new File(ctx.getFilesDir(), "python/lib/site.py");
        assertTrue(site.exists());
        assertEquals("progress", read(new File(ext, "saves/slot1.sav")));
        assertFalse(save.exists());
        // The start also creates a media directory in external storage.
        assertTrue(new File(ext, "media").isDirectory());

        // The same install starts again without extracting; an update extracts anew.
        Files.write(site.toPath(), "changed".getBytes());
        start();
        assertEquals("changed", read(site));
        // Overwriting the recorded version makes the next start extract anew, which brings back
        // the bundled site.py.
        Files.write(new File(ctx.getFilesDir(), "python/.apk_version").toPath(), "0:0".getBytes());
        start();
        assertNotEquals("changed", read(site));
    }

    @Test
    public void driverImportInstallsThePackageAndRefusesOtherFiles() throws Exception {
        OrtaActivity a = start();
        // An empty string means success; notes.txt is in the zip to check that only the driver's
        // files are kept.
        assertEquals("", OrtaActivity.importDriver(zip("turnip.adpkg.zip",
                "meta.json", "{\"libraryName\":\"vulkan.ad07xx.so\",\"name\":\"Turnip\",\"driverVersion\":\"v24\"}",
                "lib/vulkan.ad07xx.so", "ELF", "notes.txt", "left out").toString()));
        File turnip = new File(a.getFilesDir(), "turnip");
        List<String> files = Arrays.asList(turnip.list());
        assertTrue(files.contains("vulkan.ad07xx.so") && files.contains("meta.json"));
        assertFalse(files.contains("notes.txt"));
        assertEquals("Turnip v24", OrtaActivity.driverName(a));

        // Graphics driver > Change driver: a zip that is no driver package is refused, the driver stays.
        back(a);
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        pick(a, zip("photos.zip", "photo.jpg", "JFIF"));
        // A zip without a driver package is refused with a dialog and the installed driver stays.
        assertTrue(dialogMessage().contains("not a driver package"));
        assertEquals("Turnip v24", OrtaActivity.driverName(a));
        // A package whose meta.json names a library it doesn't contain is refused with a message.
        assertTrue(OrtaActivity.importDriver(zip("broken.zip", "meta.json",
                "{\"libraryName\":\"vulkan.missing.so\"}").toString()).contains("does not contain"));
        assertEquals("Turnip v24", OrtaActivity.driverName(a));
    }

    @Test
    public void bootAnimationImportTakesMpeg1Only() throws Exception {
        OrtaActivity a = start();
        // Bytes that the import accepts as MPEG-1.
        byte[] mpeg = {0, 0, 1, (byte) 0xBA, 0x44, 0, 4};
        // Boot animation > Import file...
        back(a);
        // Three downs reach the fourth root row; its second row starts the import.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        pick(a, file("intro.mpg", mpeg));
        File boot = OrtaActivity.bootVideo(a);
        assertTrue(Arrays.equals(mpeg, Files.readAllBytes(boot.toPath())));

        // Reopens the menu and takes the same path for a second import.
        back(a);
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        pick(a, file("clip.mp4", "\0\0\0\030ftypisom".getBytes()));
        assertTrue(dialogMessage().contains("not an MPEG-1 video"));
        // The refused file leaves the earlier boot video as it was.
        assertTrue(Arrays.equals(mpeg, Files.readAllBytes(boot.toPath())));
    }

    @Test
    public void contentImportCopiesThePickIntoTheEmptiedImportDir() throws Exception {
        OrtaActivity a = start();
        // A file already in the import dir, which the import must delete.
        File old = new File(OrtaActivity.getImportDir(a), "old.iso");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        Uri uri = Uri.parse("content://picker/document/7");
        // The shadow resolver serves the content for the uri and a cursor whose display name holds
        // a slash.
        shadowOf(a.getApplicationContext().getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("disc image".getBytes()));
        shadowOf(a.getApplicationContext().getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return "games/disc 1.iso"; }
            @Override public void close() { }
        });

        String path = OrtaActivity.importContent(uri.toString());
        // The slash in the display name becomes an underscore in the copied file's name.
        assertEquals(new File(OrtaActivity.getImportDir(a), "games_disc 1.iso").getAbsolutePath(), path);
        assertEquals("disc image", read(new File(path)));
        // The import dir was emptied before the copy.
        assertFalse(old.exists());
    }

    @Test
    public void aboutPageShowsTheLicenceLines() throws Exception {
        OrtaActivity a = start();
        back(a);
        // Four downs reach the fifth root row, which opens the About page.
        keys(a, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
        List<String> lines = new ArrayList<>();
        // Trimmed, non-blank lines of the licence README, read relative to the working directory.
        for (String l : Files.readAllLines(new File("src/main/assets/licenses/README.txt").toPath()))
            if (!l.trim().isEmpty()) lines.add(l.trim());
        assertEquals(lines, labels(menu(a)));
    }
}
