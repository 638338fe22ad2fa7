/*
 * Looks up a location when the object is built, using the caller's context rather than the
 * service's own. fetchLocation first checks for fine or coarse permission and records which of the
 * GPS and network providers are on. It then reads the network provider's last known fix and, only
 * if location is still null, the GPS provider's. Before each read it registers this object for
 * updates. Any exception is logged, and the location field, possibly null, is returned.
 */
package app.frame.task;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import common.text.StringUtil;

public class LocationService extends Service implements LocationListener
{
	public boolean gpsEnabled = false;
	public boolean networkEnabled = false;

	public boolean locating = false;

	public LocationManager locationManager;

	public Location location;

	public Context context;

	/**
	 * onBind returns null, so clients cannot bind to this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@SuppressLint("MissingPermission")
	public Location fetchLocation()
	{
		try
		{
			// Either fine or coarse permission is enough. With neither, nothing is read and
			// location keeps whatever it held before.
			boolean canGetLocation = (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat
					.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

			if (canGetLocation)
			{
				locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if (gpsEnabled || networkEnabled)
				{
					this.locating = true;

					// The network provider comes first: a non-null fix from it makes the GPS
					// branch below skip its read.
					if (networkEnabled)
					{
						location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						// Asks for updates at most every 60000 ms (one minute) or every 10 m
						// moved. The first one ends the request (onLocationChanged) and only
						// renews the last known location, so location reflects only this call.
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, this);
						if (locationManager != null)
						{
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (location != null)
							{
								location.getLatitude();
								location.getLongitude();
							}
						}
					}
				}

				// location is a field, so on a repeat call an earlier fix also keeps this GPS
				// branch from running.
				if (gpsEnabled)
				{
					if (location == null)
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
						if (locationManager != null)
						{
							location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location != null)
							{
								location.getLatitude();
								location.getLongitude();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("GpsTrackerListener", StringUtil.builder(">>>>>>>>>>>>>>>>>>>>GPS ERROR: ").append(e.toString()).toString());
		}
		return location;
	}

	/**
	 * Runs a lookup immediately, so callers read the result from the location field after
	 * construction.
	 */
	public LocationService(Context context)
	{
		this.context = context;
		fetchLocation();
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// removeUpdates cancels every request this object registered, network and GPS alike, and
		// the delivered fix is never stored.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider)
	{

	}

	@Override
	public void onProviderEnabled(String provider)
	{

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}

}
