/*
 * Drives TaifunBilling under Robolectric the way a screen's blocks would. install registers a
 * billing service object so that binding to Play's billing intent reaches it. run then builds a
 * Screen activity and feeds it the comma-separated calls from the calls system property.
 * Screen.call finds a public TaifunBilling method by name and argument count, invokes it with
 * string arguments, and idles the main looper until an event is printed or an activity is started.
 * Events reach the screen through dispatchEvent, which prints them and keeps them in printed, the
 * list the tests read back.
 */
package com.cyreza;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the extension as App Inventor and a phone do: a screen creates TaifunBilling, its blocks call the
 * component by name, and the stand-in for Google Play's billing service answers.
 * Run: mvn test -Dtest=BillingExample -Dcalls=Initialize:KEY:MERCHANT,ProductDetails:coins
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

	/** An App Inventor screen holding the component; it prints each event and each screen that is started. */
	public static class Screen extends Form {
		/**
		 * Grows across calls until a test clears it; call compares its size before and after a
		 * call to tell whether an event arrived.
		 */
		final List<String> printed = new ArrayList<String>();
		TaifunBilling billing;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The component is made with this screen as its form, so the events it raises come
			// back through dispatchEvent below.
			billing = new TaifunBilling(this);
		}

		@Override
		public void dispatchEvent(Component component, String eventName, Object[] args) {
			String list = Arrays.toString(args);
			// Arrays.toString gives "[true, [], []]"; cutting the brackets prints
			// "OwnItemsLoaded(true, [], [])", and an event with no arguments prints "Name()".
			print(eventName + "(" + list.substring(1, list.length() - 1) + ")");
		}

		void print(String line) {
			System.out.println(line);
			printed.add(line);
		}

		/** Runs a call such as ProductDetails:coins on the component by name, then waits, bounded, for what it raises. */
		void call(String call) throws Exception {
			// Every argument stays a String, so invoking a method with a non-String parameter
			// throws IllegalArgumentException. An empty call splits to {""}, which matches no
			// method and only drains started screens.
			String[] args = call.split(":");
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			for (Method method : TaifunBilling.class.getMethods()) {
				// Matches on name and parameter count alone, and the loop does not stop, so every
				// overload that fits is invoked in turn.
				if (method.getName().equals(args[0]) && method.getParameterTypes().length == args.length - 1) {
					int seen = printed.size();
					// copyOfRange keeps only the arguments: "Initialize:KEY:MERCHANT" gives
					// {"KEY", "MERCHANT"}.
					Object result = method.invoke(billing, (Object[]) Arrays.copyOfRange(args, 1, args.length));
					if (method.getReturnType() != void.class) {
						// A getter or function with a result prints it, e.g. "ReadyToPurchase
						// false".
						print(args[0] + " " + result);
					}
					// At most 200 rounds of 25 ms, so at least 5 seconds when nothing happens.
					// Sleeping between idles lets work on other threads post back to the main
					// looper.
					for (int i = 0; i < 200 && printed.size() == seen && app.peekNextStartedActivity() == null; i++) {
						shadowOf(Looper.getMainLooper()).idle();
						Thread.sleep(25);
					}
				}
			}
			// getNextStartedActivity removes each intent, so a purchase screen is printed once and
			// not carried into the next call; sku and type are the extras the stub's getBuyIntent
			// puts there.
			for (Intent started; (started = app.getNextStartedActivity()) != null; ) {
				print("Purchase screen(" + started.getStringExtra("sku") + ", " + started.getStringExtra("type") + ")");
			}
		}
	}

	/** Puts the stand-in for Google Play's billing service on the device, selling what the listing file holds. */
	static InAppBillingService install(String listing) throws Exception {
		// Robolectric resolves and binds this intent only to what is registered below, so both
		// registrations are needed: one resolves it to a service, the other hands back this object
		// on bindService.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = "com.android.vending";
		resolveInfo.serviceInfo.name = "InAppBillingService";
		// A missing file throws NoSuchFileException, and text that is not a JSON array throws
		// JSONException from the service's constructor.
		InAppBillingService service = new InAppBillingService(RuntimeEnvironment.getApplication(), new String(Files.readAllBytes(Paths.get(listing)), "UTF-8"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	static boolean bound() {
		// Counts connections to any service, not only billing.
		return !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty();
	}

	@Test
	public void run() throws Exception {
		install(System.getProperty("listing", "stubs/listing.json"));
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		// Without a calls property the split yields one empty call, which invokes nothing.
		for (String call : System.getProperty("calls", "").split(",")) {
			screen.get().call(call);
		}
		// Destroying runs the screen's onDestroy listeners before the binding is checked below.
		screen.destroy();
		System.out.println("Billing service bound: " + bound());
	}
}
