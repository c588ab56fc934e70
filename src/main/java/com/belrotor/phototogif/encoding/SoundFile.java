package com.belrotor.phototogif.encoding;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The AAC track of an MP4 audio file (such as .m4a), cut in whole AAC frames.
 */
public class SoundFile {

    public interface ProgressListener {
    }

    private final Track track;

    private SoundFile(Track track) {
        this.track = track;
    }

    /**
     * Reads the file's audio track; the listener may be null.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        for (Track track : MovieCreator.build(path).getTracks()) {
            if ("soun".equals(track.getHandler())) {
                return new SoundFile(track);
            }
        }
        throw new FileNotFoundException("No audio track in " + path);
    }

    /**
     * Writes the frames that start from startSeconds up to endSeconds as an MP4 audio file.
     */
    public void writeFile(File outputFile, float startSeconds, float endSeconds) throws IOException {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        int from = 0;
        int to = 0;
        long time = 0;
        for (long duration : durations) {
            if (time < startSeconds * timescale) {
                from++;
            }
            if (time < endSeconds * timescale) {
                to++;
            }
            time += duration;
        }
        Movie movie = new Movie();
        movie.addTrack(new CroppedTrack(track, from, to));
        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(outputFile);
        try {
            out.writeContainer(fos.getChannel());
        } finally {
            fos.close();
        }
    }
}
