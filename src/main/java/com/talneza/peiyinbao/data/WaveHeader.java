/*
 * Builds the 44-byte header of a WAV file from its public fields. getHeader writes the
 * four-character tags as ASCII and each number little endian, in the order RIFF and its length,
 * WAVE, the fmt chunk, then the data tag and its length. Nothing is computed here, so callers must
 * fill every field first.
 */
package com.talneza.peiyinbao.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The 44-byte RIFF/WAVE header of a PCM file, written little endian.
 */
public class WaveHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short BitsPerSample;
    public short Channels;
    public short FormatTag;
    public int SamplesPerSec;
    public short BlockAlign;
    public int AvgBytesPerSec;
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeTag(bos, "RIFF");
        writeInt(bos, fileLength);
        writeTag(bos, "WAVE");
        writeTag(bos, "fmt ");
        writeInt(bos, FmtHdrLeth);
        writeShort(bos, FormatTag);
        writeShort(bos, Channels);
        writeInt(bos, SamplesPerSec);
        writeInt(bos, AvgBytesPerSec);
        writeShort(bos, BlockAlign);
        writeShort(bos, BitsPerSample);
        writeTag(bos, "data");
        writeInt(bos, DataHdrLeth);
        return bos.toByteArray();
    }

    private void writeTag(ByteArrayOutputStream bos, String tag) throws IOException {
        bos.write(tag.getBytes("US-ASCII"));
    }

    /**
     * Low byte then high byte; for example 16 becomes 0x10, 0x00. Any bits above the lowest 16 are
     * dropped.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) {
        bos.write(s & 0xFF);
        bos.write((s >> 8) & 0xFF);
    }

    /**
     * The low 16 bits go first, then the high 16; 44100 (0xAC44) is written as 0x44, 0xAC, 0x00,
     * 0x00.
     */
    private void writeInt(ByteArrayOutputStream bos, int n) {
        writeShort(bos, n);
        writeShort(bos, n >> 16);
    }
}
