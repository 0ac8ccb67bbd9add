// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime;

/**
 * Returns nothing and reaches only nonvisible components' screens; App Inventor's returns whether
 * a handler ran.
 */
public class EventDispatcher {
	/** Hands the event to the screen of the component that raised it. */
	public static void dispatchEvent(Component component, String eventName, Object... args) {
		((AndroidNonvisibleComponent) component).form.dispatchEvent(component, eventName, args);
	}
}
