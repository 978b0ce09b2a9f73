/*
 * Robolectric test that clicking each of three rows on the tabbed screen opens the web page
 * fragment, loads the row's address into the WebView and shows the row's title in the toolbar.
 */
package com.ralriren.xqapp

import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FindTest : AppTest() {
    @Test
    fun findRowsOpenTheirWebPages() {
        val rows = mapOf(
            R.id.sl_new to ("http://sinanews.sina.cn/today/24news.d.html" to "新闻24小时快讯"),
            R.id.sl_live to ("https://clideo.com" to "视频工具"),
            R.id.sl_photo to ("https://www.photopea.com/" to "图片工具"),
        )
        assertTrue(view<android.view.View>(R.id.ll_tabs).isShown)
        for ((row, target) in rows) {
            view<android.view.View>(row).performClick()
            idle()
            assertEquals(R.id.webPageFragment, nav.currentDestination?.id)
            assertEquals(target.first, shadowOf(view<WebView>(R.id.web_view)).lastLoadedUrl)
            assertEquals(target.second, view<Toolbar>(R.id.toolbar).title)
            // Popping back before the next pass puts the click back on the tabbed screen, where
            // every row lives.
            nav.popBackStack()
            idle()
        }
    }
}
