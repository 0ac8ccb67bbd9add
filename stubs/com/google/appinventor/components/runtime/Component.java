// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime;

/**
 * Empty here; App Inventor's Component declares methods and constants.
 */
public interface Component {
}
