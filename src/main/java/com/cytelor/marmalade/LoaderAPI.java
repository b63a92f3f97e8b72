package com.cytelor.marmalade;

import android.app.Activity;
import android.view.View;

import com.cytelor.marmalade.event.SuspendResumeEvent;

/**
 * What the loader offers its plug-ins: the running activity, its main view and lifecycle events.
 */
public final class LoaderAPI {
  /** Set by LoaderActivity while it exists, null otherwise. */
  static Activity activity;
  static View mainView;

  /** Listeners are held weakly, so registering one never keeps it alive. */
  private static final WeakBag<SuspendResumeListener> suspendResumeListeners =
      new WeakBag<SuspendResumeListener>();

  private LoaderAPI() {
  }

  public static Activity getActivity() {
    return activity;
  }

  public static View getMainView() {
    return mainView;
  }

  public static void addSuspendResumeListener(SuspendResumeListener listener) {
    suspendResumeListeners.add(listener);
  }

  static void notifySuspendResumeListeners(SuspendResumeEvent.EventType eventType) {
    final SuspendResumeEvent event = new SuspendResumeEvent(eventType);
    for (SuspendResumeListener listener : suspendResumeListeners) {
      listener.onSuspendResumeEvent(event);
    }
  }
}
