package com.android.hwcamera;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the GPS and network providers while recording is on, so a picture can carry where it was
 * taken, and tells the listener whether a GPS signal is there.
 */
public class LocationManager {
    private static final String TAG = "LocationManager";

    public interface Listener {
        public void showGpsOnScreenIndicator(boolean hasSignal);

        public void hideGpsOnScreenIndicator();
    }

    private final Context mContext;
    private final Listener mListener;
    private android.location.LocationManager mLocationManager;
    private boolean mRecordLocation;

    private final LocationProvider[] mLocationListeners = new LocationProvider[] {
            new LocationProvider(android.location.LocationManager.GPS_PROVIDER),
            new LocationProvider(android.location.LocationManager.NETWORK_PROVIDER)
    };

    public LocationManager(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /** The best fix known: GPS first, then network; null when there is none. */
    public Location getCurrentLocation() {
        if (!mRecordLocation) return null;
        for (LocationProvider provider : mLocationListeners) {
            Location l = provider.current();
            if (l != null) return l;
        }
        return null;
    }

    /** Whether the device's GPS provider is switched on. */
    public boolean getGpsState(ContentResolver resolver) {
        return systemLocationManager().isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    private android.location.LocationManager systemLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager)
                    mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    public void recordLocation(boolean recordLocation) {
        if (mRecordLocation != recordLocation) {
            mRecordLocation = recordLocation;
            if (recordLocation) {
                startReceivingLocationUpdates();
            } else {
                stopReceivingLocationUpdates();
            }
        }
    }

    private void startReceivingLocationUpdates() {
        for (LocationProvider provider : mLocationListeners) {
            try {
                systemLocationManager().requestLocationUpdates(provider.mProvider, 1000, 0F, provider);
            } catch (SecurityException | IllegalArgumentException e) {
                Log.i(TAG, "provider " + provider.mProvider + " unavailable: " + e.getMessage());
            }
        }
        if (mListener != null) mListener.showGpsOnScreenIndicator(false);
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            for (LocationProvider provider : mLocationListeners) {
                mLocationManager.removeUpdates(provider);
                provider.mValid = false;
            }
        }
        if (mListener != null) mListener.hideGpsOnScreenIndicator();
    }

    private class LocationProvider implements LocationListener {
        private final Location mLastLocation;
        private final String mProvider;
        private boolean mValid = false;

        LocationProvider(String provider) {
            mProvider = provider;
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
                return;
            }
            if (mListener != null && mRecordLocation
                    && android.location.LocationManager.GPS_PROVIDER.equals(mProvider)) {
                mListener.showGpsOnScreenIndicator(true);
            }
            mLastLocation.set(newLocation);
            mValid = true;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            mValid = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (status != android.location.LocationProvider.AVAILABLE) {
                mValid = false;
                if (mListener != null && mRecordLocation
                        && android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
                    mListener.showGpsOnScreenIndicator(false);
                }
            }
        }

        Location current() {
            return mValid ? mLastLocation : null;
        }
    }
}
