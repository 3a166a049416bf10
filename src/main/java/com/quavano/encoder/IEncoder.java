/*
 * Contract for converting a source audio file into a destination file and reporting whether it
 * worked.
 */
package com.quavano.encoder;

/**
 * 音频转码接口。
 */
public interface IEncoder {
    boolean encode(String srcFile, String destFile);
}
