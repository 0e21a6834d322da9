package com.RK.voiceover.searchImage.interface_

import com.google.android.exoplayer2.Player

/**
 * Reports player state through a series of events.
 *
 */
interface PlayerStateCallback {
    /**
     * Each event passes its player, so one callback can serve several players.
     */
    fun onVideoDurationRetrieved(duration: Long, player: Player)
    fun onStartedPlaying(player: Player)
    fun onFinishedPlaying(player: Player)
    fun onVideoBuffering(player: Player)
}
