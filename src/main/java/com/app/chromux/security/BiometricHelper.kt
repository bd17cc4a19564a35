/*
 * Wraps the androidx BiometricPrompt so callers can run a biometric check and receive plain
 * success, error or failure callbacks. Construction creates the manager, a main-thread executor,
 * one prompt bound to the activity and a default prompt description. Each authenticate call stores
 * the caller's callback and checks availability with canAuthenticate(BIOMETRIC_WEAK) before
 * showing the prompt. The shared prompt callback then routes every result through the handle
 * methods to whichever callback was stored last. A capability report derives its flags from the
 * same availability code, and quickAuthenticate adapts lambdas to the callback interface.
 */
package com.app.chromux.security

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import androidx.core.content.ContextCompat

class BiometricHelper(
    private val context: Context,
    private val activity: FragmentActivity
) {
    
    companion object {
        private const val TAG = "BiometricHelper"
    }
    
    /**
     * These are assigned in initializeBiometric during construction, and reading one that was
     * never assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var biometricManager: BiometricManager
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var executor: Executor
    
    /**
     * Holds only the most recent caller, so a second authenticate call replaces it and any later
     * result of an earlier prompt goes to the newer callback; it stays null until the first call,
     * and the handlers then drop results.
     */
    private var authCallback: BiometricAuthCallback? = null
    
    /**
     * onError receives terminal prompt errors and also the availability and start failures raised
     * here; onFailed reports an attempt that was not recognised while the prompt keeps running.
     */
    interface BiometricAuthCallback {
        fun onSuccess()
        fun onError(error: String)
        fun onFailed()
    }

    init {
        initializeBiometric()
    }

    private fun initializeBiometric() {
        try {
            // The main executor makes every prompt callback, and so every BiometricAuthCallback
            // method, run on the main thread.
            executor = ContextCompat.getMainExecutor(context)
            biometricManager = BiometricManager.from(context)
            
            // This single callback serves every authenticate call, so the per-call listener has to
            // be looked up through authCallback.
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    handleAuthenticationError(errorCode, errString.toString())
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    handleAuthenticationSuccess()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    handleAuthenticationFailed()
                }
            }

            biometricPrompt = BiometricPrompt(activity, executor, callback)

            // authenticateUser shows this prompt by default, and tapping its Cancel button arrives
            // as ERROR_NEGATIVE_BUTTON in handleAuthenticationError.
            promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Chromux Security")
                .setSubtitle("Use your biometric credential to unlock")
                .setDescription("Place your finger on the fingerprint sensor or look at the front camera")
                .setNegativeButtonText("Cancel")
                .setConfirmationRequired(true)
                .build()

        } catch (e: Exception) {
        }
    }

    /**
     * BIOMETRIC_WEAK accepts weak- or strong-class sensors, and any code other than
     * BIOMETRIC_SUCCESS gives false; for example, BIOMETRIC_ERROR_NONE_ENROLLED gives false.
     */
    fun isBiometricAvailable(): Boolean {
        val result = biometricManager.canAuthenticate(BIOMETRIC_WEAK)
        when (result) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                return true
            }
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                return false
            }
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                return false
            }
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                return false
            }
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {
                return false
            }
            else -> {
                return false
            }
        }
    }

    /**
     * The callback is stored before the availability check, and when biometrics are unavailable
     * onError fires synchronously and no prompt is shown.
     */
    fun authenticateUser(callback: BiometricAuthCallback) {
        this.authCallback = callback
        
        if (!isBiometricAvailable()) {
            callback.onError("Biometric authentication not available")
            return
        }
        
        try {
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            // A start failure is reported through the same onError path, with the exception
            // message appended.
            callback.onError("Failed to start authentication: ${e.message}")
        }
    }

    /**
     * This follows the same flow as authenticateUser but uses the caller's prompt, such as one
     * from createCustomPrompt; the parameter shadows the default promptInfo field.
     */
    fun authenticateWithCustomPrompt(
        promptInfo: BiometricPrompt.PromptInfo,
        callback: BiometricAuthCallback
    ) {
        this.authCallback = callback
        
        if (!isBiometricAvailable()) {
            callback.onError("Biometric authentication not available")
            return
        }
        
        try {
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            callback.onError("Failed to start authentication: ${e.message}")
        }
    }

    private fun handleAuthenticationSuccess() {
        authCallback?.onSuccess()
    }

    private fun handleAuthenticationError(errorCode: Int, errorMessage: String) {
        // Known codes map to fixed messages, while ERROR_VENDOR and unlisted codes keep the system
        // text, so a vendor error with text T becomes "Authentication error: T".
        val userFriendlyMessage = when (errorCode) {
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "Authentication was canceled"
            BiometricPrompt.ERROR_CANCELED -> "Authentication was canceled"
            BiometricPrompt.ERROR_TIMEOUT -> "Authentication timeout"
            BiometricPrompt.ERROR_LOCKOUT -> "Too many failed attempts. Try again later"
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "Biometric authentication permanently disabled"
            BiometricPrompt.ERROR_NO_SPACE -> "Not enough storage space"
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> "Biometric hardware unavailable"
            BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> "Unable to process biometric"
            BiometricPrompt.ERROR_USER_CANCELED -> "Authentication was canceled by user"
            BiometricPrompt.ERROR_VENDOR -> "Authentication error: $errorMessage"
            else -> "Authentication error: $errorMessage"
        }
        authCallback?.onError(userFriendlyMessage)
    }

    private fun handleAuthenticationFailed() {
        authCallback?.onFailed()
    }

    /**
     * The result gets the same confirmation setting as the default prompt, and it is meant to be
     * passed to authenticateWithCustomPrompt.
     */
    fun createCustomPrompt(
        title: String,
        subtitle: String,
        description: String,
        negativeButtonText: String = "Cancel"
    ): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setDescription(description)
            .setNegativeButtonText(negativeButtonText)
            .setConfirmationRequired(true)
            .build()
    }

    data class BiometricCapabilities(
        val isHardwareAvailable: Boolean,
        val isEnrolled: Boolean,
        val isAvailable: Boolean,
        val requiresUpdate: Boolean,
        val supportedTypes: List<BiometricType>
    ) {
        /**
         * The checks run in priority order. Built by getBiometricCapabilities from one code,
         * BIOMETRIC_ERROR_NONE_ENROLLED leaves hardware true and enrolled false, giving "No
         * biometric credentials enrolled", and BIOMETRIC_ERROR_HW_UNAVAILABLE passes the first
         * three checks and ends at "unavailable".
         */
        fun getStatusMessage(): String {
            return when {
                !isHardwareAvailable -> "Biometric hardware not available"
                !isEnrolled -> "No biometric credentials enrolled"
                requiresUpdate -> "Security update required"
                isAvailable -> "Biometric authentication ready"
                else -> "Biometric authentication unavailable"
            }
        }
    }

    enum class BiometricType {
        FINGERPRINT, FACE, IRIS, VOICE
    }

    /**
     * Every flag comes from a single canAuthenticate(BIOMETRIC_WEAK) code, so only the flag
     * matching that code can differ from the success case.
     */
    fun getBiometricCapabilities(): BiometricCapabilities {
        val result = biometricManager.canAuthenticate(BIOMETRIC_WEAK)
        
        return BiometricCapabilities(
            isHardwareAvailable = result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE,
            isEnrolled = result != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED,
            isAvailable = result == BiometricManager.BIOMETRIC_SUCCESS,
            requiresUpdate = result == BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED,
            supportedTypes = getSupportedBiometricTypes()
        )
    }

    /**
     * A successful weak check adds FINGERPRINT, a successful strong check adds FACE and the iris
     * system feature adds IRIS, in that order; VOICE is never added here. An exception returns the
     * entries gathered so far.
     */
    private fun getSupportedBiometricTypes(): List<BiometricType> {
        val types = mutableListOf<BiometricType>()
        
        try {
            if (biometricManager.canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                types.add(BiometricType.FINGERPRINT)
            }
            
            if (biometricManager.canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                types.add(BiometricType.FACE)
            }
            
            if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                types.add(BiometricType.IRIS)
            }
            
        } catch (e: Exception) {
        }
        
        return types
    }

}

/**
 * Adapts three lambdas to BiometricAuthCallback, with onFailed defaulting to a no-op, and shows
 * the default prompt through authenticateUser.
 */
fun BiometricHelper.quickAuthenticate(
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onFailed: () -> Unit = {}
) {
    val callback = object : BiometricHelper.BiometricAuthCallback {
        override fun onSuccess() = onSuccess.invoke()
        override fun onError(error: String) = onError.invoke(error)
        override fun onFailed() = onFailed.invoke()
    }
    
    authenticateUser(callback)
}
