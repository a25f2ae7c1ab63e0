package mp.ott.main

import android.os.Build
import android.os.StrictMode
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class TheMainApplication : android.support.multidex.MultiDexApplication() {
    private var requestQueue: RequestQueue? = null

    override fun onCreate() {
        super.onCreate()
        disableFileUriExposure()
    }

    /**
     * Built from the application context on the first call and returned on later calls, so callers
     * share one queue.
     */
    fun getRequestQueue(): RequestQueue {
        if (requestQueue==null)
            requestQueue = Volley.newRequestQueue(applicationContext)
        return requestQueue!!
    }

    // On API 24+ lets file:// URIs leave the app without a FileUriExposedException
    private fun disableFileUriExposure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            // Found by reflection because this StrictMode method is not in the public SDK; a
            // failure is only logged.
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
