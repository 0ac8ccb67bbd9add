// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.annotations;

public @interface DesignerComponent {
	int version();
	/**
	 * Has no default in this stub, so every use must give it, unlike App Inventor, which defaults
	 * it to "".
	 */
	String description();
	com.google.appinventor.components.common.ComponentCategory category();
	boolean nonVisible();
	String iconName();
}
