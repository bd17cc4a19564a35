package com.app.chromux

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.app.chromux.databinding.ActivitySettingsBinding

/**
 * Hosts the AdShield dashboard (AdBlockerFragment) opened from Settings.
 */
class AdBlockSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding keeps no views, so the layout is inflated here and only checked by bind.
        val root = layoutInflater.inflate(R.layout.activity_settings, null)
        ActivitySettingsBinding.bind(root)
        setContentView(root)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only a fresh start adds the fragment. After recreation the fragment manager restores it,
        // and a second replace would drop its restored state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, AdBlockerFragment())
                .commit()
        }
    }

    /**
     * Up finishes this activity, so the user returns to whatever opened it instead of going to a
     * parent screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
