/*
 * Registers a Firebase app for this SDK, or reuses one already registered. The app is matched by
 * its application ID and created from fixed options, with the sender ID taken from
 * ProjectNumberProvider. A process-wide singleton caches the result, and LOCK guards both the
 * singleton and the cached app field. Callers use getOrInitApp for the cached app or initApp to
 * force a fresh lookup.
 */
package jp.evvetro.android.notification.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import jp.evvetro.android.constants.ProjectNumberProvider

class PPFirebaseAppManager private constructor() {
    companion object {
        private val LOCK = Any()
        private var mInstance: PPFirebaseAppManager? = null

        /**
         * Creates the singleton lazily under the same LOCK that guards the cached app.
         */
        fun getInstance(): PPFirebaseAppManager {
            synchronized(LOCK) {
                if (mInstance == null) {
                    mInstance = PPFirebaseAppManager()
                }
                return mInstance as PPFirebaseAppManager
            }
        }

        private fun getAppId(): String {
            val appId = "YOUR_FIREBASE_APPLICATION_ID"
            return appId
        }

        /**
         * Searches every registered app before creating one, so repeated calls return the app
         * registered earlier instead of initializing a second one.
         */
        @JvmStatic
        fun initFirebaseApp(context: Context): FirebaseApp {
            var retApp: FirebaseApp? = null
            val apps = FirebaseApp.getApps(context.applicationContext)
            for (storedApp in apps) {
                if (storedApp == null) {
                    continue
                } else if (getAppId() == storedApp.getOptions().getApplicationId()) {
                    retApp = storedApp
                    break
                }
            }

            if (null == retApp) {
                val firebaseOptions = FirebaseOptions.Builder()
                    .setApplicationId(getAppId())
                    .setProjectId("prd-fcm")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setGcmSenderId(ProjectNumberProvider.getProjectNumber())
                    .build()
                // A default app already exists, so ours is registered under its own name
                retApp = if (apps.size > 0) {
                    // Registering under a fixed name keeps an app the host created from being
                    // replaced as the default.
                    FirebaseApp.initializeApp(context.applicationContext, firebaseOptions, "ppsdk.firebaseapp")
                } else {
                    FirebaseApp.initializeApp(context.applicationContext, firebaseOptions)
                }
            }
            return retApp!!
        }
    }

    private var app: FirebaseApp? = null

    /**
     * Runs the lookup only on the first call and returns the cached app after that.
     */
    fun getOrInitApp(context: Context): FirebaseApp {
        synchronized(LOCK) {
            if (null == app) {
                app = initFirebaseApp(context)
            }
            return app as FirebaseApp
        }
    }

    /**
     * Always repeats the lookup and overwrites the cached app, even when one is already stored.
     */
    fun initApp(context: Context) {
        synchronized(LOCK) {
            app = initFirebaseApp(context)
        }
    }
}
