package com.gardaria.gourmia.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.support.v7.graphics.Palette
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class WebImageView : ImageView, ImageLoadingListener {

    /**
     * Constructor
     *
     * @param context context
     */
    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Constructor
     *
     * @param context context
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    /**
     * Constructor
     *
     * @param context context
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private var mUrl: String = ""
    private var mListener: OnLoadCompleteListener? = null

    private fun init() {
        setBackgroundColor(Color.TRANSPARENT)
    }

    fun freeImage() {
        ImageLoader.getInstance().cancelDisplayTask(this)
    }

    fun setImageUrl(imageUrl: String?, listener: OnLoadCompleteListener?) {
        if (imageUrl == null) {
            freeImage()
            // no image: the one shown before goes, and its URL is loaded anew when set again
            mUrl = ""
            setImageDrawable(null)
            return
        }
        if (mUrl.equals(imageUrl, ignoreCase = true)) {
            return
        }

        freeImage()
        mUrl = imageUrl
        mListener = listener
        ImageLoader.getInstance().displayImage(imageUrl, this, this)
    }

    /**
     * These are the following methods which are overridden by this class, for being able to get the average
     * color from the bitmap once it has been downloaded
     */

    override fun onLoadingStarted(url: String, view: View) {
    }

    override fun onLoadingComplete(url: String, view: View, bitmap: Bitmap) {
        if (mListener != null) {
            calculateAverageColor(bitmap)
        }
    }

    override fun onLoadingFailed(url: String, view: View, failReason: FailReason) {
        // setting the same URL again tries it again
        if (url == mUrl) mUrl = ""
    }

    override fun onLoadingCancelled(url: String, view: View) {
        if (url == mUrl) mUrl = ""
    }

    /**
     * Calculate the average color from the bitmap which has been passed as a parameter
     *
     * @param bitmap : bitmap
     */
    private fun calculateAverageColor(bitmap: Bitmap) {
        Palette.from(bitmap).generate(object : Palette.PaletteAsyncListener {
            override fun onGenerated(palette: Palette?) {
                val listener = mListener
                if (listener != null) {
                    listener.onLoadComplete(palette!!.getMutedColor(Color.BLACK))
                }
            }
        })
    }

    interface OnLoadCompleteListener {
        fun onLoadComplete(averageColor: Int)
    }
}
