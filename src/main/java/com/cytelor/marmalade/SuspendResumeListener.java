package com.cytelor.marmalade;

import com.cytelor.marmalade.event.SuspendResumeEvent;

/**
 * Receives the app's suspend, resume and shutdown events.
 */
public interface SuspendResumeListener {
  void onSuspendResumeEvent(SuspendResumeEvent event);
}
