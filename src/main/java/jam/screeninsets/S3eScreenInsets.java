package jam.screeninsets;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.graphics.Insets;
import androidx.core.math.MathUtils;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.event.SuspendResumeEvent;

import java.util.List;

/* Plugin extension for exposing Android insets */
public final class S3eScreenInsets {
  private static final String TAG = "S3eScreenInsets";

  /**
   * Last values sent to the native side; starting at NONE means a first all-zero reading is never
   * reported.
   */
  private static Insets lastMandatoryInsets = Insets.NONE;
  private static Insets lastGestureInsets = Insets.NONE;
  private static Insets lastImeInsets = Insets.NONE;

  /**
   * While true, new insets go to the pending fields and are reported on resume.
   */
  private static boolean paused = false;
  private static Insets pendingMandatoryInsets = Insets.NONE;
  private static Insets pendingGestureInsets = Insets.NONE;
  private static Insets pendingImeInsets = Insets.NONE;

  private static final int MANDATORY_INSETS_MASK =
      WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout();

  private static final int GESTURE_INSETS_MASK =
      WindowInsetsCompat.Type.mandatorySystemGestures()
          | WindowInsetsCompat.Type.systemGestures();

  private static final int IME_INSETS_MASK =
      WindowInsetsCompat.Type.ime();

  private interface Action {
    /**
     * Perform action and return result
     *
     * @return true on success
     */
    @AnyThread
    boolean perform();
  }

  @AnyThread
  private static void runOnUiThread(int callbackIdentifier, Action method) {
    // Reports exactly one result per call: 0 on success, 1 on false or any throwable. The finally
    // still reports if logging throws.
    Runnable runnable = () -> {
      final boolean success;
      try {
        success = method.perform();
      } catch (Throwable e) {
        try {
          Log.e(TAG, "Action failed", e);
        } finally {
          onAsyncResult(callbackIdentifier, 1);
        }
        return;
      }
      onAsyncResult(callbackIdentifier, success ? 0 : 1);
    };

    final Activity activity = LoaderAPI.getActivity();
    // Without an activity the runnable is posted to the main looper instead.
    if (activity == null) {
      // No activity, schedule on manual main thread looper
      new Handler(Looper.getMainLooper()).post(runnable);
    } else {
      activity.runOnUiThread(runnable);
    }
  }

  /* Initialize plugin.
   *
   * Configures Android WindowInsets handling.
   *
   * Parameters:
   * int callbackIdentifier := Callback identifier
   *
   * Result:
   * void onAsyncResult(int, int)
   */
  @AnyThread
  public static void init(int callbackIdentifier) {
    runOnUiThread(callbackIdentifier, S3eScreenInsets::initOnMainThread);
  }

