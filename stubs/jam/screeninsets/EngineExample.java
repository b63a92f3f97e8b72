/*
 * Example of the engine's part, standing in for the game's native code: starts the app as the launcher
 * does, calls the plug-in and hands it the insets a phone would. Run it with the README's start command.
 */
package jam.screeninsets;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import com.cytelor.marmalade.LoaderActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
  @Test
  public void run() {
    final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).setup();
    S3eScreenInsets.init(1);
    S3eScreenInsets.setup(2, 0xFF102030, 0xFF102030, 0xFF405060, false, false, true, true);
    shadowOf(getMainLooper()).idle();

    final View decor = app.get().getWindow().getDecorView();
    final WindowInsets bars = new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 126))
        .build();
    decor.dispatchApplyWindowInsets(bars);
    final WindowInsets keyboard = new WindowInsets.Builder(bars)
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 840))
        .build();
    decor.dispatchWindowInsetsAnimationProgress(keyboard, Collections.emptyList());

    // Turned to landscape while suspended: reported once on resume
    app.pause();
    decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 63, 0, 0))
        .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 126, 0))
        .build());
    app.resume();
  }
}
