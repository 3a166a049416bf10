/*
 * JNI glue of com.quavano.encoder.Mp3Encoder over LAME (libmp3lame): encodes the raw PCM that the
 * app records (22050 Hz, mono, 16-bit little endian) into an MP3.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define PCM_SAMPLES 8192
#define MP3_SIZE (PCM_SAMPLES * 5 / 4 + 7200)

JNIEXPORT jstring JNICALL
Java_com_quavano_encoder_Mp3Encoder_getLameVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, get_lame_version());
}

JNIEXPORT void JNICALL
Java_com_quavano_encoder_Mp3Encoder_convertmp3(JNIEnv *env, jobject thiz, jstring jsrc, jstring jdest) {
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    FILE *pcm = fopen(src, "rb");
    FILE *mp3 = fopen(dest, "wb");
    if (pcm != NULL && mp3 != NULL) {
        short pcm_buffer[PCM_SAMPLES];
        unsigned char mp3_buffer[MP3_SIZE];
        size_t read;
        int write;
        lame_t lame = lame_init();
        lame_set_in_samplerate(lame, 22050);
        lame_set_num_channels(lame, 1);
        lame_set_mode(lame, MONO);
        lame_init_params(lame);
        while ((read = fread(pcm_buffer, sizeof(short), PCM_SAMPLES, pcm)) > 0) {
            write = lame_encode_buffer(lame, pcm_buffer, pcm_buffer, (int) read, mp3_buffer, MP3_SIZE);
            fwrite(mp3_buffer, 1, write, mp3);
        }
        write = lame_encode_flush(lame, mp3_buffer, MP3_SIZE);
        fwrite(mp3_buffer, 1, write, mp3);
        lame_close(lame);
    }
    if (pcm != NULL) fclose(pcm);
    if (mp3 != NULL) fclose(mp3);
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
}
