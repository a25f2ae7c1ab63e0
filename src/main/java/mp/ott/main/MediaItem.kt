package mp.ott.main

import java.io.Serializable

/**
 * Serializable so ItemOptionsDialog can pass it through its argument Bundle.
 */
class MediaItem : Serializable {
    var streamUrl: String? = null
    var title: String? = null
    var artist: String? = null
    var album: String? = null
    var artwork: String? = null
    var link: String? = null
}
