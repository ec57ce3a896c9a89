/*
 * Records audio from a chosen source and hands it to native code. A worker thread reads chunks as
 * shorts, converts each chunk to little-endian bytes and passes it to AudioCallbacks.dataRead
 * together with the native object address given to the constructor. startRecording replaces any
 * earlier recorder, attaches an echo canceler when the device offers one, and starts the worker.
 * stop clears the volatile mRecording flag and releases the echo canceler; the worker then leaves
 * its loop and stops and releases the recorder itself. The recorder and the flag are shared
 * between the calling thread and the worker.
 */
package com.selmevik.bell;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MxAudioRecord {

    // Logging
    private static final String TAG = MxAudioRecord.class.getSimpleName();

    // Buffer size calculation
    private static final int sBufferSizeFactor = 100;
    /**
     * The recorder buffer is 100 times the platform minimum, and each read takes a tenth of it.
     */
    private static final int sBufferChunkSize = 10;

    // Member variables
    private AudioRecord mRecord = null;
    private volatile boolean mRecording = false;
    private AcousticEchoCanceler mAEC = null;

    // Members used to create a audio record instance
    private Handler recordHandler = null;
    private Context context = null;
    private Thread thread = null;
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int sampleRateInHz = 44100;
    private int channelIn = AudioFormat.CHANNEL_IN_MONO;
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int bufferSize = 16000;
    /**
     * Opaque native address, passed back unchanged with every chunk.
     */
    private long cppWrapperObjectAddr = 0L;

    MxAudioRecord(Context context, int audioSource, int sampleRateHz, int channelIn, int encoding, long cppWrapperObjectAddr) {

        this.context = context;
        this.audioSource = audioSource;
        this.sampleRateInHz = sampleRateHz;
        this.channelIn = channelIn;
        this.encoding = encoding;
        Log.i(TAG, "Address received from c++ " + cppWrapperObjectAddr);
        this.cppWrapperObjectAddr = cppWrapperObjectAddr;
    }

    // Methods for handling audio recording
    public void startRecording() {
        // This raises the priority of the thread that calls startRecording. The worker thread
        // created below keeps its default priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // For example, a minimum of 3584 bytes gives 358400 bytes here.
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelIn, encoding) * sBufferSizeFactor;

        // An earlier recorder is stopped and released before the new one replaces it. Its worker
        // is ended first, so that it does not go on to read the new recorder.
        if (mRecord != null) {
            mRecording = false;
            if (thread != null) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (mAEC != null) {
                mAEC.release();
            }
            mAEC = null;
            if (mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                try{
                    mRecord.stop();
                    mRecord.release();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            mRecord = null;
        }
        mRecord = new AudioRecord(audioSource, sampleRateInHz, channelIn, encoding, bufferSize);

        if(mRecord != null && mRecord.getState() == AudioRecord.STATE_INITIALIZED){
            mAEC = AcousticEchoCanceler.create(mRecord.getAudioSessionId());
            Runnable r = new Runnable() {
                public void run() {
                    // Buffer size is in bytes, the chunk is read as shorts
                    int chunkSize = bufferSize / 2 / sBufferChunkSize;
                    // With 358400 bytes, this is 358400 / 2 / 10 = 17920 shorts per read.
                    short[] audioBuffer = new short[chunkSize];
                    while (mRecording) {
                        if(mRecord != null && mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            int numberOfShorts = mRecord.read(audioBuffer, 0, chunkSize);
                            // A zero or negative result means no data or an error code; it is
                            // skipped and the loop reads again.
                            if(numberOfShorts > 0) {
                                int length = numberOfShorts * 2; // shorts are converted to bytes
                                byte dataBuffer[] = new byte[length];
                                // Each short becomes two bytes, low byte first, so 17920 shorts
                                // give a 35840-byte chunk.
                                ByteBuffer.wrap(dataBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioBuffer, 0, numberOfShorts);
                                AudioCallbacks.dataRead(cppWrapperObjectAddr, dataBuffer, length);
                            }
                        }
                    }
                    // After the flag is cleared, the worker stops and releases the recorder it
                    // still sees once its last read returns.
                    if(mRecord != null && mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        try{
                            mRecord.stop();
                            mRecord.release();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread = new Thread(r);
            if(thread != null) {
                try {
                    // The flag must be true before the thread starts, or the loop would exit at
                    // once.
                    mRecording = true;
                    thread.start();
                    if(mRecord != null && mRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        mRecord.startRecording();
                    }
                    if(mAEC != null) {
                        mAEC.setEnabled(true);
                    }
                    Log.d(TAG, "startRecording");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        // stop does not wait for the worker. The recorder is stopped and released on the worker
        // thread.
        mRecording = false;
        if (mAEC != null) {
            mAEC.setEnabled(false);
            mAEC.release();
            mAEC = null;
        }
    }
}
