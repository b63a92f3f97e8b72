/*
 * Stand-in for the game engine's native library, which is not part of this project: Robolectric runs
 * these in place of S3eScreenInsets' two native methods. Each call is kept in order and printed as one line.
 */
package jam.screeninsets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(S3eScreenInsets.class)
public class ShadowS3eScreenInsets {
  public static final List<String> calls = new ArrayList<String>();

  @Implementation
  protected static void onAsyncResult(int callbackIdentifier, int errorCode) {
    record("onAsyncResult", callbackIdentifier, errorCode);
  }

  @Implementation
  protected static void onScreenInsetsChanged(
      int mandatoryLeft, int mandatoryTop, int mandatoryRight, int mandatoryBottom,
      int gestureLeft, int gestureTop, int gestureRight, int gestureBottom,
      int imeLeft, int imeTop, int imeRight, int imeBottom) {
    record("onScreenInsetsChanged",
        mandatoryLeft, mandatoryTop, mandatoryRight, mandatoryBottom,
        gestureLeft, gestureTop, gestureRight, gestureBottom,
        imeLeft, imeTop, imeRight, imeBottom);
  }

  private static void record(String method, int... arguments) {
    final String call = method + Arrays.toString(arguments);
    calls.add(call);
    System.out.println(call);
  }
}
