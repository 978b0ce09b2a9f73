/*
 * Sets up the single activity: a navigation host fills the screen, and two bottom tab labels
 * switch it between the find and mine destinations. A destination listener shows the tab bar only
 * on those two destinations and marks the current one as selected. A service is started on every
 * onCreate.
 */
package com.ralriren.xqapp

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.ralriren.xqapp.databinding.ActivityMainBinding
import com.ralriren.xqapp.im.RestartService

/**
 * Hosts the navigation graph; the bottom bar switches between the Find and Mine tabs. It starts
 * the message service, which connects the IM send path.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The cast assumes the nav_host container holds a NavHostFragment; any other fragment type
        // there throws ClassCastException at startup.
        val nav = (supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        binding.tvTabFind.setOnClickListener { toTab(nav, R.id.findFragment) }
        binding.tvTabMine.setOnClickListener { toTab(nav, R.id.mineFragment) }
        startService(Intent(this, RestartService::class.java))
        nav.addOnDestinationChangedListener { _, destination, _ ->
            binding.llTabs.isVisible = destination.id == R.id.findFragment || destination.id == R.id.mineFragment
            binding.tvTabFind.isSelected = destination.id == R.id.findFragment
            binding.tvTabMine.isSelected = destination.id == R.id.mineFragment
        }
    }

    private fun toTab(nav: NavController, id: Int) {
        // Tapping the tab that is already showing does nothing, so no duplicate entry is pushed.
        if (nav.currentDestination?.id != id) {
            // popUpTo(findFragment) pops everything above find before pushing, so going from find
            // to mine leaves the stack as find then mine, and back returns to find.
            nav.navigate(id, null, navOptions { popUpTo(R.id.findFragment) })
        }
    }
}
