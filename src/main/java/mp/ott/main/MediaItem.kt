/*
 * Serializable holder for one media entry's artist, title and links, so it can travel in a Bundle.
 */
package mp.ott.main

import java.io.Serializable

class MediaItem : Serializable {
    var artist: String? = null
    var title: String? = null
    var playLink: String? = null
    var acquireLink: String? = null
    var licenseLink: String? = null
    var link: String? = null
}
