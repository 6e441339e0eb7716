/*
 * Offline streaming speech recognition using a model loaded from a folder in the app's private
 * files directory. preload() loads the model on a background thread. start() loads it if still
 * needed, replaces any open recognizer and marks the engine running. feedPCM() hands each chunk to
 * the recognizer and posts finished or partial text to the callback on the main thread. stop()
 * flushes the remaining text and closes the recognizer, and release() also closes the model. The
 * preload thread and callers share the model, recognizer and flags, so every method that touches
 * the recognizer or the model's loading or freeing is synchronized on the engine.
 */
package com.prironia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Vosk-based offline ASR engine.
 * Implements the unified ASREngine interface for streaming speech recognition.
 */
public class VoskEngine implements ASREngine {

    private static final String TAG = "VoskEngine";
    private static final String MODEL_ASSETS_PATH = "vosk-model";
    /**
     * The recognizer is created with this rate, so PCM passed to feedPCM must be recorded at the
     * same rate for the text to be meaningful.
     */
    private static final float SAMPLE_RATE = 16000f;

    private Context context;
    private ASREngine.Callback callback;
    private Model model = null;
    private Recognizer recognizer = null;
    /**
     * Volatile so isRunning() and isReady() can be read from any thread without taking the
     * engine's lock.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isInitialized = false;
    private String modelInternalPath;

    /**
     * Every result callback is posted through this handler, so listeners always run on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public VoskEngine(Context context, ASREngine.Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        // The model location is fixed here as <filesDir>/vosk-model, and ensureModelReady only
        // ever looks in this folder.
        this.modelInternalPath = new File(context.getFilesDir(), MODEL_ASSETS_PATH).getAbsolutePath();
    }

    @Override
    public String getId() { return "vosk"; }

    @Override
    public String getName() { return "Vosk"; }

    @Override
    public boolean isReady() { return isInitialized && model != null; }

    @Override
    public boolean isRunning() { return isRunning; }

    @Override
    public void setCallback(ASREngine.Callback callback) { this.callback = callback; }

    @Override
    public void preload() {
        // If two calls both pass this unsynchronized check, the second thread waits on
        // ensureModelReady's lock and then finds the model already loaded.
        if (isInitialized && model != null) return;
        new Thread(() -> {
            try {
                boolean ready = ensureModelReady();
                Log.i(TAG, "Vosk preload result: " + ready);
                // onReady is posted only on success; a missing model folder is just logged, so
                // callers learn of it only when start() reports an error.
                if (ready && callback != null) {
                    mainHandler.post(() -> callback.onReady());
                }
            } catch (Throwable t) {
                Log.e(TAG, "Vosk preload error", t);
            }
        }, "VoskPreload").start();
    }

    @Override
    public synchronized void start() {
        // If preload() has not finished, start() waits for its load or loads the model itself, so
        // start() can block.
        // A failure is reported on the caller's thread, not posted.
        if (!ensureModelReady()) {
            if (callback != null) callback.onError("Vosk模型加载失败");
            return;
        }
        // Calling stop() first flushes and closes a recognizer left over from an earlier session,
        // posting its last text, before a new one replaces it; the lock is reentrant, so the
        // nested call does not deadlock.
        stop();
        try {
            recognizer = new Recognizer(model, SAMPLE_RATE);
            // Vosk then adds per-word detail to its result JSON; only the text field is read here.
            recognizer.setWords(true);
            // The flag is set only after the recognizer exists, so feedPCM never sees a running
            // engine with a null recognizer.
            isRunning = true;
            Log.i(TAG, "Vosk recognizer started (passive mode)");
        } catch (Throwable t) {
            Log.e(TAG, "Failed to create Vosk recognizer", t);
            isRunning = false;
            if (callback != null) callback.onError("Vosk识别器启动失败: " + t.getMessage());
        }
    }

    @Override
    public synchronized void feedPCM(byte[] data, int size) {
        // Chunks arriving before start() or after stop() are silently dropped.
        if (!isRunning || recognizer == null) return;
        try {
            // Vosk returns true when it detects the end of an utterance, such as a pause after a
            // phrase. getResult() then yields that phrase, which goes to onFinalResult; otherwise
            // the growing partial text goes to onPartialResult.
            if (recognizer.acceptWaveForm(data, size)) {
                String result = parseResultText(recognizer.getResult());
                Log.i(TAG, "Vosk final: " + result);
                if (result != null && !result.isEmpty()) {
                    // The callback is re-read when the posted task runs, since setCallback may
                    // have replaced or cleared it by then.
                    mainHandler.post(() -> {
                        if (callback != null) callback.onFinalResult(result);
                    });
                }
            } else {
                String partial = parsePartialText(recognizer.getPartialResult());
                if (partial != null && !partial.isEmpty()) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onPartialResult(partial);
                    });
                }
            }
        } catch (Throwable t) {
            // A failing chunk is only logged, and the session keeps running for the next chunk.
            Log.e(TAG, "feedPCM error", t);
        }
    }

    @Override
    public synchronized void stop() {
        isRunning = false;
        if (recognizer != null) {
            try {
                // getFinalResult returns audio not yet closed by a pause, so stopping mid-sentence
                // still delivers the last words as a final result.
                String finalResult = parseResultText(recognizer.getFinalResult());
                Log.i(TAG, "Vosk flushed: " + finalResult);
                if (finalResult != null && !finalResult.isEmpty()) {
                    mainHandler.post(() -> {
                        if (callback != null) callback.onFinalResult(finalResult);
                    });
                }
            } catch (Throwable ignored) {}
            try { recognizer.close(); } catch (Exception ignored) {}
            // Nulling the field makes later stop(), getResult() and getPartialResult() calls
            // no-ops that return "".
            recognizer = null;
        }
        Log.i(TAG, "Vosk recognizer stopped");
    }

    @Override
    public synchronized String getResult() {
        if (recognizer != null) {
            try { return parseResultText(recognizer.getResult()); } catch (Throwable t) { return ""; }
        }
        return "";
    }

    @Override
    public synchronized String getPartialResult() {
        if (recognizer != null) {
            try { return parsePartialText(recognizer.getPartialResult()); } catch (Throwable t) { return ""; }
        }
        return "";
    }

    @Override
    public void processFullAudio(byte[] pcmData) {
        // Vosk processes audio chunk-by-chunk via feedPCM; no batch mode needed.
        Log.i(TAG, "Vosk batch mode skipped (already processed via streaming)");
    }

    @Override
    public synchronized void release() {
        // The session is stopped first because the recognizer was built on the model and must be
        // flushed and closed before the model is.
        stop();
        if (model != null) {
            try { model.close(); } catch (Exception ignored) {}
            model = null;
        }
        // After release, a later preload() or start() loads the model again from disk.
        isInitialized = false;
    }

    /**
     * Ensure the Vosk model is loaded and ready. Synchronized, so start() and release() wait for a
     * load on the preload thread instead of loading a second model or releasing before it is
     * stored.
     */
    private synchronized boolean ensureModelReady() {
        if (isInitialized && model != null) return true;
        File internalModelDir = new File(modelInternalPath);
        // A folder without am/final.mdl, for example an incomplete download, is rejected without
        // attempting a load.
        if (!internalModelDir.exists() || !new File(internalModelDir, "am/final.mdl").exists()) {
            Log.w(TAG, "Downloaded Vosk model not found at " + modelInternalPath);
            return false;
        }
        try {
            // Loading reads the whole model from disk while holding the engine's lock, so callers
            // of start(), feedPCM() and the other synchronized methods wait until it finishes.
            model = new Model(modelInternalPath);
            isInitialized = true;
            Log.i(TAG, "Vosk model loaded from " + modelInternalPath);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to load Vosk model", t);
            isInitialized = false;
            model = null;
            return false;
        }
    }

    /** Parse final recognition result JSON, returning the "text" field. */
    private String parseResultText(String json) {
        // Null or malformed JSON yields "", which callers treat as nothing recognized; {"text":"
        // hello "} yields "hello".
        if (json == null) return "";
        try {
            return new JSONObject(json).optString("text", "").trim();
        } catch (Exception e) {
            return "";
        }
    }

    /** Parse partial recognition result JSON, returning the "partial" field. */
    private String parsePartialText(String json) {
        if (json == null) return "";
        try {
            return new JSONObject(json).optString("partial", "").trim();
        } catch (Exception e) {
            return "";
        }
    }
}
