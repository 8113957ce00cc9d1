/*
 * Wraps MediaRecorder for one compressed recording. The constructor only stores the settings as
 * strings. start builds, configures and starts the recorder, getMaxAmplitude polls it while it
 * runs, and stop ends it. start has to come first, and a failed start leaves no recorder, so
 * polling then returns 0.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class MediaRecording {

    private Context context;
    private String audioSource;
    private String channelCount;
    private String sampleRate;
    private String audioBitRate;
    private String outputFormat;
    private String outputPath;
    private MediaRecorder recorder;

    public MediaRecording(Context ct,
                          String filePath,
                          String audioFormat,
                          String audioBitrate,
                          String audioSample,
                          String audioSource,
                          String numberChannel) {
        context = ct;
        outputFormat = audioFormat;
        audioBitRate = audioBitrate;
        sampleRate = audioSample;
        this.audioSource = audioSource;
        channelCount = numberChannel;
        outputPath = filePath;
    }

    /**
     * MediaRecorder reports the peak since the previous call, so each poll covers only the
     * interval since the last one.
     */
    public int getMaxAmplitude() {
        if (recorder != null) {
            return (recorder.getMaxAmplitude());
        } else {
            return 0;
        }
    }

    /**
     * Returns false when the recorder could not start; it is then released.
     */
    public boolean start() {
        try {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Check if mic is muted
                if (audioManager.isMicrophoneMute()) {
                    // The microphone mute is device-wide, so unmuting here also affects other
                    // apps.
                    audioManager.setMicrophoneMute(false);
                }
            }

            recorder = new MediaRecorder();

            // The setters follow MediaRecorder's required order: source and channels, then output
            // format and encoder, then rates and file, then prepare and start. Unknown source
            // names fall back to DEFAULT.
            if (audioSource.equals("camera")) {
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            } else if (audioSource.equals("mic")) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            } else {
                recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            }

            if (channelCount.equals("stereo")) {
                recorder.setAudioChannels(2);
            } else {
                recorder.setAudioChannels(1);
            }

            if (outputFormat.equals("m4a")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } else if (outputFormat.equals("3gp")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            }

            // Rates are decimal strings such as "44100"; a non-number throws and ends in the catch
            // below.
            recorder.setAudioSamplingRate(Integer.parseInt(sampleRate));
            recorder.setAudioEncodingBitRate(Integer.parseInt(audioBitRate));
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception ex) {
            new CrashLogger().logMessage("MediaRecording startRecording Exception");
            new CrashLogger().logException(ex);
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            return false;
        }
        return true;
    }

    /**
     * MediaRecorder.stop throws when no valid audio was captured, such as right after start; the
     * recorder is released in either case.
     */
    public void stop() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
        } catch (Exception ex) {
            new CrashLogger().logMessage("MediaRecording stopRecording Exception");
            new CrashLogger().logException(ex);
            recorder.release();
        }
    }
}
