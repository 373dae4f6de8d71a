/*
 * On application start, reads the AdMob application ID from the manifest metadata, stores the part
 * before the tilde as the account and starts SDK initialization on a background coroutine. A
 * missing ID, or one without a tilde, throws from onCreate, so startup fails.
 */
package app.ads.startup

import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import app.debug.isDebuggable
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class FreeAdApp: Application()  {
    override fun onCreate() {
        super.onCreate()
        val appInfo = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA);  //throws PackageManager.NameNotFoundException
        appInfo.metaData?.keySet()?.find{it == "com.google.android.gms.ads.APPLICATION_ID" }?.let {
            appInfo.metaData.getString(it)
        }?.let{
            appId ->
            val account = appId.substringBefore('~')
            if(account == appId) {
                throw IllegalStateException("Illegal Admod APP ID (no tilde)")
            }
            adMobAccount = account
            // Initialization runs on the IO dispatcher so onCreate does not wait; isInitialized
            // turns true only after MobileAds.initialize returns.
            GlobalScope.launch(Dispatchers.IO) {
                val startTime = System.currentTimeMillis()
                MobileAds.initialize(this@FreeAdApp, appId)
                isInitialized = true
                if (isDebuggable(this@FreeAdApp)) {
                    val elapsed = System.currentTimeMillis() - startTime
                    Log.d("Larkspur", "SDK initialization took $elapsed ms")
                }
            }
            if (isDebuggable(this)) {
                Log.d("Larkspur", "App Created")
            }
        }?: run {
            // Reached when the metadata bundle, the key or its string value is null.
            throw IllegalStateException("Admod App ID not found in the manifest!")
        }
    }

    companion object {
        private lateinit var adMobAccount: String

        private var isInitialized = false


        /**
         * Calling this before onCreate has stored the account throws
         * UninitializedPropertyAccessException, because the field is lateinit.
         */
        fun getAdMobAccount(): String {
            return adMobAccount
        }
    }
}
