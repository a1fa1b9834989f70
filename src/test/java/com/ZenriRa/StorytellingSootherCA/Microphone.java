/*
 * Feeds the given samples to Robolectric's AudioRecord in order and zeros after them; every read
 * fills all the requested size, so a read is never short.
 */
package com.ZenriRa.StorytellingSootherCA;

import org.robolectric.shadows.ShadowAudioRecord;

/** What the microphone gives under Robolectric: the samples, then silence. */
class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final short[] samples;
    private int position;

    Microphone(short[] samples) {
        this.samples = samples;
    }

    @Override
    public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = position < samples.length ? samples[position++] : 0;
        }
        return size;
    }
}
