/*
 * Checks the screen-insets plug-in under Robolectric: each test starts LoaderActivity, calls
 * S3eScreenInsets or dispatches insets through the decor view, and compares the calls
 * ShadowS3eScreenInsets recorded. An onAsyncResult string holds a callback identifier and an error
 * code; an onScreenInsetsChanged string holds twelve values, the mandatory, gesture and IME
 * insets, each as left, top, right, bottom.
 */
package jam.screeninsets;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsets.Type;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.cytelor.marmalade.LoaderActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Each test uses insets of its own: the plug-in keeps the last reported ones for the app's life. */
@RunWith(RobolectricTestRunner.class)
public class S3eScreenInsetsTest {
  private final List<String> calls = ShadowS3eScreenInsets.calls;
  private ActivityController<LoaderActivity> app;
  private View decor;

  @Before
  public void start() {
    app = Robolectric.buildActivity(LoaderActivity.class).setup();
    decor = app.get().getWindow().getDecorView();
    // Cleared after setup, so only calls made by the test itself are compared.
    calls.clear();
  }

  /**
   * Status bar inset on the top edge and navigation bar inset on the bottom; callers add more
   * types before build().
   */
  private static WindowInsets.Builder bars(int top, int bottom) {
    return new WindowInsets.Builder()
        .setInsets(Type.statusBars(), Insets.of(0, top, 0, 0))
        .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, bottom));
  }

  private void assertCalls(String... expected) {
    assertEquals(Arrays.asList(expected), calls);
  }

  @Test
  public void initAnswersZeroAndStopsFittingSystemWindows() {
    // Turned on first so the assertion below shows that init turned it off.
    decor.setFitsSystemWindows(true);
    S3eScreenInsets.init(10);
    assertCalls("onAsyncResult[10, 0]");
    assertFalse(decor.getFitsSystemWindows());
  }

  @Test
  public void initFromAnotherThreadAnswersOnceTheMainLooperRuns() throws InterruptedException {
    final Thread engine = new Thread(() -> S3eScreenInsets.init(11));
    engine.start();
    engine.join();
    // No answer yet: it arrives only once the main looper is idled below.
    assertCalls();
    shadowOf(getMainLooper()).idle();
    assertEquals("onAsyncResult[11, 0]", calls.get(0));
  }

  @Test
  public void initAndSetupWithoutActivityAnswerOne() {
    // Destroying the activity clears LoaderAPI's activity, so init and setup both answer with
    // error code 1.
    app.pause().stop().destroy();
    S3eScreenInsets.init(12);
    S3eScreenInsets.setup(13, 0, 0, 0, false, false, true, true);
    shadowOf(getMainLooper()).idle();
    assertCalls("onAsyncResult[12, 1]", "onAsyncResult[13, 1]");
  }

  @Test
  public void barsGesturesAndCutoutAreReportedOnceNotAgainWhenUnchanged() {
    S3eScreenInsets.init(20);
    // Mandatory top is the larger of status bar 41 and cutout 47, so 47; per edge, system gestures
    // (30, 0, 30, 0) and mandatory gestures (0, 41, 0, 82) give 30, 41, 30, 82.
    final WindowInsets insets = bars(41, 82)
        .setInsets(Type.displayCutout(), Insets.of(0, 47, 0, 0))
        .setInsets(Type.systemGestures(), Insets.of(30, 0, 30, 0))
        .setInsets(Type.mandatorySystemGestures(), Insets.of(0, 41, 0, 82))
        .build();
    decor.dispatchApplyWindowInsets(insets);
    // Same insets again: the count stays at two, the init answer and one report.
    decor.dispatchApplyWindowInsets(insets);
    assertEquals(2, calls.size());
    assertTrue(calls.get(1), calls.get(1).startsWith("onScreenInsetsChanged[0, 47, 0, 82, 30, 41, 30, 82, "));
  }

  @Test
  public void largerWaterfallIsMergedPerEdge() {
    S3eScreenInsets.init(21);
    // Safe insets (0, 20, 0, 0), waterfall (12, 20, 12, 0); per edge the largest of bars, safe
    // insets and waterfall wins, giving 12, 33, 12, 66.
    decor.dispatchApplyWindowInsets(bars(33, 66)
        .setDisplayCutout(new DisplayCutout(Insets.of(0, 20, 0, 0), null, null, null, null, Insets.of(12, 20, 12, 0)))
        .build());
    assertTrue(calls.get(1), calls.get(1).startsWith("onScreenInsetsChanged[12, 33, 12, 66, 0, 0, 0, 0, "));
  }

  @Test
  public void imeInsetsComeOnlyFromTheAnimation() {
    S3eScreenInsets.init(22);
    decor.dispatchWindowInsetsAnimationProgress(
        bars(37, 74).setInsets(Type.ime(), Insets.of(0, 0, 0, 700)).build(), Collections.emptyList());
    // The IME inset of 300 here is not used: the report keeps 700 from the animation while the
    // navigation bar moves to 75.
    decor.dispatchApplyWindowInsets(bars(37, 75).setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertCalls("onAsyncResult[22, 0]",
        "onScreenInsetsChanged[0, 37, 0, 74, 0, 0, 0, 0, 0, 0, 0, 700]",
        "onScreenInsetsChanged[0, 37, 0, 75, 0, 0, 0, 0, 0, 0, 0, 700]");
  }

  @Test
  public void setupAppliesColoursCutoutModeAppearanceAndBars() {
    final Window window = app.get().getWindow();
    final Window.Callback activity = window.getCallback();
    final List<Integer> cutoutModesToldToWindowManager = new ArrayList<>();
    // Wraps the activity's window callback to log the cutout mode of each attributes change, then
    // passes the call on.
    window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
        new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> {
          if (method.getName().equals("onWindowAttributesChanged")) {
            cutoutModesToldToWindowManager.add(((WindowManager.LayoutParams) args[0]).layoutInDisplayCutoutMode);
          }
          return method.invoke(activity, args);
        }));
    S3eScreenInsets.setup(30, 0xFF112233, 0xFF445566, 0xFF778899, true, false, false, true);
    assertCalls("onAsyncResult[30, 0]");
    assertEquals(0xFF112233, window.getStatusBarColor());
    assertEquals(0xFF445566, window.getNavigationBarColor());
    assertEquals(0xFF778899, window.getNavigationBarDividerColor());
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
        window.getAttributes().layoutInDisplayCutoutMode);
    // Only one attributes change reached the callback, already carrying the new mode.
    assertEquals(Collections.singletonList(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS),
        cutoutModesToldToWindowManager);
    final WindowInsetsController controller = window.getInsetsController();
    assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, controller.getSystemBarsAppearance());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
    // Called by reflection; the mask has the status bars bit cleared, meaning hidden, and the
    // navigation bars bit set.
    final int visible = ReflectionHelpers.callInstanceMethod(controller, "getRequestedVisibleTypes");
    assertEquals(0, visible & Type.statusBars());
    assertEquals(Type.navigationBars(), visible & Type.navigationBars());
  }

  @Test
  public void insetsChangedWhileSuspendedAreReportedOnceOnResume() {
    S3eScreenInsets.init(40);
    decor.dispatchApplyWindowInsets(bars(51, 102).build());
    app.pause();
    // Both changes arrive while paused and are withheld, so the count stays at two.
    decor.dispatchApplyWindowInsets(bars(52, 104).build());
    decor.dispatchApplyWindowInsets(bars(53, 106).build());
    assertEquals(2, calls.size());
    app.resume();
    // A second pause and resume with nothing new sends no further report.
    app.pause().resume();
    assertEquals(3, calls.size());
    assertTrue(calls.get(2), calls.get(2).startsWith("onScreenInsetsChanged[0, 53, 0, 106, 0, 0, 0, 0, "));
  }
}
