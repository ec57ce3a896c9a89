/*
 * Plays raw PCM chunks through an AudioTrack that is fed from its own player thread. The
 * constructor ends any earlier player looper and starts a new thread. That thread's handler is
 * kept in the static sHandler shared by all instances, and it writes each queued chunk to the
 * mAudioTrack of the instance that created it. startPlaying replaces the track with a fresh one
 * from obtainAudioTrack and starts it, and stop releases it. write only queues a message, and the
 * instance lock keeps track replacement and chunk writes from overlapping.
 */
package com.selmevik.bell;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

public class MxAudioTrack {

    private static String TAG = MxAudioTrack.class.getSimpleName();

    private Context mContext = null;
    private int mStreamType = 0;
    private int mSampleRateInHz = 16000;
    private int mChannelOut = AudioFormat.CHANNEL_OUT_MONO;
    private int mEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack = null;

    /**
     * Static, so one player thread and handler serve every instance, and each new instance
     * replaces both.
     */
    private static Thread sPlayThread = null;
    private static Handler sHandler = null;

    public MxAudioTrack(Context context,int streamType, int sampleRateInHz, int channelOut, int encoding) {
        Log.d(TAG, "+++++++++ Initializing MxAudioTrack...");

        mContext = context;
        mStreamType = streamType;
        mSampleRateInHz = sampleRateInHz;
        mChannelOut = channelOut;
        mEncoding = encoding;

        // The player thread of an earlier instance is replaced below, so its looper is ended
        if (sHandler != null)
            sHandler.getLooper().quitSafely();

        // The thread runs a Looper at urgent-audio priority, so chunks are written in arrival
        // order away from the caller's thread. sHandler is assigned on this thread once it runs,
        // not in the constructor.
        sPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                Looper.prepare();

                sHandler = new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {

                        try {

                            super.handleMessage(msg);

                            if (msg == null)
                                return;

                            sHandler.obtainMessage();

                            // Skip this chunk while newer data is queued
                            if (sHandler.hasMessages(0))
                                return;

                            // Only reached for the last queued chunk. With chunks A, B and C
                            // queued, A and B return at the check above and only C is written, so
                            // playback catches up rather than lagging.
                            Bundle b = msg.getData();
                            byte [] arr = b.getByteArray("data");
                            //write data to audio track
                            synchronized (MxAudioTrack.this) {
                                // Locks the instance that built this handler, which is the same
                                // lock startPlaying and releaseCurrentAudioTrack take, so a track
                                // is never written while it is being replaced or released. With no
                                // initialized track the chunk is discarded.
                                if (mAudioTrack != null &&
                                        mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                                        arr != null) {
                                        // In stream mode this write blocks until the chunk is
                                        // queued to the device, which holds up only the player
                                        // thread.
                                        mAudioTrack.write(arr, 0, arr.length);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                Looper.loop();
            }
        });
        if (sPlayThread != null)
            sPlayThread.start();

    }

    /**
     * Discards any existing track and builds a new one from the stored format, so a second call
     * restarts playback on a new track. play is called only when construction produced an
     * initialized track.
     */
    public synchronized void startPlaying() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        //Stop the current audio track
        releaseCurrentAudioTrack();

        mAudioTrack = obtainAudioTrack();
        if (sPlayThread != null) {
            if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                //Start or resume playing audio track
                mAudioTrack.play();
            }
        }

    }

    /**
     * Only the track is released: the player thread keeps running, and the handler's null check
     * discards chunks until startPlaying runs again.
     */
    public void stop() {
        Log.d(TAG, "+++++++++ MxAudioTrack: stop");
        releaseCurrentAudioTrack();
    }

    /**
     * Queues the chunk with what = 0, the code the handler checks to drop older chunks, under the
     * key the handler reads. It returns without queuing while no handler exists.
     */
    public void write(byte [] arr) {
        if (sHandler == null)
            return;

        Message m = Message.obtain(sHandler, 0);
        Bundle b = new Bundle();
        b.putByteArray("data", arr);
        m.setData(b);
        sHandler.sendMessage(m);
    }

    /**
     * The streaming buffer is twice the minimum record buffer for the matching input layout. For
     * example, a minimum of 1280 bytes gives a 2560-byte track buffer.
     */
    private AudioTrack obtainAudioTrack() {

        AudioTrack audioTrack = null;

        // Map the output channel mask to an input channel config for the buffer size query
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        // Masks not listed here keep the mono default.
        switch (mChannelOut) {
            case AudioFormat.CHANNEL_OUT_MONO: {
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
            }
            case AudioFormat.CHANNEL_OUT_STEREO: {
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;
            }
            case AudioFormat.CHANNEL_OUT_DEFAULT:
            case AudioFormat.CHANNEL_OUT_SURROUND: {
                channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
                break;
            }
        }

        // Obtain input buffer size
        int bufferSize = AudioRecord.getMinBufferSize(mSampleRateInHz, channelConfig, mEncoding) * 2;

        // API 23 and later use the builder, adding low-latency mode from API 26. API 21–22 use the
        // attributes constructor with a newly generated session. Older versions use the legacy
        // constructor, the only path that reads mStreamType.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioFormat audioFormat = obtainAudioFormat();
            AudioAttributes audioAttributes = obtainAudioAttributes();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                AudioTrack.Builder audioTrackBuilder = new AudioTrack.Builder().
                        setAudioAttributes(audioAttributes).
                        setBufferSizeInBytes(bufferSize).
                        setTransferMode(AudioTrack.MODE_STREAM).
                        setAudioFormat(audioFormat);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    audioTrackBuilder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                audioTrack = audioTrackBuilder.build();
            }
            else
            {
                audioTrack = new AudioTrack(
                        audioAttributes,
                        audioFormat,
                        bufferSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
        }
        else
        {
            // Init audio track
            audioTrack = new AudioTrack(
                    mStreamType,
                    mSampleRateInHz,
                    mChannelOut,
                    mEncoding,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );
        }

        return audioTrack;
    }

    private synchronized void releaseCurrentAudioTrack()
    {
        if (mAudioTrack == null)
            return;

        // Stop and release are called only on an initialized track; an uninitialized one is just
        // dropped.
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }

        // Drop the reference so a new track can be obtained on the next start
        mAudioTrack = null;
    }

    /**
     * Marks output as voice-communication speech. FLAG_LOW_LATENCY is set only on API 24 and 25,
     * while API 26 and later request low latency through the performance mode in obtainAudioTrack.
     */
    private AudioAttributes obtainAudioAttributes(){

        AudioAttributes.Builder audioAttributesBuilder =
                new AudioAttributes.Builder().
                        setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).
                        setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1 ) {
            audioAttributesBuilder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
        }
        return audioAttributesBuilder.build();

    }

    /**
     * The stored channel mask is used unchanged here, so it must be a CHANNEL_OUT value.
     */
    private AudioFormat obtainAudioFormat() {
        return new AudioFormat.Builder()
                .setEncoding(mEncoding)
                .setSampleRate(mSampleRateInHz)
                .setChannelMask(mChannelOut)
                .build();
    }

}
