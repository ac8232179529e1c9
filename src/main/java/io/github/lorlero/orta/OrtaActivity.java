package io.github.lorlero.orta;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsetsController;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * The game's activity: SDL plus the touch controls overlay and the side menu
 * (controls, graphics driver, boot animation, licences).
 */
public class OrtaActivity extends SDLActivity {

    private static final String TAG = "ORTA";

    private static final int PICK_DRIVER = 4711;   // driver package picker request code
    private static final int PICK_BOOT = 4712;     // boot-animation picker request code

    @Override
    protected String[] getLibraries() {
        // Loaded in this order; main comes last, after the libraries it links against.
        return new String[]{"SDL3", "python3.15", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copy the bundled asset trees to internal storage (only after an install or update).
        extractOnce("python");
        extractOnce("tools");
        extractOnce("probe");
        migrateUserFiles();
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Keep the screen on while playing.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Draw into the display cutout area as well.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30. Older versions get
        // SHORT_EDGES.
        lp.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT >= 30
                ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        immersive();
        // Android 13+: the back gesture / key opens or steps through the side menu.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            // Registered only on API 33+, matching the check in dispatchKeyEvent().
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> { Log.i(TAG, "[BACK] back gesture / key"); onBackMenu(); });
        }
        // Touch controls over the game.
        mOverlay = new TouchOverlay(this);
        // Added before the menu, so the menu draws above the touch controls.
        mLayout.addView(mOverlay, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The side menu on top of that; closing it restores immersive mode.
        mMenu = new SideMenu(this);
        mMenu.setOnClosed(this::immersive);
        mLayout.addView(mMenu, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /** The side menu's page tree: navigation with D-pad/clicks or touch. */
    private SideMenu mMenu;

    /** The touch controls overlay. */
    private TouchOverlay mOverlay;

    /** Tells the touch overlay that a game is running; the back menu only opens then. */
    public static void onGameStarting() {
        // Null before the activity exists; the overlay change is posted to the UI thread because
        // the caller may be on any thread.
        final OrtaActivity act = (OrtaActivity) mSingleton;
        if (act == null) return;
        act.runOnUiThread(() -> { if (act.mOverlay != null) act.mOverlay.setGameRunning(); });
    }

    /** Names of the built-in (non-virtual, non-external) gamepads, one per line. */
    public static String builtInPadNames() {
        StringBuilder sb = new StringBuilder();
        // Virtual devices and external devices are skipped. Each name ends in '\n', which the
        // whole-line match in padPage() relies on.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null || dev.isVirtual() || dev.isExternal()) continue;
            if (fromGamepad(dev.getSources()))
                sb.append(dev.getName()).append('\n');
        }
        return sb.toString();
    }

    /** Gamepad input in automatic mode: hide the touch buttons and tell
        native code to stop using the touch pad. */
    private void gamepadUsed() {
        // Mode 0 is Automatic, as indexed by MODES in controlsPage(). Always and Off keep their
        // state when a pad is used.
        if (mOverlay != null
                && mOverlay.getVisibility() == android.view.View.VISIBLE
                && mOverlay.getMode() == 0
                && !mOverlay.isEditing()) {
            mOverlay.onGamepadInput();
            // The native side may lack this symbol. The error is ignored so the Java side still
            // works on its own.
            try { nativeTouchPadEnable(false); } catch (UnsatisfiedLinkError ignored) { }
        }
    }

    /**
     * A physical key came in. While the side menu is open it owns the keys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mMenu != null && mMenu.isOpen()) {
            // On Android 13+ back is left to the registered back callback.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && android.os.Build.VERSION.SDK_INT >= 33)
                return super.dispatchKeyEvent(event);
            return mMenu.onKey(event);
        }
        // Gamepad keys other than back hide the touch buttons.
        if (fromGamepad(event.getSource()) && event.getKeyCode() != KeyEvent.KEYCODE_BACK)
            gamepadUsed();
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sticks and triggers as generic motion: the menu gets them while open,
     * otherwise any pad motion counts as gamepad use.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mMenu != null && mMenu.isOpen() && fromGamepad(event.getSource()))
            return mMenu.onMotion(event);
        if (fromGamepad(event.getSource())) gamepadUsed();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Automatic mode with hidden touch buttons: a new touch re-enables the
        // native touch pad and hands the overlay a cancelled copy of the event.
        boolean wake = mOverlay != null && (mMenu == null || !mMenu.isOpen())
                && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && mOverlay.getMode() == 0
                && mOverlay.getVisibility() != android.view.View.VISIBLE;
        if (wake) {
            try { nativeTouchPadEnable(true); } catch (UnsatisfiedLinkError ignored) { }
            mOverlay.onTouchEvent(MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), MotionEvent.ACTION_CANCEL,
                    event.getX(), event.getY(), 0));
        }
        return super.dispatchTouchEvent(event);
    }

    /** Opens the document picker for a driver package, starting in Downloads. */
    private void pickDriver() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Only a hint; the picker may open elsewhere.
        intent.putExtra("android.provider.extra.INITIAL_URI", android.net.Uri.parse(
                "content://com.android.providers.downloads.documents/root/downloads"));
        startActivityForResult(intent, PICK_DRIVER);
    }

