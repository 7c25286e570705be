/*
 * Describes one download: file name, description, source URL and optional SHA-256.
 */
package com.calrivik.library.downloadservice

data class DownloadSpec(@JvmField val fileName: String, val description: String, val url: String, val sha256: String?)
