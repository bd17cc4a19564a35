package com.app.chromux.utils

import android.Manifest

object PermissionHelper {

    /**
     * The text of the media screen's permission dialog: one line for each permission it still
     * needs, saying what the permission lets the screen show.
     */
    fun buildPermissionExplanation(permissions: List<String>): String {
        // One line per entry, in input order; duplicates repeat.
        val lines = permissions.map { permission ->
            when (permission) {
                Manifest.permission.READ_MEDIA_AUDIO -> "• Music: to list the songs on this device"
                Manifest.permission.READ_MEDIA_VIDEO -> "• Videos: to list the videos on this device"
                Manifest.permission.READ_MEDIA_IMAGES -> "• Photos: to list the photos on this device"
                // Any other permission shows its last name part: "android.permission.CAMERA" gives
                // "• CAMERA".
                Manifest.permission.READ_EXTERNAL_STORAGE -> "• Storage: to list the music, videos and photos on this device"
                else -> "• ${permission.substringAfterLast('.')}"
            }
        }
        // An empty list leaves only the heading and a blank line.
        return "Chromux needs access to your media to show it here:\n\n" + lines.joinToString("\n")
    }
}
