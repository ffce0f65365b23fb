package zenvilor.com.skymdm.skyserver

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.devicePolicyManager

import zenvilor.com.skymdm.DeviceAdminReceiver
import zenvilor.com.skymdm.MyApplication
import zenvilor.com.skymdm.common.Util
import zenvilor.com.skymdm.db.LocationTable
import zenvilor.com.skymdm.db.SkyDatabase
import zenvilor.com.skymdm.skyserver.Util as SkyUtil

/**
 * Location tracking of the device owner. startTrack stores every fix in the location table, which
 * UploadLocationWorker uploads; onTimeTrack collects fixes for a while and uploads them at once
 * (cmdGetLocation). lastLocationData is the newest fix seen by either, and tags device events.
 */
object LocationService {
    private val TAG = MyApplication.TAG + "LocationService-->{}"

    val TEMPLATE_VERSION = 1

    /**
     * Null until the first fix arrives.
     */
    var lastLocationData: Location? = null
        private set

    private val locationManager: LocationManager
        get() = MyApplication.applicationContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * GPS first, then the network provider, as far as the device has them.
     */
    private fun trackProviders(): List<String> {
        val all = locationManager.allProviders
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { all.contains(it) }
    }

    /**
     * One record of a location upload: latitude, longitude, provider, time, altitude, speed.
     */
    fun toRecord(latitude: Double?, longitude: Double?, provider: String?, time: Long,
                 altitude: Double?, speed: Float): Array<Any> {
        return arrayOf(latitude.toString(), longitude.toString(), provider ?: "", time, altitude.toString(), speed)
    }

    private val trackListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocationData = location
            val dao = SkyDatabase.getDatabase(MyApplication.applicationContext()).locationDao()
            Thread {
                dao.insertLocation(
                    LocationTable(location.provider, location.latitude, location.longitude, location.time,
                        location.altitude, location.speed)
                )
            }.start()
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    fun checkGPS(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Turns location on through the device owner: with highAccuracy from GPS and network, else from
     * the device sensors alone. From Android 11 the mode can't be chosen, only switched on.
     */
    fun openGPS(highAccuracy: Boolean) {
        val context = MyApplication.applicationContext()
        val admin = DeviceAdminReceiver.getComponentName(context)
        Util.getlogger().info(TAG, "openGPS highAccuracy: $highAccuracy")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.devicePolicyManager.setLocationEnabled(admin, true)
        } else {
            val mode = if (highAccuracy) Settings.Secure.LOCATION_MODE_HIGH_ACCURACY else Settings.Secure.LOCATION_MODE_SENSORS_ONLY
            context.devicePolicyManager.setSecureSetting(admin, Settings.Secure.LOCATION_MODE, mode.toString())
        }
    }

    /**
     * Replaces any running track with one at these intervals (milliseconds, meters).
     */
    @SuppressLint("MissingPermission")
    fun startTrack(minTime: Long, minDistance: Float) {
        Util.getlogger().info(TAG, "startTrack minTime: $minTime, minDistance: $minDistance")
        val manager = locationManager
        manager.removeUpdates(trackListener)
        try {
            for (provider in trackProviders()) {
                manager.requestLocationUpdates(provider, minTime, minDistance, trackListener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            Util.getlogger().error(TAG, "startTrack: no location permission", e)
        }
    }

    /**
     * Collects fixes for requestDelay seconds, then uploads them in one DeviceLocation under the
     * command's msgId. Without any fix the upload reports status 0.
     */
    @SuppressLint("MissingPermission")
    fun onTimeTrack(minTime: Long, minDistance: Float, requestDelay: Long, msgId: String = "") {
        Util.getlogger().info(TAG, "onTimeTrack minTime: $minTime, minDistance: $minDistance, delay: $requestDelay, msgId: $msgId")
        val manager = locationManager
        val records = ArrayList<Location>()
        val beginTime = System.currentTimeMillis()
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                lastLocationData = location
                records.add(location)
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        try {
            for (provider in trackProviders()) {
                manager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            Util.getlogger().error(TAG, "onTimeTrack: no location permission", e)
        }
        Handler(Looper.getMainLooper()).postDelayed({
            manager.removeUpdates(listener)
            uploadLocation(msgId, beginTime, System.currentTimeMillis(), records)
        }, requestDelay * 1000)
    }

    private fun uploadLocation(msgId: String, beginTime: Long, endTime: Long, records: List<Location>) {
        val location = records.map {
            toRecord(it.latitude, it.longitude, it.provider, it.time, it.altitude, it.speed)
        }.toTypedArray<Any>()
        val status = if (records.isEmpty()) 0 else 1
        val errMsg = if (records.isEmpty()) "no location data" else ""
        val body = SkyModels.DeviceLocation(msgId, status, errMsg, beginTime, endTime, records.size,
            TEMPLATE_VERSION, location)
        SkyApiService.instance.uploadDeviceLocation(Config.info.enrollResponse.skyDeviceId, body)
            .subscribeOn(Schedulers.io())
            .subscribe({
                Util.getlogger().debug(TAG, "uploadLocation success, records: ${records.size}")
            }, { e ->
                SkyUtil.isApiTokenExpired(SkyUtil.getSkyErrorResponse(e))
                Util.getlogger().error(TAG, "uploadLocation: " + SkyUtil.convertSkyApiOnErrorObjectToStr(e))
            })
    }
}
