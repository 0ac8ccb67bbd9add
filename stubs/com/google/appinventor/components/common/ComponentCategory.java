// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.common;

/**
 * Only EXTENSION here; App Inventor's enum also lists its built-in palette categories.
 */
public enum ComponentCategory {
	EXTENSION
}
