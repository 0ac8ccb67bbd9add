// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime;

/**
 * App Inventor's interface also declares methods to add and size children.
 */
public interface ComponentContainer {
	Form $form();

	android.app.Activity $context();
}
