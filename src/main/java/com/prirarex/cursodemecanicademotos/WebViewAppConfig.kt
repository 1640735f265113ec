package com.prirarex.cursodemecanicademotos

/**
 * In IMAGE_TYPES, (?i) makes each pattern case-insensitive, so ".PNG" or ".JPEG" paths match too.
 */
object WebViewAppConfig {

    // links (or parts of them) that open in the external browser instead of the web view
    val LINKS_OPENED_IN_EXTERNAL_BROWSER = arrayOf(
        "publisher.example/tienda"
    )

    // regular expressions of the image URLs (without query) that can be shared
    val IMAGE_TYPES = arrayOf(
        "(?i).+\\.png",
        "(?i).+\\.jpe?g",
        "(?i).+\\.gif"
    )

    // number of launches before the rate prompt shows
    const val RATE_COUNTER = 5
}
