/*
 * Serializable record of one stored download, whose path can only be set inside the class.
 */
package mp.ott.main

import java.io.Serializable

class DownloadResult : Serializable {
    var url: String? = null
    var title: String? = null
    var artist: String? = null
    var timestamp: Long? = null
    var path: String? = null
        private set
}
