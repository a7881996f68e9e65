package io.flutter.plugins.firebase.inappmessaging;

/**
 * Stand-in for an outside plugin class (a Flutter Firebase plugin) that no registry serves: only
 * the static field the callables in this package read. Compiled for the build and tests, not shipped.
 */
public class FirebaseInAppMessagingPlugin {
    public static int o;
}
