package com.ralriren.xqapp.ui.fragments.mine

import android.os.Bundle
import androidx.navigation.NavController
import com.ralriren.xqapp.R
import com.ralriren.xqapp.ui.fragments.web.WebPageFragment

/** The report page of a user (type 1) or group: opens under its title with "type" and "userId". */
class ReportFragment : WebPageFragment() {
    companion object {
        fun toReportPage(controller: NavController, type: Int, userId: String) =
            controller.navigate(R.id.action_to_report, Bundle().apply {
                putInt("type", type)
                putString("userId", userId)
            })
    }
}
