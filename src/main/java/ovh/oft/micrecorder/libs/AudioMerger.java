/*
 * Joins several MP4-family files end to end into one output file using mp4parser. Each source path
 * is parsed into a Movie, and its sound and video tracks are collected in source order. Each kind
 * is then joined into a single appended track of a new movie, which is built and written to the
 * output path. Any failure in parsing, building or writing is caught and passed to CrashLogger
 * rather than thrown, so the void return gives the caller no sign of failure.
 */
package ovh.oft.micrecorder.libs;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AudioMerger {

    public void merge(String[] sources, String output) {

        try {

            List<Movie> movies = new ArrayList<Movie>();

            for (String source : sources) {
                // Source order sets playback order: the first path's tracks come first in the
                // joined tracks.
                movies.add(MovieCreator.build(source));
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            for (Movie m : movies) {
                for (Track track : m.getTracks()) {
                    // Handler "soun" marks audio and "vide" marks video; tracks with any other
                    // handler are left out of the output.
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                    if (track.getHandler().equals("vide")) {
                        videoTracks.add(track);
                    }
                }
            }

            Movie result = new Movie();

            // A kind with no tracks gets no AppendTrack, so audio-only sources give an audio-only
            // file, and if neither kind is found the movie is built with no tracks.
            if (audioTracks.isEmpty() == false) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }

            if (videoTracks.isEmpty() == false) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);

            // Creates the file if absent and truncates an existing one; the channel is closed even
            // when writing fails.
            try (FileChannel fc = new FileOutputStream(output).getChannel()) {
                out.writeContainer(fc);
            }

        } catch (Exception e) {
            new CrashLogger().logMessage("AudioMerge Exception");
            new CrashLogger().logException(e);
        }

    }

}
