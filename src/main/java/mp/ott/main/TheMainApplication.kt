package mp.ott.main

import android.os.Build
import android.os.StrictMode
import com.b.a.a.n
import com.b.a.o

class TheMainApplication : android.support.d.b() {
    private var component: o? = null

    override fun onCreate() {
        super.onCreate()
        disableFileUriExposure()
    }

    /**
     * Built on the first call and cached, so every later call returns the same instance.
     */
    fun getComponent(): o {
        if (component==null)
            component = n.a(applicationContext)
        return component!!
    }

    // On API 24+ lets file:// URIs leave the app without a FileUriExposedException
    private fun disableFileUriExposure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            // Called through reflection; any failure is only logged and startup continues.
            StrictMode::class.java.getMethod("disableDeathOnFileUriExposure").invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
