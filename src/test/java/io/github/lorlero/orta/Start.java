/*
 * Drives one launch end to end. It builds the activity, fires the static game-start hook, and
 * drains the main looper so that queued UI work lands. It then draws the decor view twice: once as
 * the game screen, and once after the topmost back callback has run.
 */
package io.github.lorlero.orta;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app under Robolectric, its host here (mvn test -Dtest=Start; not part of
 * the default test run). It does the host's part, calls onGameStarting() as the native game does,
 * and writes target/start-game.png (the touch controls over the game) and, after a back gesture,
 * target/start-menu.png (the side menu open at its root).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The manifest's enableOnBackInvokedCallback, which Robolectric does not read.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // setup() carries the activity through create, start and resume and makes it visible, so
        // the decor view has a laid-out size before it is drawn.
        OrtaActivity activity = Robolectric.buildActivity(OrtaActivity.class).setup().get();
        OrtaActivity.onGameStarting();
        // Runs whatever sits queued on the main looper, including anything the start call posted
        // there, so the first picture shows its result.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        screenshot(decor, "target/start-game.png");
        // Invokes the topmost back callback directly instead of sending a key.
        decor.getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        screenshot(decor, "target/start-menu.png");
    }

    private static void screenshot(View view, String file) throws Exception {
        // The bitmap takes the view's current size, and createBitmap throws if the width or height
        // is zero. PNG ignores the quality of 100.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("[START] " + file);
    }
}
