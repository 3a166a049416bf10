package com.quavano.encoder;

/**
 * Mp3转码工具类。
 */
public class Mp3Encoder implements IEncoder {
    // Load Mp3 Encoder library
    // MP3转码器库加载
    static {
        // The static block loads the lamemp3 native library once, when the class is initialized.
        // If loading fails, calls to the native methods below fail to link.
        System.loadLibrary("lamemp3");
    }

    /**
     * Convert pcm data to mp3 data.
     * 将pcm格式的文件转码为mp3格式文件。
     */
    @Override
    public boolean encode(String srcFile, String destFile) {
        convertmp3(srcFile, destFile);

        // Now assume the convert is always succeed.
        return true;
    }

    /**
     * Native jni method to return lame library's version info.
     * 用于获取编译好的Lame Mp3转码库的版本信息的方法。
     * @return 版本信息
     */
    public native String getLameVersion();

    /**
     * The native method to convert pcm data to mp3 data,
     * this method will call lame library to complete this convert.
     * 转码的本地方法。该方法会调用Lame转码库来完成转换。
     * @param srcFile  the source pcm file
     * @param destFile the destination mp3 file
     */
    public native void convertmp3(String srcFile, String destFile);
}
