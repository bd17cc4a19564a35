/*
 * Reports whether the device is at least API 33, or runs a level-32 pre-release build whose
 * codename sorts at or after "Tiramisu".
 */
package unnamed

import android.os.Build
import android.os.ext.SdkExtensions
import androidx.annotation.ChecksSdkIntAtLeast
import java.util.Locale

object BuildCompat{

    /**
     * Compares codenames in upper case by plain string order. "UPSIDEDOWNCAKE" therefore passes
     * for "Tiramisu", since U sorts after T. A release build reports "REL" and never passes.
     */
    fun isPreReleaseAtLeast(codename: String, buildCodename: String): Boolean {
        return "REL" != buildCodename &&
            buildCodename.uppercase(Locale.ROOT).compareTo(codename.uppercase(Locale.ROOT)) >= 0
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.TIRAMISU)
    fun isAtLeastTiramisu(): Boolean {
        // The codename check only applies to level 32, so a level-31 preview never counts as
        // Tiramisu.
        return (Build.VERSION.SDK_INT >= 33 ||
            Build.VERSION.SDK_INT >= 32 && isPreReleaseAtLeast(
                "Tiramisu",
                Build.VERSION.CODENAME
            )
        )
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(30)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(31)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(33)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SdkExtensions.getExtensionVersion(1000000)
        }
    }

}
