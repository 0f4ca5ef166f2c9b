package com.torderel.golder_module.record;

/**
 * 录音数据流
 */
public interface RecordStreamListener {

    /**
     * Called on the writer thread with the shared buffer, which the next read overwrites. Copy the
     * data to keep it. end is the number of bytes read.
     */
    void recordOfByte(byte[] data, int begin, int end);
}