    /** Full-screen immersive mode: the system bars hide and a swipe brings
        them back transiently. */
    void immersive() {
        android.view.Window w = getWindow();
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            // Lets the content extend behind the system bars.
            w.setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(android.view.WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            w.getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Re-apply immersive mode whenever the window gets focus back. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) { immersive(); }
    }

    /** The dir with the user's saves/ and media/: the app's external files
        dir when it is mounted, otherwise the internal files dir. */
    static File userDir(Context c) {
        // Null when external storage is unavailable; the internal dir is used then.
        File ext = c.getExternalFilesDir(null);
        if (ext != null && android.os.Environment.MEDIA_MOUNTED.equals(
                android.os.Environment.getExternalStorageState(ext))) return ext;
        return c.getFilesDir();
    }

    /** The boot-animation video (MPEG-1), inside the user dir. */
    static File bootVideo(Context c) { return new File(userDir(c), "media/boot.mpg"); }

    private void pickBootVideo() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra("android.provider.extra.INITIAL_URI", android.net.Uri.parse(
                "content://com.android.providers.downloads.documents/root/downloads"));
        startActivityForResult(i, PICK_BOOT);
    }

    /** Copy the picked file to boot.mpg, refusing anything but MPEG-1.
        Returns "" on success or a user-facing reason to show. The copy goes
        to a temporary file that is renamed into place at the end. */
    private String importBootVideo(android.net.Uri in) {
        File dst = bootVideo(this);
        File tmp = new File(dst.getPath() + ".new");
        dst.getParentFile().mkdirs();
        long total = 0;
        try (java.io.InputStream is = getContentResolver().openInputStream(in);
             java.io.OutputStream os = new java.io.FileOutputStream(tmp)) {
            if (is == null) return "The file could not be read.";
            byte[] buf = new byte[1 << 20];
            // first is 1 only on the first pass, so only the first read is checked. A first read
            // shorter than 4 bytes is refused.
            for (int n, first = 1; (n = is.read(buf)) > 0; first = 0) {
                // The first chunk must start with an MPEG pack header (00 00 01 BA).
                if (first != 0 && (n < 4 || buf[0] != 0 || buf[1] != 0 || buf[2] != 1
                        || (buf[3] & 0xff) != 0xBA)) {
                    tmp.delete();
                    return "This is not an MPEG-1 video (boot.mpg). Convert your video"
                            + " to MPEG-1 + MP2 first (see the README).";
                }
                os.write(buf, 0, n);
                total += n;
            }
        } catch (Exception e) {
            tmp.delete();
            return "The file could not be copied: " + e.getMessage();
        }
        // The destination is removed first, so the rename does not depend on overwrite behaviour.
        if (dst.exists()) dst.delete();
        if (!tmp.renameTo(dst)) { tmp.delete(); return "The file could not be stored."; }
        shareTree(dst);
        Log.i(TAG, "[MEDIA] boot.mpg imported: " + total + " bytes");
        return "";
    }

    /** Set group access modes on a file tree (directories 02770, files 0660);
        failures are ignored. */
    private static void shareTree(File f) {
        // Directories get 02770 (setgid plus owner and group rwx), so files created in them
        // inherit the group. Files get 0660 (owner and group read/write).
        try { android.system.Os.chmod(f.getPath(), f.isDirectory() ? 02770 : 0660); }
        catch (Exception ignored) { }
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File c : kids) shareTree(c);
    }

    /** Move saves/ and media/ from the internal files dir to userDir() when
        the destination is still empty. The source is deleted only after the
        copy succeeded; on failure it stays where it was. */
    private void migrateUserFiles() {
        File target = userDir(this);
        if (target.equals(getFilesDir())) return;   // already on internal storage
        for (String d : new String[]{"saves", "media"}) {
            // Both dirs are created and given group modes even when there is nothing to migrate.
            File td = new File(target, d);
            td.mkdirs();
            shareTree(td);
        }
        for (String d : new String[]{"saves", "media"}) {
            File src = new File(getFilesDir(), d);
            File dst = new File(target, d);
            // dst always exists at this point because of the mkdirs above, so the test is on
            // emptiness. A dst with any entry is left alone and the source is kept.
            if (!src.isDirectory() || (dst.exists() && dst.list() != null && dst.list().length > 0)) continue;
            try {
                int n = copyTree(src, dst);
                deleteTree(src);   // only after the copy fully succeeded
                shareTree(dst);
                Log.i(TAG, "[MIGRATE] " + d + ": " + n + " files -> " + dst);
            } catch (java.io.IOException e) {
                Log.e(TAG, "[MIGRATE] " + d + " failed (left where it was): " + e);
            }
        }
    }

    /** Recursive copy; returns the number of files copied. */
    private static int copyTree(File src, File dst) throws java.io.IOException {
        if (src.isDirectory()) {
            dst.mkdirs();
            int n = 0;
            File[] kids = src.listFiles();
            // A directory that cannot be listed counts as zero files.
            if (kids != null) for (File k : kids) n += copyTree(k, new File(dst, k.getName()));
            return n;
        }
        // A rerun over a partial copy overwrites the files already there.
        java.nio.file.Files.copy(src.toPath(), dst.toPath(),
                                 java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_BOOT) {
            immersive();   // the picker took the focus
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String err = importBootVideo(data.getData());
                new android.app.AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Boot animation")
                        .setMessage(err.isEmpty()
                            ? "boot.mpg is in place. It plays at the next start when"
                              + " OPTIONS > RECOMP OPTIONS > BOOT ANIMATION is on."
                            : err)
                        .setPositiveButton("OK", null).show();
            }
        } else if (requestCode == PICK_DRIVER) {
            immersive();   // the picker took the focus
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                String err = importDriver(data.getData().toString());
                if (err.isEmpty()) {
                    // Restart so the new driver is loaded.
                    restartApp();
                    System.exit(0);
                }
                new android.app.AlertDialog.Builder(this,
                            android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Graphics driver")
                        .setMessage(err)
                        .setPositiveButton("OK", null).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ── side menu ────────────────────────────────────────────────────────

    /** Back gesture or key, only while a game is running: steps back in the
        open menu, leaves the touch-button edit mode, or releases the touch
        buttons and opens the menu at its root page. */
    private void onBackMenu() {
        // Back does nothing until onGameStarting() has marked a game as running.
        if (mOverlay == null || !mOverlay.isGameRunning()) return;
        // Priority: step back in the open menu, then leave edit mode, then open the menu.
        if (mMenu.isOpen()) { mMenu.back(); return; }
        if (mOverlay.isEditing()) { mOverlay.setEditing(false); return; }
        // Release held touch buttons before the menu covers them.
        mOverlay.release();
        mMenu.open(rootPage());
        immersive();
    }

    /**
     * Rounds to a whole percent: 1.25f gives "125 %".
     */
    private static String pct(float v) { return Math.round(v * 100) + " %"; }

    private SideMenu.Page rootPage() {
        return new SideMenu.Page() {
            public String title() { return "Panzer Dragoon Orta Recomp"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                it.add(new SideMenu.Item("Back to the game") {
                    void run() { mMenu.close(); }
                });
                it.add(new SideMenu.Item("Controls") {
                    void run() { mMenu.push(controlsPage()); }
                });
                final String drv = driverName(OrtaActivity.this);
                it.add(new SideMenu.Item("Graphics driver: " + (drv != null ? drv : "system")) {
                    void run() { mMenu.push(driverPage()); }
                });
                it.add(new SideMenu.Item("Boot animation: "
                        + (bootVideo(OrtaActivity.this).exists() ? "boot.mpg" : "none")) {
                    void run() { mMenu.push(bootPage()); }
                });
                it.add(new SideMenu.Item("About and licences") {
                    void run() { mMenu.push(aboutPage()); }
                });
                return it;
            }
        };
    }

    private SideMenu.Page controlsPage() {
        // Indexed by the overlay's mode.
        final String[] MODES = {"Automatic", "Always", "Off"};
        return new SideMenu.Page() {
            public String title() { return "Controls"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                it.add(new SideMenu.Item("Touch buttons") {
                    String value() { return MODES[mOverlay.getMode()]; }
                    void step(int d) {
                        // Adding MODES.length keeps the left side non-negative, because Java's %
                        // keeps the sign. From mode 0 with d = -1 this gives (0 - 1 + 3) % 3 = 2
                        // (Off); from 2 with d = +1 it gives 0.
                        int m = (mOverlay.getMode() + d + MODES.length) % MODES.length;
                        mOverlay.setMode(m);
                        // Off also disables the native touch pad.
                        try { nativeTouchPadEnable(m != 2); }
                        catch (UnsatisfiedLinkError e) { }
                    }
                });
                it.add(new SideMenu.Item("Controllers") {
                    void run() { mMenu.push(padPage()); }
                });
                it.add(new SideMenu.Item("Move and resize touch buttons") {
                    void run() { mMenu.close(); mOverlay.setEditing(true); }
                });
                it.add(new SideMenu.Item("Button size") {
                    String value() { return pct(mOverlay.getScale()); }
                    void step(int d) {
                        // Clamped to 0.5 to 1.5 in steps of 0.25: 1.0 stepped up shows "125 %".
                        mOverlay.setScale(Math.max(0.5f,
                                Math.min(1.5f, mOverlay.getScale() + 0.25f * d)));
                    }
                });
                it.add(new SideMenu.Item("Hide single touch buttons") {
                    void run() { mMenu.push(hidePage()); }
                });
                it.add(new SideMenu.Item("Opacity") {
                    String value() { return mOverlay.getOpacity() + " %"; }
                    void step(int d) {
                        // 25 to 100 percent in steps of 25.
                        mOverlay.setOpacity(Math.max(25,
                                Math.min(100, mOverlay.getOpacity() + 25 * d)));
                    }
                });
                it.add(new SideMenu.Item("Stick sensitivity") {
                    String value() { return pct(mOverlay.getSensitivity()); }
                    void step(int d) {
                        // 1.0 to 3.0 in steps of 0.5: 1.5 shows "150 %".
                        mOverlay.setSensitivity(Math.max(1.0f,
                                Math.min(3.0f, mOverlay.getSensitivity() + 0.5f * d)));
                    }
                });
                it.add(new SideMenu.Item("Reset touch layout") {
                    void run() { mOverlay.resetLayout(); mMenu.refresh(); }
                });
                return it;
            }
        };
    }

    /** The licence list from assets/licenses/README.txt, one item per
        non-empty line, read on every visit. */
    private SideMenu.Page aboutPage() {
        return new SideMenu.Page() {
            public String title() { return "About and licences"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(getAssets().open("licenses/README.txt"),
                                                      java.nio.charset.StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null)
                        if (!line.trim().isEmpty()) it.add(new SideMenu.Item(line.trim()));
                } catch (java.io.IOException e) {
                    it.add(new SideMenu.Item("(no licence list in this build)"));
                }
                return it;
            }
        };
    }

    private SideMenu.Page bootPage() {
        return new SideMenu.Page() {
            public String title() { return "Boot animation"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                final File f = bootVideo(OrtaActivity.this);
                it.add(new SideMenu.Item("None" + (f.exists() ? "" : "  (in use)")) {
                    // Nothing happens when no video is installed.
                    void run() { if (f.exists()) { f.delete(); mMenu.refresh(); } }
                });
                it.add(new SideMenu.Item("Import file..."
                        + (f.exists() ? "  (in use: boot.mpg, " + (f.length() >> 20) + " MB)" : "")) {
                    void run() { mMenu.close(); pickBootVideo(); }
                });
                return it;
            }
        };
    }

    private SideMenu.Page padPage() {
        return new SideMenu.Page() {
            public String title() { return "Controllers"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                // Native list: a first line ("merged" when every controller
                // plays as player 1), then "<port>\t<name>" lines.
                String list = "";
                try { list = nativePadPorts(); }
                catch (UnsatisfiedLinkError e) { }
                // Splitting an empty string yields one empty element, so rows[0] always exists.
                String[] rows = list.split("\n");
                if (list.isEmpty()) {
                    it.add(new SideMenu.Item("(this game build lists no controllers yet)"));
                    return it;
                }
                final boolean merged = rows[0].equals("merged");
                // Wrapping the list in newlines makes the contains test match whole lines only.
                // With built-in names "Pad" and "Pad Pro", "\nPad\n" matches only the first.
                final String builtIn = "\n" + builtInPadNames();
                if (merged) it.add(new SideMenu.Item("Every controller plays as player 1"));
                int entries = 0;
                for (int i = 1; i < rows.length; i++) {
                    String[] cols = rows[i].split("\t", 2);
                    if (cols.length < 2 || cols[1].isEmpty()) continue;
                    // The port must be a decimal integer; anything else throws out of items().
                    final int port = Integer.parseInt(cols[0]);
                    final String name = cols[1];
                    final String kind = name.equals("Orta touch controls") ? "touch"
                            : builtIn.contains("\n" + name + "\n") ? "built in" : "external";
                    // Ports are zero-based: port 0 is shown as "Player 1".
                    String label = (merged ? "" : "Player " + (port + 1) + ":  ")
                            + name + "  (" + kind + ")";
                    final String suffix = (!merged && port != 0) ? "  - make player 1" : "";
                    it.add(new SideMenu.Item(label + suffix) {
                        void run() {
                            // Swapping with port 0 makes this controller player 1. The refresh
                            // reads the native list again.
                            if (!merged && port != 0) { nativeSwapPorts(port, 0); mMenu.refresh(); }
                        }
                    });
                    entries++;
                }
                if (entries == 0) it.add(new SideMenu.Item("No controller connected"));
                return it;
            }
        };
    }

    /** System driver vs. an imported Turnip package; switching restarts the app. */
    private SideMenu.Page driverPage() {
        return new SideMenu.Page() {
            public String title() { return "Graphics driver"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                final String drv = driverName(OrtaActivity.this);
                it.add(new SideMenu.Item("System driver" + (drv == null ? "  (in use)" : "")) {
                    void run() {
                        // Only when a driver is installed: it is removed and the app restarts on
                        // the system driver.
                        if (drv != null) { removeDriver(OrtaActivity.this); restartApp(); System.exit(0); }
                    }
                });
                it.add(new SideMenu.Item("Change driver (Turnip .adpkg.zip)..."
                        + (drv != null ? "  (in use: " + drv + ")" : "")) {
                    void run() { mMenu.close(); pickDriver(); }
                });
                it.add(new SideMenu.Item("(the game restarts to switch the driver)"));
                return it;
            }
        };
    }

    /** One item per touch button, toggling between shown and hidden. */
    private SideMenu.Page hidePage() {
        return new SideMenu.Page() {
            public String title() { return "Hide single touch buttons"; }
            public java.util.List<SideMenu.Item> items() {
                java.util.List<SideMenu.Item> it = new java.util.ArrayList<>();
                for (int i = 0; i < TouchOverlay.NAMES.length; i++) {
                    final int b = i;
                    it.add(new SideMenu.Item(TouchOverlay.NAMES[i]) {
                        String value() { return mOverlay.isHidden(b) ? "hidden" : "shown"; }
                        // Any step toggles; the direction is ignored.
                        void step(int d) { mOverlay.setHidden(b, !mOverlay.isHidden(b)); }
                    });
                }
                return it;
            }
        };
    }

    private static native String nativePadPorts();
    private static native void nativeSwapPorts(int a, int b);
    private static native void nativeTouchPadEnable(boolean enabled);

    // ── content import ───────────────────────────────────────────────────

    /**
     * Copy a picked content URI into the import dir (emptied first) and
     * return the copy's path ("" on failure).
     */
    public static String importContent(String uri) {
        // mSingleton is dereferenced without a check, so this needs a live activity.
        Context ctx = mSingleton.getApplicationContext();
        android.net.Uri u = android.net.Uri.parse(uri);
        // Used when the provider gives no display name.
        String name = "disc.iso";
        try (Cursor c = ctx.getContentResolver().query(u,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null)
                name = c.getString(0).replace('/', '_');
        } catch (Exception ignored) { }   // no display name is no reason to fail the import
        File dir = new File(getImportDir(ctx));
        deleteTree(dir);   // only the last pick is kept
        dir.mkdirs();
        File dst = new File(dir, name);
        long t0 = System.currentTimeMillis();
        try (java.io.InputStream is = ctx.getContentResolver().openInputStream(u);
             java.io.OutputStream os = new java.io.FileOutputStream(dst)) {
            if (is == null) return "";
            byte[] buf = new byte[1 << 20];
            long total = 0;
            // The loop ends when read() returns 0 or -1.
            for (int n; (n = is.read(buf)) > 0; total += n)
                os.write(buf, 0, n);
            Log.i(TAG, "[PICK] " + uri + " -> " + dst + " (" + total + " bytes in "
                    + (System.currentTimeMillis() - t0) + " ms)");
            return dst.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "[PICK] cannot copy " + uri + ": " + e);
            deleteTree(dir);
            return "";
        }
    }

    /**
     * Install a driver package: its .so files and meta.json go, flattened,
     * into a staging dir, which replaces <files>/turnip once meta.json's
     * library is found there; driver.txt then records the library name and
     * the driver label. Returns "" on success or a user-facing reason.
     */
    public static String importDriver(String uri) {
        Context ctx = mSingleton.getApplicationContext();
        File turnip = new File(ctx.getFilesDir(), "turnip");
        // The staging dir and turnip are both under the files dir, so the final rename stays on
        // one filesystem.
        File tmp = new File(ctx.getFilesDir(), "data/tmp/driver_new");
        // Cleared first so files from an earlier failed import don't get into the package.
        deleteTree(tmp);
        tmp.mkdirs();
        try (java.io.InputStream is = ctx.getContentResolver().openInputStream(
                 android.net.Uri.parse(uri));
             java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(is)) {
            java.util.zip.ZipEntry ze;
            while ((ze = zip.getNextEntry()) != null) {
                // Keep .so files and meta.json, stored under their file names only.
                String leaf = new File(ze.getName()).getName();
                if (ze.isDirectory() || !(leaf.equals("meta.json") || leaf.endsWith(".so")))
                    continue;
                try (java.io.OutputStream os = new java.io.FileOutputStream(new File(tmp, leaf))) {
                    byte[] buf = new byte[1 << 16];
                    for (int n; (n = zip.read(buf)) > 0; )
                        os.write(buf, 0, n);
                }
            }
            File meta = new File(tmp, "meta.json");
            if (!meta.exists()) { deleteTree(tmp); return "This file is not a driver package"
                    + " (no meta.json). Please choose a Turnip .adpkg.zip."; }
            org.json.JSONObject m = new org.json.JSONObject(
                    new String(java.nio.file.Files.readAllBytes(meta.toPath())));
            // null when meta.json has no libraryName.
            String lib = m.optString("libraryName", null);
            String label = m.optString("name", "Turnip") + " "
                    + m.optString("driverVersion", "");
            // The library name may carry a path; only its leaf is looked up, to match the
            // flattening above.
            if (lib == null || !new File(tmp, new File(lib).getName()).exists()) {
                deleteTree(tmp);
                return "The driver package names a library it does not contain.";
            }
            // From here on, a failed rename leaves no turnip dir, and driverName() then reports
            // the system driver.
            deleteTree(turnip);
            if (!tmp.renameTo(turnip))
                return "The driver could not be installed (storage).";
            try (OutputStream os = new FileOutputStream(new File(turnip, "driver.txt"))) {
                // Two lines: the library's leaf name, then the label. With no driverVersion the
                // label ends in a space, which trim() removes.
                os.write((new File(lib).getName() + "\n" + label.trim() + "\n").getBytes());
            } catch (IOException e) {
                return "The driver could not be installed (storage).";
            }
            Log.i(TAG, "[DRIVER] installed " + label + " (" + lib + ")");
            return "";
        } catch (Exception e) {
            deleteTree(tmp);
            Log.e(TAG, "[DRIVER] cannot import " + uri + ": " + e);
            return "The driver package could not be read: " + e.getMessage();
        }
    }

    /** Switch back to the system driver. */
    static void removeDriver(Context ctx) {
        deleteTree(new File(ctx.getFilesDir(), "turnip"));
    }

    /** The installed driver's label, or null for the system driver — read
        from driver.txt (line 1 = library name, line 2 = label; line 1 when
        there is no second line). */
    static String driverName(Context ctx) {
        try {
            String[] lines = new String(java.nio.file.Files.readAllBytes(
                    new File(ctx.getFilesDir(), "turnip/driver.txt").toPath())).split("\n");
            // split() drops trailing empty strings, so "libx.so\n" gives one element and the
            // library name is shown.
            return lines.length > 1 ? lines[1] : lines[0];
        } catch (Exception e) { return null; }   // no driver installed
    }

    /** The import dir's path. */
    static String getImportDir(Context ctx) {
        return new File(ctx.getFilesDir(), "data/import").getAbsolutePath();
    }

    /**
     * Replace <files>/<dir> with the apk's assets/<dir> whenever the app's
     * version code or update time differs from the stamp written at the last
     * extraction.
     */
    private void extractOnce(String dir) {
        try {
            // A missing asset dir lists as empty, so nothing is deleted or copied.
            if (getAssets().list(dir).length == 0) return;   // no payload, no extraction
        } catch (IOException empty) { return; }
        File target = new File(getFilesDir(), dir);
        File stamp = new File(target, ".apk_version");
        String built = "unknown";
        try {
            android.content.pm.PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            // Version code and update time together, so reinstalling the same version code still
            // re-extracts.
            built = pi.getLongVersionCode() + ":" + pi.lastUpdateTime;
        } catch (Exception ignored) { }
        try {
            String seen = stamp.exists()
                    ? new String(java.nio.file.Files.readAllBytes(stamp.toPath())) : null;
            // With no stamp, seen is null and extraction always runs.
            if (!built.equals(seen)) {
                long t0 = System.currentTimeMillis();
                // The stamp is written only after the copy returns. A copy that throws leaves no
                // stamp, and the next start extracts again.
                deleteTree(target);
                int n = copyAssets(getAssets(), dir, target);
                try (OutputStream os = new FileOutputStream(stamp)) {
                    os.write(built.getBytes());
                }
                Log.i(TAG, "[ASSETS] " + dir + " extracted: " + n + " files in "
                        + (System.currentTimeMillis() - t0) + " ms");
            }
        } catch (IOException e) {
            Log.e(TAG, "[ASSETS] " + dir + " extraction failed: " + e);
        }
    }

    private static int copyAssets(AssetManager am, String path, File out) throws IOException {
        String[] kids = am.list(path);
        // AssetManager lists a file as having no children, so it is copied as a file.
        if (kids == null || kids.length == 0) {      // file, or an empty directory
            out.getParentFile().mkdirs();
            try (java.io.InputStream is = am.open(path); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            }
            return 1;
        }
        out.mkdirs();
        int n = 0;
        // Asset paths always use '/'.
        for (String k : kids) n += copyAssets(am, path + "/" + k, new File(out, k));
        return n;
    }

    /**
     * listFiles() is null for a plain file or a missing path, so this handles both. Failed deletes
     * are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    /** Schedules a relaunch of this activity 300 ms from now. */
    public void restartApp() {
        Context ctx = getApplicationContext();
        Intent launch = new Intent(ctx, OrtaActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any restart still pending. The
        // immutability flag is required on newer Android versions.
        PendingIntent pi = PendingIntent.getActivity(ctx, 1, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        // RTC does not wake the device. The 300 ms give System.exit() in the caller time to end
        // the process first.
        if (am != null) am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
    }

    /** True for gamepad or joystick input sources. */
    private static boolean fromGamepad(int source) {
        // Every bit of a mask must be present, so a source that only shares the class bit doesn't
        // count: a keyboard masked with SOURCE_GAMEPAD keeps only the class bit.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

}
