/*
 * Holds the observer list that DeeplinkNotifyTask walks, along with a Handler bound to the main
 * looper.
 */
package io.selvedex.sdk.component;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class DeeplinkNotifier {
	public List observers = new ArrayList();
	public Handler handler;

	DeeplinkNotifier() {
		this.handler = new Handler(Looper.getMainLooper());
	}
}
