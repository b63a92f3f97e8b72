package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cytelor.marmalade.event.SuspendResumeEvent.EventType;
import com.zenbevio.kp.ProcessHelper;

/**
 * The launcher's activity: shows the engine's main view and hands its lifecycle to the plug-ins.
 */
public class LoaderActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ProcessHelper.init(this);

    // Placeholder for the engine's surface: one solid colour where the game draws
    final View mainView = new View(this);
    mainView.setBackgroundColor(0xFF1B5E20);
    setContentView(mainView);

    LoaderAPI.activity = this;
    LoaderAPI.mainView = mainView;
  }

  @Override
  protected void onPause() {
    super.onPause();
    LoaderAPI.notifySuspendResumeListeners(EventType.SUSPEND);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LoaderAPI.notifySuspendResumeListeners(EventType.RESUME);
  }

  @Override
  protected void onDestroy() {
    LoaderAPI.notifySuspendResumeListeners(EventType.SHUTDOWN);
    LoaderAPI.activity = null;
    LoaderAPI.mainView = null;
    super.onDestroy();
  }
}
