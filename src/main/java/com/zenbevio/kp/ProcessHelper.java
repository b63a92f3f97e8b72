/*
 * Static helper whose init method takes an Android Context as its only argument.
 */
package com.zenbevio.kp;

import android.content.Context;

public class ProcessHelper {
  public static void init(Context context) {
  }
}
