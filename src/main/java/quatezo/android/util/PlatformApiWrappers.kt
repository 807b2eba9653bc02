/*
 * Each function takes the receiving object first and hands the other arguments to one member call
 * on it, returning that call's result unchanged, so there is no shared state or required call
 * order.
 */
package quatezo.android.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.telecom.Connection

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import java.util.concurrent.Executor

import quatezo.android.app.MobileClientApp
import quatezo.android.connectivity.NetworkSchedulerService
import quatezo.android.navigation.MainPhoneActivity
import quatezo.android.ui.EditTextSelectable
import quatezo.android.voip.C5Connection

// Static wrappers that forward single platform API calls to their receivers.
object PlatformApiWrappers {
    @JvmStatic
    fun getDrawable(mainPhoneActivity: MainPhoneActivity, id: Int): Drawable? {
        return mainPhoneActivity.getDrawable(id)
    }

    /**
     * Turns a Connection state constant such as Connection.STATE_ACTIVE into its readable name,
     * handy for logs.
     */
    @JvmStatic
    fun stateToString(state: Int): String {
        return Connection.stateToString(state)
    }

    @JvmStatic
    fun getMainExecutor(mobileClientApp: MobileClientApp): Executor {
        return mobileClientApp.getMainExecutor()
    }

    @JvmStatic
    fun setShowWhenLocked(appCompatActivity: AppCompatActivity, show: Boolean) {
        appCompatActivity.setShowWhenLocked(show)
    }

    /**
     * The returned Intent is the first matching sticky broadcast, or null if there is none.
     */
    @JvmStatic
    fun registerReceiver(networkSchedulerService: NetworkSchedulerService, broadcastReceiver: BroadcastReceiver, intentFilter: IntentFilter): Intent? {
        return networkSchedulerService.registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so pair
     * each call with one earlier registerReceiver.
     */
    @JvmStatic
    fun unregisterReceiver(networkSchedulerService: NetworkSchedulerService, broadcastReceiver: BroadcastReceiver) {
        networkSchedulerService.unregisterReceiver(broadcastReceiver)
    }

    @JvmStatic
    fun setShowSoftInputOnFocus(editTextSelectable: EditTextSelectable, show: Boolean) {
        editTextSelectable.setShowSoftInputOnFocus(show)
    }

    /**
     * The int is a whole bitmask that replaces the previous properties, so callers must combine
     * the flags themselves; setConnectionCapabilities works the same way.
     */
    @JvmStatic
    fun setConnectionProperties(c5Connection: C5Connection, properties: Int) {
        c5Connection.setConnectionProperties(properties)
    }

    /**
     * Returns null when cls is not a system service class.
     */
    @JvmStatic
    fun getSystemService(mobileClientApp: MobileClientApp, cls: Class<*>): Any? {
        return mobileClientApp.getSystemService(cls)
    }

    @JvmStatic
    fun setAudioModeIsVoip(c5Connection: C5Connection, isVoip: Boolean) {
        c5Connection.setAudioModeIsVoip(isVoip)
    }

    /**
     * ClassValue computes the value for cls on the first get and then returns the cached value.
     */
    @JvmStatic
    fun getClassValue(classValue: ClassValue<*>, cls: Class<*>): Any? {
        return classValue.get(cls)
    }

    /**
     * str is a permission name.
     */
    @JvmStatic
    fun shouldShowRequestPermissionRationale(fragmentActivity: FragmentActivity, str: String): Boolean {
        return fragmentActivity.shouldShowRequestPermissionRationale(str)
    }

    @JvmStatic
    fun setTurnScreenOn(appCompatActivity: AppCompatActivity, turnOn: Boolean) {
        appCompatActivity.setTurnScreenOn(turnOn)
    }

    @JvmStatic
    fun setConnectionCapabilities(c5Connection: C5Connection, capabilities: Int) {
        c5Connection.setConnectionCapabilities(capabilities)
    }
}
