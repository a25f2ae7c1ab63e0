/*
 * Volley error listener that ignores every request failure without reacting.
 */
package mp.ott.main

import com.android.volley.Response
import com.android.volley.VolleyError

internal object SilentErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Errors are ignored
    }
}
