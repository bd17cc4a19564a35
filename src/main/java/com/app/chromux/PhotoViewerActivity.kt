/*
 * Shows one or more photos full screen in a ViewPager2, with a title bar over the top. Each page
 * is an ImageView that Glide fills from a url string. The urls, titles and start index come from
 * intent extras, and a page-change callback keeps the title in step with the page.
 */
package com.app.chromux

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide

/**
 * Shows the photo at start_index of the list MediaFragment passes (photo_urls, photo_titles); a
 * swipe moves through that list and the title follows the page.
 */
class PhotoViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a list, the single photo (extra or data uri) is a list of one
        val single = intent.getStringExtra("extra_photo_uri") ?: intent.data?.toString().orEmpty()
        // An absent or empty url list falls back to one entry, so the list is never empty.
        val urls = intent.getStringArrayListExtra("photo_urls")?.takeIf { it.isNotEmpty() } ?: arrayListOf(single)
        val titles = intent.getStringArrayListExtra("photo_titles") ?: arrayListOf(intent.getStringExtra("extra_photo_title").orEmpty())
        // The list has at least one entry, so the range is valid: start_index 7 with 3 urls
        // becomes 2, and -1 becomes 0.
        val start = intent.getIntExtra("start_index", 0).coerceIn(0, urls.size - 1)

        val title = TextView(this).apply {
            setTextColor(Color.WHITE)
            // Black at half alpha, so the photo shows through the title bar.
            setBackgroundColor(0x80000000.toInt())
            setPadding(32, 24, 32, 24)
            textSize = 16f
            text = titles.getOrNull(start).orEmpty()
        }
        val pager = ViewPager2(this).apply {
            adapter = PhotoAdapter(urls)
            // Jumps straight to the start page without a scroll animation.
            setCurrentItem(start, false)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // A titles list shorter than the urls leaves the title empty on the extra
                    // pages.
                    title.text = titles.getOrNull(position).orEmpty()
                }
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Added after the pager, so it is drawn over the top of the photos.
            addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        })
    }

    private class PhotoAdapter(private val urls: List<String>) : RecyclerView.Adapter<PhotoAdapter.Holder>() {

        class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(ImageView(parent.context).apply {
            // ViewPager2 requires pages that fill it
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        })

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Glide.with(view) ties the load to that view's lifecycle, and into replaces any
            // earlier load on a recycled holder.
            Glide.with(holder.image).load(urls[position]).fitCenter().into(holder.image)
        }

        override fun getItemCount() = urls.size
    }
}
