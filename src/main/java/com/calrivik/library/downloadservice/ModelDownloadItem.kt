/*
 * Holds one model download's URL, file name, description and optional SHA-256 digest.
 */
package com.calrivik.library.downloadservice

data class ModelDownloadItem(
    val url: String,
    val fileName: String,
    val description: String,
    val sha256: String?
)
