// Stand-in for App Inventor's runtime.
package com.google.appinventor.components.runtime.util;

public class AsynchUtil {
	public static void runAsynchronously(Runnable runnable) {
		new Thread(runnable).start();
	}
}
