/*
 * Runnable that terminates the whole JVM process with exit status zero when run.
 */
package com.zenbevio.kp;

final class ProcessExitTask implements Runnable {
  @Override
  public void run() {
    System.exit(0);
  }
}
