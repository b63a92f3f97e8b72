/*
 * Runs LoaderActivity through its lifecycle under Robolectric and checks that LoaderAPI exposes
 * the activity and its content view while it lives, turns pause, resume and destroy into events
 * for a registered listener, and clears both references on destroy.
 */
package com.cytelor.marmalade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.cytelor.marmalade.event.SuspendResumeEvent.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {
  private final List<EventType> events = new ArrayList<EventType>();
  /**
   * Held in a field so the weakly registered listener stays reachable for the whole test.
   */
  private final SuspendResumeListener listener = event -> events.add(event.eventType);

  @Test
  public void startRegistersActivityAndViewAndLifecycleReachesListeners() {
    LoaderAPI.addSuspendResumeListener(listener);
    final ActivityController<LoaderActivity> app = Robolectric.buildActivity(LoaderActivity.class).setup();
    final ViewGroup content = app.get().findViewById(android.R.id.content);
    assertSame(app.get(), LoaderAPI.getActivity());
    assertSame(content.getChildAt(0), LoaderAPI.getMainView());

    // setup() already resumed the activity and sent a RESUME, which this drops.
    events.clear();
    // stop sends no event, so these five steps give four events.
    app.pause().resume().pause().stop().destroy();
    assertEquals(Arrays.asList(EventType.SUSPEND, EventType.RESUME, EventType.SUSPEND, EventType.SHUTDOWN), events);
    assertNull(LoaderAPI.getActivity());
    assertNull(LoaderAPI.getMainView());
  }
}
