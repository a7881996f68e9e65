package io.flutter.plugins.firebase.functions;

import java.util.concurrent.Callable;

public final class d_2 implements Callable {
  public static final d_2 o = new d_2();

  private d_2() {
  }

  /**
   * Always returns null. The read forces the plugin class to initialize.
   */
  @Override
  public final Object call() {
    // Reads the plugin's static field; the value itself is not used.
    int ignored = FlutterFirebaseFunctionsPlugin.o;
    return null;
  }
}
