/*
 * Keeps one process-wide LocationManager and listener in a companion object, so any caller can
 * read the latest GPS fix from lastLocation. checkPermission tests location permission and can
 * request it. startLocation registers the shared listener for GPS updates, and each update
 * overwrites lastLocation. lastLocation stays null until the first update arrives.
 */
package com.app.revenda.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log

/**
 * The instance only holds a context; all behaviour lives in the companion and is called without an
 * instance.
 */
class LocationHelper(var context: Context) {

    companion object {
        private var locationManager: LocationManager? = null

        /**
         * Written only by the listener callback; readers get null before the first fix.
         */
        var lastLocation: Location? = null

        /**
         * The request code passed to requestPermissions; the activity's onRequestPermissionsResult
         * receives it back to recognise this request.
         */
        const val MY_PERMISSION_LOCATION = 666

        private val locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lastLocation = location
            }

            // Status and provider on/off events are ignored, so lastLocation keeps its last value
            // when GPS is turned off.
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

            }

            override fun onProviderEnabled(provider: String) {

            }

            override fun onProviderDisabled(provider: String) {

            }
        }

        /**
         * Returns false only when both fine and coarse permission are missing, so coarse alone
         * counts as granted. The request is asynchronous: false is returned even if the user
         * grants it afterwards. Requesting needs the context to be an Activity.
         */
        fun checkPermission(context: Context, requestPermission:Boolean = true):Boolean{
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if(requestPermission) {
                    ActivityCompat.requestPermissions(context as Activity, listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).toTypedArray(), MY_PERMISSION_LOCATION)
                }
                return false
            }else{
                return true
            }
        }

        @SuppressLint("MissingPermission")
        fun startLocation(context: Context) {
            try {
                // The result is ignored and nothing is requested. Without permission,
                // requestLocationUpdates throws a SecurityException, which the catch below
                // absorbs.
                checkPermission(context, false)
                locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                // Location turned off: open the system location settings
                if (Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) == 0) {
                    // Updates are still requested right after this, without waiting for the user
                    // to come back from settings.
                    context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }

                // GPS updates are gated on the GPS feature. They come every 300000 ms
                // (5 minutes) with no minimum distance.
                if(hasGps(context)){
                    locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        300000, 0.0f, locationListener)
                }
            }catch(e: Exception){
                // Any exception in the block lands here with this same message.
                Log.d("LocationHelper", "Security Exception, no location available")
            }
        }

        private fun hasGps(context: Context):Boolean{
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
        }

        private fun hasNetGps(context: Context):Boolean{
            return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
        }
    }

}