  @UiThread
  private static boolean initOnMainThread() {
    final Activity activity = LoaderAPI.getActivity();
    final Window window = activity == null ? null : activity.getWindow();
    final View decor = window == null ? null : window.getDecorView();
    // Returning false makes init report error code 1 through onAsyncResult.
    if (decor == null) {
      Log.e(TAG, "init() called before main view initialization");
      return false;
    }

    // Request content extension to full screen, so insets overlap
    WindowCompat.setDecorFitsSystemWindows(window, false);

    // Ensure fitsSystemWindows flag is disabled in complete hierarchy,
    // so padding is not applied by OS.
    View v = decor;
    // Walks from the decor view up through its View ancestors and stops at the first parent that
    // is not a View; children are not visited.
    while (true) {
      if (v.getFitsSystemWindows()) {
        v.setFitsSystemWindows(false);
      }
      final ViewParent parent = v.getParent();
      if (!(parent instanceof View)) {
        break;
      }
      v = (View) parent;
    }

    // Register for global insets change
    ViewCompat.setOnApplyWindowInsetsListener(decor,
        (view, insets) -> {
          // false keeps the last IME insets, since IME values are read only from the animation
          // callback.
          handleNewInsets(insets, false);
          // Consume insets to stop further dispatch
          return WindowInsetsCompat.CONSUMED;
        });

    // Also register for IME-based insets animation.
    // This differs from standard insets dispatch and has to be set up separately.
    ViewCompat.setWindowInsetsAnimationCallback(decor,
        new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP) {
          @NonNull
          @Override
          public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
            // Let's just handle all insets in new listener, the method itself doesn't care what's animating.
            handleNewInsets(insets, true);
            // Consume insets to stop further dispatch
            return WindowInsetsCompat.CONSUMED;
          }
        });

    // Pause & resume
    LoaderAPI.addSuspendResumeListener(event -> {
      // A resume without an earlier suspend does nothing. SUSPEND and SHUTDOWN both pause.
      if (event.eventType == SuspendResumeEvent.EventType.RESUME) {
        if (!paused) return;
        paused = false;
        // Pending values start as the last reported ones, so a resume with no change in between
        // sends nothing.
        invokeOnScreenInsetsChanged(pendingMandatoryInsets, pendingGestureInsets, pendingImeInsets);
      } else {
        paused = true;
        pendingMandatoryInsets = lastMandatoryInsets;
        pendingGestureInsets = lastGestureInsets;
        pendingImeInsets = lastImeInsets;
      }
    });

    return true;
  }

  /* Setup plugin.
   *
   * Setup Android-related setting (colors, modes, ...)
   *
   * Parameters:
   * int callbackIdentifier := Callback identifier
   * int statusBarBackgroundARGB := Desired status bar background color
   * int navigationBarBackgroundARGB := Desired navigation bar background color
   * int navigationBarDividerARGB := Desired navigation bar divider color
   * bool lightStatusBar := true for light status bar appearance (dark icons, ...)
   * bool lightNavigationBar := true for light navigation bar appearance (dark icons, ...)
   * bool showStatusBar := true to display / show system status bar
   * bool showNavigationBar := true to display / show system navigation bar
   *
   * Result:
   * void onAsyncResult(int, int)
   */
  @AnyThread
  public static void setup(int callbackIdentifier,
                           int statusBarBackgroundARGB,
                           int navigationBarBackgroundARGB,
                           int navigationBarDividerARGB,
                           boolean lightStatusBar,
                           boolean lightNavigationBar,
                           boolean showStatusBar,
                           boolean showNavigationBar
  ) {
    runOnUiThread(callbackIdentifier, () -> setupOnMainThread(
        statusBarBackgroundARGB, navigationBarBackgroundARGB, navigationBarDividerARGB,
        lightStatusBar, lightNavigationBar,
        showStatusBar, showNavigationBar)
    );
  }

  @UiThread
  private static boolean setupOnMainThread(
      int statusBarBackgroundARGB,
      int navigationBarBackgroundARGB,
      int navigationBarDividerARGB,
      boolean lightStatusBar,
      boolean lightNavigationBar,
      boolean showStatusBar,
      boolean showNavigationBar) {
    final Activity activity = LoaderAPI.getActivity();
    final Window window = activity == null ? null : activity.getWindow();
    // Uses the loader's main view here, not the window's decor view as init does.
    final View mainView = LoaderAPI.getMainView();
    if (window == null || mainView == null) {
      Log.e(TAG, "setup() called before UI initialization");
      return false;
    }

    try {
      // Set the window's display cutout mode
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // R and later use ALWAYS, P and Q use SHORT_EDGES, and older versions leave the mode
        // unchanged.
        window.getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
      // Attributes changed in place reach an attached window only through setAttributes
      window.setAttributes(window.getAttributes());

      // Light status bars need M and light navigation bars O; without them, darken the background
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        if (lightStatusBar && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          statusBarBackgroundARGB = argbEnsureDarkBackground(statusBarBackgroundARGB);
          lightStatusBar = false;
        }
        if (lightNavigationBar) {
          navigationBarBackgroundARGB = argbEnsureDarkBackground(navigationBarBackgroundARGB);
          lightNavigationBar = false;
        }
      }

      // Apply colors
      window.setStatusBarColor(statusBarBackgroundARGB);
      window.setNavigationBarColor(navigationBarBackgroundARGB);
      // Divider color is set only on P and later; the argument is ignored on older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        window.setNavigationBarDividerColor(navigationBarDividerARGB);
      }

      final WindowInsetsControllerCompat insetsController =
          WindowCompat.getInsetsController(window, mainView);
      if (insetsController != null) {
        // Invert icon colors to increase contrast with custom statusBarColor
        insetsController.setAppearanceLightStatusBars(lightStatusBar);
        insetsController.setAppearanceLightNavigationBars(lightNavigationBar);
        // A failure here is only logged; setup continues with bar visibility.
        try {
          window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        } catch (Throwable e) {
          Log.w(TAG, "Failed to clear SystemUiVisibilityChangeListener", e);
        }

        // Setup visibility of system bars
        insetsController.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        if (showStatusBar) {
          insetsController.show(WindowInsetsCompat.Type.statusBars());
        } else {
          insetsController.hide(WindowInsetsCompat.Type.statusBars());
        }
        if (showNavigationBar) {
          insetsController.show(WindowInsetsCompat.Type.navigationBars());
        } else {
          insetsController.hide(WindowInsetsCompat.Type.navigationBars());
        }
      }
      return true;
    } catch (Throwable e) {
      Log.e(TAG, "setup() failed", e);
      return false;
    }
  }

  /**
   * Limits the color to luminance 0.5 and alpha 0x7F or more. Example: 0xFFFFFFFF has luminance
   * 1.0, mult = 127.5, and each channel becomes round(127.5) = 128, giving 0xFF808080.
   */
  private static int argbEnsureDarkBackground(int originalARGB) {
    int argb = originalARGB;
    // Raises low alpha to 0x7F and keeps RGB. Example: 0x20FFFFFF becomes 0x7FFFFFFF before the
    // luminance check.
    if (Color.alpha(argb) < 127) argb = (argb & 0x00FFFFFF) | 0x7F000000;

    // Get new luminance
    final float r = Color.red(argb) / 255.f;
    final float g = Color.green(argb) / 255.f;
    final float b = Color.blue(argb) / 255.f;
    float newLum;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      newLum = Color.luminance(argb);
    } else {
      // Perceived brightness approximation
      newLum = (float) Math.sqrt(r * r * 0.299 + g * g * 0.587 + b * b * 0.114);
    }

    // Colors that are already dark are returned with only the alpha change.
    if (newLum < 0.5) {
      return argb;
    }

    // Multiply matrix by constant to get new luminance 0.5
    final float mult = 127.5f / newLum; // also scales back to the 0..255 range
    final int newR = MathUtils.clamp(Math.round(r * mult), 0, 255);
    final int newG = MathUtils.clamp(Math.round(g * mult), 0, 255);
    final int newB = MathUtils.clamp(Math.round(b * mult), 0, 255);
    return Color.argb(Color.alpha(argb), newR, newG, newB);
  }

  @UiThread
  private static void handleNewInsets(WindowInsetsCompat newInsets, boolean imeAnimation) {
    // Mandatory overlaps
    Insets mandatory = newInsets.getInsets(MANDATORY_INSETS_MASK);

    // Merge waterfall insets of the display cutout into the mandatory insets.
    DisplayCutoutCompat displayCutout = newInsets.getDisplayCutout();
    if (displayCutout != null) {
      Insets waterfallInsets = displayCutout.getWaterfallInsets();
      // Waterfall insets are merged only if they exceed the mandatory insets on some edge.
      // Insets.max then takes the larger value per edge.
      if (!Insets.NONE.equals(waterfallInsets) &&
          (waterfallInsets.left > mandatory.left ||
              waterfallInsets.top > mandatory.top ||
              waterfallInsets.right > mandatory.right ||
              waterfallInsets.bottom > mandatory.bottom)) {
        mandatory = Insets.max(mandatory, waterfallInsets);
      }
    }

    // Other system gestures
    Insets gestureInsets = newInsets.getInsets(GESTURE_INSETS_MASK);

    // IME insets are only taken from the animation callback; otherwise the last ones are kept
    Insets imeInsets = imeAnimation ? newInsets.getInsets(IME_INSETS_MASK) : lastImeInsets;

    // Update
    if (paused) {
      // Only the latest values are kept; earlier changes during the pause are overwritten.
      pendingMandatoryInsets = mandatory;
      pendingGestureInsets = gestureInsets;
      pendingImeInsets = imeInsets;
    } else {
      invokeOnScreenInsetsChanged(mandatory, gestureInsets, imeInsets);
    }
  }

  @UiThread
  private static void invokeOnScreenInsetsChanged(Insets mandatoryInsets, Insets gestureInsets, Insets imeInsets) {
    // Notify native side only in case of change
    if (lastMandatoryInsets.equals(mandatoryInsets) &&
        lastGestureInsets.equals(gestureInsets) &&
        lastImeInsets.equals(imeInsets)) {
      return;
    }

    // Stored before the native call, so a value is never reported twice even if the native side
    // calls back.
    lastMandatoryInsets = mandatoryInsets;
    lastGestureInsets = gestureInsets;
    lastImeInsets = imeInsets;

    // left, top, right, bottom
    onScreenInsetsChanged(
        mandatoryInsets.left,
        mandatoryInsets.top,
        mandatoryInsets.right,
        mandatoryInsets.bottom,
        gestureInsets.left,
        gestureInsets.top,
        gestureInsets.right,
        gestureInsets.bottom,
        imeInsets.left,
        imeInsets.top,
        imeInsets.right,
        imeInsets.bottom);
  }


  /* Asynchronous result
   *
   * Parameters:
   * int callbackIdentifier
   * int errorCode := 0 on success
   */
  @AnyThread
  public static native void onAsyncResult(int callbackIdentifier, int errorCode);

  /* Screen insets change notification
   *
   * Define per-edge insets of the window in pixels:
   * Mandatory insets: system bars and display cutouts.
   * Gesture insets: system gesture areas.
   * IME insets: software keyboard.
   *
   * Invoked on the UI thread, only when the values change.
   */
  @AnyThread
  public static native void onScreenInsetsChanged(
      int mandatoryLeft,
      int mandatoryTop,
      int mandatoryRight,
      int mandatoryBottom,
      int gestureLeft,
      int gestureTop,
      int gestureRight,
      int gestureBottom,
      int imeLeft,
      int imeTop,
      int imeRight,
      int imeBottom);
}
