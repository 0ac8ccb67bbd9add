// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** A screen: an Activity that is its own container and receives its components' events. */
public class Form extends Activity implements ComponentContainer {
	private final List<OnDestroyListener> onDestroyListeners = new ArrayList<OnDestroyListener>();

	public Form $form() {
		return this;
	}

	public Activity $context() {
		return this;
	}

	public void registerForOnDestroy(OnDestroyListener listener) {
		onDestroyListeners.add(listener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (OnDestroyListener listener : onDestroyListeners) {
			listener.onDestroy();
		}
	}

	/** The screen's event blocks: a screen overrides this to handle its components' events. */
	public void dispatchEvent(Component component, String eventName, Object[] args) {
	}
}
