/*
 * Stand-in for iFlytek MSC (com.iflytek.cloud.SpeechRecognizer), the cloud dictation engine,
 * which no registry serves (and whose jar needs ARM native code and iFlytek's cloud).
 *
 * The microphone is a setting: what the user says in one listening session is read when
 * startListening is called, from
 *   - system property "iflytek.mic.file": a UTF-8 text file, one utterance a line; each session
 *     takes the first line and removes it from the file (an empty line is silence), or else
 *   - system property "iflytek.mic": the next utterance; it is cleared once heard.
 * Nothing there means the user said nothing.
 *
 * A session runs on the main looper's clock, like the real engine's callbacks on the main thread:
 * speech begins 300 ms after the start (onBeginOfSpeech), lasts 250 ms a character with
 * onVolumeChanged every 100 ms, ends after "vad_eos" ms of silence (onEndOfSpeech), and the result
 * comes 100 ms later as one chunk in iFlytek's "iat" JSON format (isLast = true). When nothing is
 * said, error 10118 ("您好像没有说话哦") comes after "vad_bos" ms. When "asr_audio_path" is set,
 * the session's audio (16 kHz mono 16-bit; a tone while speaking) is written there as a WAV file.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {
    public static final String MIC_FILE_PROPERTY = "iflytek.mic.file";
    public static final String MIC_PROPERTY = "iflytek.mic";

    private static final String TAG = "iflytek-stub";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long SPEECH_LEAD_MS = 300;
    private static final long MS_PER_CHAR = 250;
    private static final long VOLUME_STEP_MS = 100;
    private static final long CLOUD_MS = 100;
    private static final int SAMPLE_RATE = 16000;

    private static SpeechRecognizer sInstance;

    private Handler mHandler;
    private final Map<String, String> mParams = new HashMap<String, String>();
    private Session mSession;

    private SpeechRecognizer() {
    }

    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (sInstance == null) {
            sInstance = new SpeechRecognizer();
        }
        if (listener != null) {
            sInstance.handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return sInstance;
    }

    /** "params" sets a "k=v,k=v" list; "params" with null clears every parameter, as in MSC. */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key)) {
            if (value == null) {
                mParams.clear();
            } else {
                for (String pair : value.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        mParams.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        } else if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    public synchronized String getParameter(String key) {
        return mParams.get(key);
    }

    /** Starts a session (a running one is cancelled first). */
    public synchronized int startListening(RecognizerListener listener) {
        cancel();
        String said = hear();
        Log.d(TAG, "startListening, heard: " + (said.isEmpty() ? "(silence)" : said));
        mSession = new Session(listener, said, paramLong("vad_bos", 5000), paramLong("vad_eos", 1800),
                mParams.get("asr_audio_path"));
        mSession.schedule();
        // The stub always returns success, whereas the real call returns an error code when a
        // session cannot be started.
        return ErrorCode.SUCCESS;
    }

    /** Stops recording: speech already begun is recognised now; before that, nothing was said. */
    public synchronized void stopListening() {
        Session s = mSession;
        if (s == null) {
            return;
        }
        handler().removeCallbacksAndMessages(s);
        s.finishNow();
    }

    /** Drops the session without any further callback. */
    public synchronized void cancel() {
        if (mSession != null) {
            handler().removeCallbacksAndMessages(mSession);
            mSession = null;
        }
    }

    public synchronized boolean destroy() {
        cancel();
        synchronized (SpeechRecognizer.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        return true;
    }

    private synchronized Handler handler() {
        if (mHandler == null || mHandler.getLooper() != Looper.getMainLooper()) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    private long paramLong(String key, long def) {
        try {
            return Long.parseLong(mParams.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    /** Reads what the user says in this session from the microphone setting. */
    private static String hear() {
        String path = System.getProperty(MIC_FILE_PROPERTY);
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            synchronized (SpeechRecognizer.class) {
                try {
                    if (!file.isFile()) {
                        return "";
                    }
                    List<String> lines = new ArrayList<String>(Files.readAllLines(file.toPath(), UTF8));
                    if (lines.isEmpty()) {
                        return "";
                    }
                    String said = lines.remove(0);
                    Files.write(file.toPath(), lines, UTF8);
                    return said.trim();
                } catch (IOException e) {
                    Log.w(TAG, "microphone file unreadable: " + path, e);
                    return "";
                }
            }
        }
        synchronized (SpeechRecognizer.class) {
            String said = System.getProperty(MIC_PROPERTY);
            if (said == null) {
                return "";
            }
            System.clearProperty(MIC_PROPERTY);
            return said.trim();
        }
    }

    /** The dictation result chunk for a sentence in iFlytek's "iat" format. */
    static String iatJson(String text, int sn, boolean last) {
        try {
            JSONArray ws = new JSONArray();
            // Words: runs of non-space characters, each keeping the spaces before it.
            for (String word : text.split("(?<=\\S)(?=\\s)")) {
                if (word.isEmpty()) {
                    continue;
                }
                JSONObject cw = new JSONObject();
                cw.put("sc", 0.00);
                cw.put("w", word);
                JSONObject w = new JSONObject();
                w.put("bg", 0);
                w.put("cw", new JSONArray().put(cw));
                ws.put(w);
            }
            JSONObject result = new JSONObject();
            result.put("sn", sn);
            result.put("ls", last);
            result.put("bg", 0);
            result.put("ed", 0);
            result.put("ws", ws);
            return result.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Session {
        final RecognizerListener mListener;
        final String mSaid;
        final long mBos;
        final long mEos;
        final String mAudioPath;
        final long mStart = android.os.SystemClock.uptimeMillis();
        volatile boolean mBegun;
        volatile boolean mEnded;

        Session(RecognizerListener listener, String said, long bos, long eos, String audioPath) {
            mListener = listener;
            mSaid = said;
            mBos = bos;
            mEos = eos;
            mAudioPath = audioPath;
        }

        long speechMs() {
            return Math.max(2, mSaid.codePointCount(0, mSaid.length())) * MS_PER_CHAR;
        }

        void schedule() {
            if (mSaid.isEmpty()) {
                at(mBos, new Runnable() {
                    @Override
                    public void run() {
                        error(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦"));
                    }
                });
                return;
            }
            at(SPEECH_LEAD_MS, new Runnable() {
                @Override
                public void run() {
                    begin();
                }
            });
            for (long t = 0; t < speechMs(); t += VOLUME_STEP_MS) {
                final int volume = (int) (10 + (t / VOLUME_STEP_MS * 7) % 20);
                at(SPEECH_LEAD_MS + t, new Runnable() {
                    @Override
                    public void run() {
                        if (current() && mListener != null) {
                            // The data handed with each volume step is an all-zero buffer of 3200
                            // bytes (16000 samples/s × 2 bytes × 100 ms / 1000), whereas the real
                            // engine hands over the audio it recorded.
                            mListener.onVolumeChanged(volume, new byte[(int) (SAMPLE_RATE * 2 * VOLUME_STEP_MS / 1000)]);
                        }
                    }
                });
            }
            at(SPEECH_LEAD_MS + speechMs() + mEos, new Runnable() {
                @Override
                public void run() {
                    end();
                }
            });
            at(SPEECH_LEAD_MS + speechMs() + mEos + CLOUD_MS, new Runnable() {
                @Override
                public void run() {
                    result();
                }
            });
        }

        /** Called under the recogniser's lock by stopListening. */
        void finishNow() {
            if (!mBegun) {
                at(0, new Runnable() {
                    @Override
                    public void run() {
                        if (current() && mListener != null) {
                            mListener.onEndOfSpeech();
                        }
                        error(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦"));
                    }
                });
                return;
            }
            at(0, new Runnable() {
                @Override
                public void run() {
                    end();
                }
            });
            at(CLOUD_MS, new Runnable() {
                @Override
                public void run() {
                    result();
                }
            });
        }

        private void at(long delayMs, Runnable r) {
            handler().postAtTime(r, this, mStart + delayMs < android.os.SystemClock.uptimeMillis()
                    ? android.os.SystemClock.uptimeMillis() : mStart + delayMs);
        }

        private boolean current() {
            synchronized (SpeechRecognizer.this) {
                return mSession == this;
            }
        }

        private boolean close() {
            synchronized (SpeechRecognizer.this) {
                if (mSession != this) {
                    return false;
                }
                mSession = null;
            }
            writeAudio();
            return true;
        }

        private void begin() {
            if (current()) {
                mBegun = true;
                if (mListener != null) {
                    mListener.onBeginOfSpeech();
                }
            }
        }

        private void end() {
            if (current() && !mEnded) {
                mEnded = true;
                if (mListener != null) {
                    mListener.onEndOfSpeech();
                }
            }
        }

        private void result() {
            if (close() && mListener != null) {
                Log.d(TAG, "result: " + mSaid);
                mListener.onResult(new RecognizerResult(iatJson(mSaid, 1, true)), true);
            }
        }

        private void error(SpeechError error) {
            if (close() && mListener != null) {
                Log.d(TAG, "error " + error.getErrorCode());
                mListener.onError(error);
            }
        }

        /** Writes the session's audio as WAV when asr_audio_path was set. */
        private void writeAudio() {
            if (mAudioPath == null || mAudioPath.isEmpty()) {
                return;
            }
            long totalMs = mSaid.isEmpty() ? mBos : SPEECH_LEAD_MS + speechMs() + mEos;
            int samples = (int) (SAMPLE_RATE * totalMs / 1000);
            int speechFrom = (int) (SAMPLE_RATE * SPEECH_LEAD_MS / 1000);
            int speechTo = mSaid.isEmpty() ? 0 : (int) (SAMPLE_RATE * (SPEECH_LEAD_MS + speechMs()) / 1000);
            ByteArrayOutputStream pcm = new ByteArrayOutputStream(samples * 2);
            for (int i = 0; i < samples; i++) {
                int v = i >= speechFrom && i < speechTo ? (int) (6000 * Math.sin(2 * Math.PI * 220 * i / SAMPLE_RATE)) : 0;
                pcm.write(v & 0xff);
                pcm.write((v >> 8) & 0xff);
            }
            File file = new File(mAudioPath);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.w(TAG, "cannot make " + dir);
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] data = pcm.toByteArray();
                out.write(wavHeader(data.length));
                out.write(data);
            } catch (IOException e) {
                Log.w(TAG, "cannot write " + file, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static byte[] wavHeader(int dataLength) {
        ByteArrayOutputStream h = new ByteArrayOutputStream(44);
        writeAscii(h, "RIFF");
        writeInt(h, 36 + dataLength, 4);
        writeAscii(h, "WAVEfmt ");
        writeInt(h, 16, 4);
        writeInt(h, 1, 2);
        writeInt(h, 1, 2);
        writeInt(h, SAMPLE_RATE, 4);
        writeInt(h, SAMPLE_RATE * 2, 4);
        writeInt(h, 2, 2);
        writeInt(h, 16, 2);
        writeAscii(h, "data");
        writeInt(h, dataLength, 4);
        return h.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }
}
