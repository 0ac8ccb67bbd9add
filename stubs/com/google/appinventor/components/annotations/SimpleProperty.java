// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.annotations;

public @interface SimpleProperty {
	PropertyCategory category();
	String description();
}
