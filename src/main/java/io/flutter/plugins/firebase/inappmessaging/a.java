package io.flutter.plugins.firebase.inappmessaging;

import java.util.concurrent.Callable;

public final class a implements Callable {
  public static final a o = new a();

  private a() {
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
