/*
 * Records 16-bit mono PCM at 44100 Hz with AudioRecord. createRecorder must run before
 * startRecording, which starts a background thread that appends raw samples to a .pcm file beside
 * the target path and updates lastVolume. stopRecording stops capture, waits for the thread and
 * releases the recorder, then converts the .pcm file into the .wav path when the format is WAV.
 * Another createRecorder is needed before a later startRecording.
 */
package ovh.oft.micrecorder.libs;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavRecorder {

    private AudioRecord audioRecord;
    /**
     * volatile so that the recording thread sees stopRecording's false and leaves its loop.
     */
    private volatile boolean recording;
    private int sampleRate = 44100;
    private int bufferSize;
    private int lastVolume = 0;
    private Thread recordingThread;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int audioSource;
    private String wavPath;
    private String pcmPath;
    private String outputFormat;
    private short[] audioBuffer;

    public WavRecorder(String outputPath, String outputFormat, String audioSource) {
        wavPath = outputPath;
        // For example, /rec/a.wav gives /rec/a.pcm.
        pcmPath = wavPath.replace(".wav", ".pcm");
        this.outputFormat = outputFormat;

        if (audioSource.equals("camera")) {
            this.audioSource = MediaRecorder.AudioSource.CAMCORDER;
        } else if (audioSource.equals("mic")) {
            this.audioSource = MediaRecorder.AudioSource.MIC;
        } else {
            this.audioSource = MediaRecorder.AudioSource.DEFAULT;
        }
    }

    private void convertToWav() {
        new CrashLogger().logMessage("Converting from "+pcmPath+" to "+wavPath);
        PcmToWavConverter c = new PcmToWavConverter();
        // The outcome is only logged; callers are not told whether conversion worked.
        if (c.convert(pcmPath, wavPath,false)) {
            new CrashLogger().logMessage("Fichier converti");
        } else {
            new CrashLogger().logMessage("Fichier non converti");
        }
    }

    /**
     * Runs on the recording thread until recording turns false. The file opens in append mode, so
     * an existing .pcm is extended; if it cannot be opened, reads continue but nothing is written.
     * The level is the mean absolute byte value less 32, floored at 0: bytes 10, -50 and 90
     * average 50, giving 18.
     */
    private void writeAudioData() {
        byte audioData[] = new byte[bufferSize];
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(pcmPath, true);
        } catch (FileNotFoundException e) {
            new CrashLogger().logException(e);
        }

        while (recording) {
            if (null == audioRecord) {
                break;
            }
            // gets the voice output from microphone to byte format
            int read = audioRecord.read(audioData, 0, bufferSize);

            // Write the captured audio to the file, skipping reads that failed with ERROR_INVALID_OPERATION
            if (AudioRecord.ERROR_INVALID_OPERATION != read && null != os) {
                try {
                    int volume = 0;

                    for (int i = 0; i < read; i++) {
                        volume += Math.abs(audioData[i]);

                    }
                    if (read > 0) {
                        volume = volume / read;
                        lastVolume = volume > 32 ? volume - 32 : 0;
                        Log.i("AudioRecordingWAV", "writeDataTOFile: volumn -- " + volume + " / lastvolumn -- " + lastVolume);
                    }

                    // Negative error codes other than ERROR_INVALID_OPERATION pass the check above
                    // but are kept out of the file here.
                    if (0 < read && read <= bufferSize) {
                        os.write(audioData, 0, read);
                    }
                } catch (IOException e) {
                    new CrashLogger().logException(e);
                }
            }
        }
        if (null != os) {
            try {
                os.close();
            } catch (IOException e) {
                new CrashLogger().logException(e);
            }
        }
    }

    /**
     * 오디오 데이터 기록 쓰레드 시작
     */
    private void startRecordingThread() {
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeAudioData(); // 실제 오디오 데이터 기록
            }
        }, "AudioRecorder Thread");

        recordingThread.start();
    }

    /**
     * The level that the recording thread measured in its last read: the mean magnitude of the
     * bytes read, less 32, so 0..96.
     */
    public int getLastVolume() {
        return lastVolume;
    }

    /**
     * Reads straight from the recorder on the caller's thread and returns the mean of the squared
     * 16-bit samples; for example, samples 100 and -100 give 10000. The decibel value is computed
     * only for the log, and the method returns 0 when not recording.
     */
    public double getAmplitude() {
        double amplitude = 0;
        if (recording) {
            int numberRead = audioRecord.read(audioBuffer, 0, audioBuffer.length);
            long v = 0;
            // Sum the squared samples
            for (int i = 0; i < numberRead; i++) {
                v += audioBuffer[i] * audioBuffer[i];
            }
            // amplitude 평균을 구한다.
            double mean = v / (double) numberRead;
            // dB로 변환한다. (기준 대비)
            double volume = 0;
            if (mean > 0) {
                volume = 10 * Math.log10(mean);
            }

            Log.e("Audiorecording","Amplitude : "+mean+" / Volume : "+volume);
            amplitude = mean;
        }
        return amplitude;
    }

    /**
     * WavRecorder 클래스를 사용하기 위해서 제일 처음 해야되는 작업. 버퍼, 오디오리코드 객체 생성
     */
    public void createRecorder() {
        // getMinBufferSize gives a byte count; the same count sizes both the byte reads and the
        // short array.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        audioBuffer = new short[bufferSize];
        // DEFAULT becomes MIC before the AudioRecord is created.
        if (audioSource == MediaRecorder.AudioSource.DEFAULT) {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
    }

    /**
     * 녹음 시작
     */
    public void startRecording() {
        // The flag is set before the thread starts so its loop does not exit at once; a second
        // call while recording does nothing.
        if (!recording) {
            recording = true;
            audioRecord.startRecording();
            startRecordingThread();
        }
    }

    /**
     * 녹음 종료
     */
    public void stopRecording() {
        // The recorder is cleared at the end, so a second call does nothing; the format check is
        // case-sensitive and matches only "WAV".
        if (null != audioRecord) {
            recording = false;
            audioRecord.stop();
            // The recording thread ends its last read and closes the PCM file before the
            // recorder is released and the file converted.
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                new CrashLogger().logException(e);
            }
            audioRecord.release();
            audioRecord = null;
            recordingThread = null;

            if (outputFormat.equals("WAV")) {
                convertToWav();
            }
        }
    }
}
