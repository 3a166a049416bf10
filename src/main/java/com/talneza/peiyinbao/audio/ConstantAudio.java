/*
 * Fixes the shared audio format for recording and playback: 22050 Hz, mono, 16-bit PCM, with
 * separate input and output channel masks.
 */
package com.talneza.peiyinbao.audio;

import android.media.AudioFormat;

/**
* 音频录制与播放参数
 */
public class ConstantAudio {

    public static final int FREQUENCY = 22050;
    public static final int CHANNELCONFIGURATION_OUT = AudioFormat.CHANNEL_OUT_MONO;
    public static final int AUDIOENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNELCONFIGURATION = AudioFormat.CHANNEL_IN_MONO;

}
