package com.ralriren.xqapp.ui.fragments.scan

import androidx.navigation.NavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.ui.fragments.web.WebPageFragment

/** The scan page: opens under its title. */
class ScanFragment : WebPageFragment() {
    companion object {
        fun toScan(controller: NavController) = controller.navigate(R.id.action_to_scan)
    }
}
