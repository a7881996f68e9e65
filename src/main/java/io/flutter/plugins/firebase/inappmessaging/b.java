package io.flutter.plugins.firebase.inappmessaging;

import java.util.concurrent.Callable;

public final class b implements Callable {
  public static final b o = new b();

  private b() {
  }

  /**
   * Always returns null. The read forces the plugin class to initialize.
   */
  @Override
  public final Object call() {
    // Reads the plugin's static field; the value itself is not used.
    int ignored = FirebaseInAppMessagingPlugin.o;
    return null;
  }
}
