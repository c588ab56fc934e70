package com.belrotor.phototogif.encoding;

import android.graphics.Bitmap;

import com.belrotor.phototogif.MyApplication;
import com.belrotor.phototogif.draw.SlideShow;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes the slides as an H.264 MP4 at MyApplication.FRAME_PER_SEC frames a second. The frame is
 * 620x620, which holds every photo that ImageActivity scales (longest side 620).
 */
public class SlideEncoder {

    private static final int FRAME_SIZE = 620;

    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private MuxerTrack track;
    private final H264Encoder encoder = H264Encoder.createH264Encoder();
    private final Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
    private final Picture yuv = Picture.create(FRAME_SIZE, FRAME_SIZE, ColorSpace.YUV420J);
    private ByteBuffer buffer;
    private int frameNo;
    private final Bitmap frame = Bitmap.createBitmap(FRAME_SIZE, FRAME_SIZE, Bitmap.Config.ARGB_8888);
    private final List<Picture> pending = new ArrayList<>();

    public void prepareEncoder(File outputFile) throws IOException {
        channel = NIOUtils.writableChannel(outputFile);
        muxer = MP4Muxer.createMP4MuxerToChannel(channel);
        track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                new Size(FRAME_SIZE, FRAME_SIZE), ColorSpace.YUV420J));
        // Every frame is a key frame, so the MP4 has no sync-sample table: with one, isoparser's
        // DefaultMp4Builder drops every sample of a clip shorter than a second.
        encoder.setKeyInterval(1);
        buffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
    }

    /**
     * Draws the next frame; it is written at the next drainEncoder.
     */
    public void generateFrame(Bitmap prevBm, Bitmap curBm) {
        SlideShow.draw(frame, prevBm, curBm);
        int[] pixels = new int[FRAME_SIZE * FRAME_SIZE];
        frame.getPixels(pixels, 0, FRAME_SIZE, 0, 0, FRAME_SIZE, FRAME_SIZE);
        Picture picture = Picture.create(FRAME_SIZE, FRAME_SIZE, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // jcodec keeps each value less 128 in a signed byte.
            rgb[3 * i] = (byte) (((pixels[i] >> 16) & 0xFF) - 128);
            rgb[3 * i + 1] = (byte) (((pixels[i] >> 8) & 0xFF) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xFF) - 128);
        }
        pending.add(picture);
    }

    /**
     * Writes the frames drawn so far; at the end of the stream it also writes the MP4's index.
     */
    public void drainEncoder(boolean endOfStream) throws IOException {
        for (Picture picture : pending) {
            toYuv.transform(picture, yuv);
            buffer.clear();
            ByteBuffer data = encoder.encodeFrame(yuv, buffer).getData();
            track.addFrame(Packet.createPacket(data, frameNo, MyApplication.FRAME_PER_SEC, 1, frameNo,
                    Packet.FrameType.KEY, null));
            frameNo++;
        }
        pending.clear();
        if (endOfStream) {
            muxer.finish();
        }
    }

    /**
     * Closes the file, whether or not the stream was ended.
     */
    public void releaseEncoder() {
        NIOUtils.closeQuietly(channel);
    }
}
