/*
 * Holds a banner's ID and an optional size, which is null unless given.
 */
package com.telriro.ads.config

data class BannerConfig(val banner_id: String, val size: PHAdSize? = null)
