package com.RK.voiceover;

/**
 * The older name of VoiceOverConstants: every value (audioSource, audioQuality, FACEBOOK_URL, ...)
 * is VoiceOverConstants' own, so a write through this name is seen under the other.
 */
public class vo_constants extends VoiceOverConstants {
}
