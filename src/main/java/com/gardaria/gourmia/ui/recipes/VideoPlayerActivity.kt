/*
 * Plays the video at the intent's "URL" extra, with a media controller, a loading spinner and a
 * close button. onStart starts playback and shows the spinner, and the player's info events then
 * toggle it: hidden when the first frame renders or buffering ends, shown again when buffering
 * starts. The playback position goes into the saved state and is sought back to when the activity
 * is recreated. The activity finishes itself when the video ends or the close button is tapped.
 */
package com.gardaria.gourmia.ui.recipes

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.VideoView

import com.gardaria.gourmia.R

class VideoPlayerActivity : AppCompatActivity()  {

    private var videoPlayer: VideoView? = null
    private var progressBar: ContentLoadingProgressBar? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        progressBar = findViewById(R.id.pb_loading);

        videoPlayer = findViewById(R.id.video_player)
        videoPlayer?.setOnInfoListener(object : MediaPlayer.OnInfoListener {
            override fun onInfo(player: MediaPlayer?, what: Int, extra: Int): Boolean {
                if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    // loading ended;
                    progressBar?.visibility = View.GONE;
                }

                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    // loading started;
                    progressBar?.visibility = View.VISIBLE;
                }

                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    // loading ended;
                    progressBar?.visibility = View.GONE;
                }
                // Returning true marks every info event as handled, including the kinds not
                // checked above.
                return true
            }
        })

        videoPlayer?.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                finish()
            }
        })

        val controller = MediaController(this)
        controller.setAnchorView(videoPlayer)
        videoPlayer?.setMediaController(controller)
        intent?.let {
            val url: String? = it.getStringExtra("URL")
            videoPlayer?.setVideoPath(url)
        }

        // A missing bundle or key gives 0, which skips the seek; a saved 42000 ms seeks to 42
        // seconds into the video.
        val currentPosition: Int = savedInstanceState?.getInt("pos") ?: 0;
        if (currentPosition != 0) {
            videoPlayer?.seekTo(currentPosition);
        }

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        val videoView: VideoView? = videoPlayer;
        // The position is stored only while playing, so a paused video comes back from the start
        // after recreation.
        if (videoView != null && videoView.isPlaying) {
            val pos = videoView.currentPosition
            outState!!.putInt("pos", pos);
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs after onCreate and on every return to the foreground, so the spinner stays visible
        // until the info listener hides it.
        videoPlayer?.start()
        progressBar?.visibility = View.VISIBLE;
    }
}
