/*
 * Shows ad-blocking statistics and three ad-blocking switches whose states are stored as booleans
 * in the "ChromuxSettings" preferences. Once the view exists, loadStats fills the counters from
 * AdBlocker.getStats, and setupListeners sets each switch from its stored value before attaching
 * listeners. The listeners hand off to companion functions that each write one preference key.
 * Only the global switch also repaints the status text and shield through updateStatusUI. All view
 * access goes through a binding that exists only between onCreateView and onDestroyView.
 */
package com.app.chromux

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import com.app.chromux.databinding.FragmentAdblockerBinding
import com.app.chromux.utils.AdBlocker

class AdBlockerFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView so a destroyed view is not held; reading
     * binding outside that window throws.
     */
    private var _binding: FragmentAdblockerBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentAdblockerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadStats()
        setupListeners()
    }

    private fun loadStats() {
        val ctx = context ?: return
        val stats = AdBlocker.getStats(ctx)
        val adsBlocked = stats.first
        val dataSaved = stats.second

        binding.adsBlockedText.text = adsBlocked.toString()

        // For example, 1,572,864 bytes gives 1.5 and shows "1.5 MB"; anything under 1,048,576
        // bytes takes the KB branch instead.
        val dataSavedMB = dataSaved / (1024.0 * 1024.0)
        binding.dataSavedText.text = if (dataSavedMB < 1.0) {
            "${dataSaved / 1024} KB"
        } else {
            String.format("%.1f MB", dataSavedMB)
        }
    }

    private fun setupListeners() {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("ChromuxSettings", Context.MODE_PRIVATE)

        // The switches are set before their listeners are attached, so restoring them writes
        // nothing back. A missing key counts as on.
        binding.adblockGlobalSwitch.isChecked = prefs.getBoolean("ad_blocking", true)
        binding.youtubeSwitch.isChecked = prefs.getBoolean("youtube_ad_blocking", true)
        binding.socialSwitch.isChecked = prefs.getBoolean("social_ad_blocking", true)

        binding.adblockGlobalSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onAdBlockingToggled(prefs, this, buttonView, isChecked)
        }

        binding.youtubeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onYoutubeAdBlockingToggled(prefs, buttonView, isChecked)
        }

        binding.socialSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onSocialAdBlockingToggled(prefs, buttonView, isChecked)
        }

        // This call is needed because setting isChecked above fired no listener.
        updateStatusUI(binding.adblockGlobalSwitch.isChecked)
    }

    private fun updateStatusUI(active: Boolean) {
        // Returns early when the fragment is detached, since the companion handler can call this
        // whenever the switch changes. Any exception while painting is caught and ignored.
        if (!isAdded || context == null) return

        try {
            if (active) {
                binding.statusText.text = "SYSTEM SECURE"
                binding.statusText.setTextColor(Color.WHITE)
                binding.shieldImage.setColorFilter(Color.parseColor("#00E5FF"))
                binding.shieldImage.alpha = 1.0f
            } else {
                binding.statusText.text = "PROTECTION DISABLED"
                binding.statusText.setTextColor(Color.parseColor("#FF5252"))
                binding.shieldImage.setColorFilter(Color.parseColor("#FF5252"))
                binding.shieldImage.alpha = 0.8f
            }
        } catch (e: Exception) { }
    }

    companion object {
        fun onSocialAdBlockingToggled(prefs: SharedPreferences, buttonView: CompoundButton, isChecked: Boolean) {
                prefs.edit().putBoolean("social_ad_blocking", isChecked).apply()
        }

        /**
         * The key is saved before the repaint, so the choice is kept even when updateStatusUI
         * returns early.
         */
        fun onAdBlockingToggled(prefs: SharedPreferences, fragment: AdBlockerFragment, buttonView: CompoundButton, isChecked: Boolean) {
                prefs.edit().putBoolean("ad_blocking", isChecked).apply()
                fragment.updateStatusUI(isChecked)
        }

        fun onYoutubeAdBlockingToggled(prefs: SharedPreferences, buttonView: CompoundButton, isChecked: Boolean) {
                prefs.edit().putBoolean("youtube_ad_blocking", isChecked).apply()
        }
    }
}
