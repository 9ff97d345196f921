package com.valdanor.pdd_av_foundation.av_converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.valdanor.pdd_av_foundation.av_converter.audio.mixer.PcmMixUtils;
import com.valdanor.pdd_av_foundation.av_converter.audio.mixer.PcmMixer;
import com.valdanor.pdd_av_foundation.av_converter.controller.VideoMakerBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Compression as RecordManager calls it. Robolectric's media shadows stand in for the
 * file's metadata and tracks. Its encoder configures but gives no input surface, so a video that
 * needs compressing stops in VideoProcessor.configureCodecs (EncoderInputSurface), is reported
 * with error 10003, and makeVideo returns null (RecordManager then uploads the original).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String recordedVideo(int bitrate) throws Exception {
        File src = tmp.newFile("record_" + bitrate + ".mp4");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(new byte[4096]);
        }
        String path = src.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitrate));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[2048]);
        return path;
    }

    private String makeVideo(String src, List<Float> progress) {
        Context context = RuntimeEnvironment.getApplication();
        String dst = new File(tmp.getRoot(), "compress_" + new File(src).getName()).getAbsolutePath();
        return VideoMakerBuilder.createDefaultBuilder(context, "deliver")
                .setProgressListener(progress::add)
                .setCompressBitrate(10 * 1024 * 1024)
                .makeVideo(src, dst);
    }

    @Test
    public void smallBitrateKeepsTheSourceAndLargeOneReportsCodecFailure() throws Exception {
        List<Float> progress = new ArrayList<>();
        // At or under the target bitrate (+500 kbps) nothing needs compressing: the source is the result.
        String small = recordedVideo(8_000_000);
        assertEquals(small, makeVideo(small, progress));

        // Over it the video is transcoded; the codec failure comes back as null.
        assertNull(makeVideo(recordedVideo(40_000_000), progress));
        assertEquals(0, progress.size());
    }

    @Test
    public void theEncoderLevelCoversTheCompressedSize() throws Exception {
        // 1920x1080 at 40 Mbps is compressed to 720x1280 at 10 Mbps, which AVC level 3.1 and up
        // can carry.
        int[] level = {0};
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        level[0] = format.getInteger(MediaFormat.KEY_LEVEL);
                    }
                }));
        makeVideo(recordedVideo(40_000_000), new ArrayList<>());
        assertTrue(level[0] >= MediaCodecInfo.CodecProfileLevel.AVCLevel31);
    }

    @Test
    public void theShortLastReadOfAMixInputIsFollowedBySilence() throws Exception {
        // 1024 bytes, then a last read of 100: the rest of that block must be silence, not the
        // bytes of the block before.
        File pcm = tmp.newFile("bgm.pcm");
        byte[] data = new byte[1124];
        Arrays.fill(data, 0, 1024, (byte) 1);
        Arrays.fill(data, 1024, 1124, (byte) 2);
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(data);
        }
        final ByteArrayOutputStream mixed = new ByteArrayOutputStream();
        PcmMixUtils.mixToCallback(Collections.singletonList(pcm.getAbsolutePath()),
                PcmMixer.create(Collections.singletonList(1f)), new PcmMixUtils.MixCallback() {
                    @Override
                    public void onMixComplete() {
                    }

                    @Override
                    public void onMixError(int errorCode) {
                    }

                    @Override
                    public void onPcmData(byte[] pcmData) {
                        mixed.write(pcmData, 0, pcmData.length);
                    }
                });
        byte[] second = Arrays.copyOfRange(mixed.toByteArray(), 1024, 2048);
        byte[] expected = new byte[1024];
        Arrays.fill(expected, 0, 100, (byte) 2);
        assertArrayEquals(expected, second);
    }
}
