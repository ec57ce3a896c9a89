/*
 * Robolectric tests checking that audio routing follows headset and Bluetooth broadcasts, and that
 * the recorder and track wrappers move data only between start and stop. setUp clears
 * MxAudioManager's static sAudioManager field, launches the activity and drains the log past the
 * launch's own line. The tests then read the platform AudioManager's mode and speaker and SCO
 * flags after each broadcast. The broadcast helper delivers each broadcast before it returns, so
 * every assertion sees the state that broadcast left behind.
 */
package com.selmevik.bell;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private ActivityController<MxActivity> mController;
    private AudioManager mAudio;

    @Before
    public void setUp() throws Exception {
        // Cleared before the activity is built, so whatever the launch stores in this static
        // belongs to this test's activity and not to one from an earlier test.
        NativeLog.clearStatic(MxAudioManager.class, "sAudioManager");
        // setup() takes the activity through create, start and resume. The pause() at the end of
        // the routing test acts on this same controller.
        mController = Robolectric.buildActivity(MxActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The mode, speaker and SCO flags asserted below are all read from this system service.
        mAudio = mController.get().getSystemService(AudioManager.class);
        // Past the launch's own forward
        new NativeLog().after(Duration.ofSeconds(3));
    }

    /**
     * Sends an intent carrying one int extra, then runs the main looper until it is idle. This
     * lets the registered receivers finish before the caller asserts anything.
     */
    private void broadcast(String action, String extra, int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, state));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void audioFollowsTheHeadsetAndBluetoothState() {
        // The service is only created, never started, and the routing below still follows the
        // broadcasts.
        Robolectric.buildService(AudioPeripheralMonitoringService.class).create();
        // Plugging in a wired headset switches to communication mode with the speaker and
        // Bluetooth SCO both off.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        assertFalse(mAudio.isSpeakerphoneOn());
        assertFalse(mAudio.isBluetoothScoOn());

        // An SCO connect turns SCO on and leaves the speaker off. The disconnect that follows
        // falls back to the speaker.
        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertFalse(mAudio.isSpeakerphoneOn());
        assertTrue(mAudio.isBluetoothScoOn());

        broadcast(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        assertTrue(mAudio.isSpeakerphoneOn());
        assertFalse(mAudio.isBluetoothScoOn());

        // A connected headset profile turns the speaker off even though no SCO audio is reported.
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertFalse(mAudio.isSpeakerphoneOn());

        // A plug followed by an unplug ends with the speaker on, even though the Bluetooth headset
        // was reported connected before.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0);
        assertTrue(mAudio.isSpeakerphoneOn());

        // Pausing the activity restores normal mode and turns the speaker off.
        mController.pause();
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
        assertFalse(mAudio.isSpeakerphoneOn());
    }

    @Test
    public void recordingForwardsLittleEndianChunksUntilStopped() throws Exception {
        // The first chunk gives the bytes 34 12 fe ff, low byte first. The second chunk gives 02
        // 01.
        short[][] chunks = {{0x1234, -2}, {0x0102}};
        // A one-element array, so the anonymous source can advance the index it captures.
        int[] next = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Once both chunks are used up, each read sleeps 1 ms and returns 0, so the worker
                // keeps polling without a tight loop.
                if (next[0] >= chunks.length) {
                    SystemClock.sleep(1);
                    return 0;
                }
                short[] chunk = chunks[next[0]++];
                System.arraycopy(chunk, 0, audioData, offsetInShorts, chunk.length);
                return chunk.length;
            }
        });
        // A log sees only lines that arrive after it is created, so this one holds just this
        // recording's output.
        NativeLog log = new NativeLog();
        MxAudioRecord record = new MxAudioRecord(mController.get(), MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 42L);
        record.startRecording();
        // Blocks until the second chunk's line appears, so stop() comes only after both chunks
        // were forwarded.
        log.await("dataRead 42 0201");
        record.stop();
        // The 42 passed to the constructor tags each line. The trailing 4 and 2 match the chunks'
        // byte lengths.
        assertEquals(List.of("dataRead 42 3412feff 4", "dataRead 42 0201 2"), log.after(Duration.ZERO));

        // A restart ends the earlier worker, so one thread reads the new recorder
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // This source stores the thread behind every read, so the test can count how many workers
        // are still reading.
        ShadowAudioRecord.setSourceProvider(source -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                readers.add(Thread.currentThread());
                SystemClock.sleep(1);
                return 0;
            }
        });
        // Two starts with no stop in between.
        record.startRecording();
        record.startRecording();
        // Cleared after the restart, so only reads made during the 200 ms sleep are counted. A
        // worker from the first start that kept reading would raise the count to 2.
        readers.clear();
        Thread.sleep(200);
        record.stop();
        assertEquals(1, readers.size());
    }

    @Test
    public void playbackWritesToTheAudioTrackUntilStopped() throws Exception {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        // Collects each buffer that the shadow track receives.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        MxAudioTrack track = new MxAudioTrack(mController.get(), AudioManager.STREAM_VOICE_CALL, 16000,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track.startPlaying();
        // Writes repeat every 50 ms until the first buffer arrives. After 100 rounds, about 5 s,
        // the loop gives up and get(0) fails.
        for (int i = 0; i < 100 && written.isEmpty(); ++i) {
            track.write(new byte[] {1, 2, 3, 4});
            Thread.sleep(50);
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(0));

        // The 100 ms pause lets any write still in flight land before the list is cleared.
        // Anything seen afterwards can only come from the write made after stop.
        track.stop();
        Thread.sleep(100);
        written.clear();
        track.write(new byte[] {5, 6});
        Thread.sleep(200);
        assertTrue(written.isEmpty());
    }
}
