/*
 * The host's part of the app's start: a device creates the content providers of the manifest when it
 * starts the app, before any activity; Robolectric only creates them when they are first asked for.
 * This application (robolectric.properties names it for the tests and the start) creates them as
 * the device would, so the providers that keep the app's context are there from the start.
 */
package stubs.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

public class HostApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Any failure here, even one provider class that cannot load, throws from onCreate and
			// fails the test before it runs.
			ProviderInfo[] providers = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
			for (ProviderInfo provider : providers) {
				Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
			}
		} catch (Exception e) {
			throw new IllegalStateException("the manifest's providers could not be created", e);
		}
	}
}
