/*
 * Wraps Vosk offline recognition for a caller that drives the session itself, with the model read
 * from a vosk-model folder in the app's private files and kept in memory until destroy().
 * startRecognizer() loads the model if needed and opens a fresh recognizer. feedPCM() recognizes
 * on the caller's thread and posts text to the main thread, and stopRecognizer() flushes and
 * closes the recognizer. Only model loading is synchronized, so the preload thread and a caller
 * never load the model twice.
 */
package com.prironia.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * VoskService — 封装 Vosk 离线语音识别引擎。
 *
 * 流程:
 * 1. preloadModel() 在子线程异步加载模型
 * 2. startRecognizer() 创建 Recognizer 准备识别
 * 3. feedPCM() 由外部调用喂入 PCM 数据
 * 4. stopRecognizer() flush 最终结果并释放 recognizer
 * 5. destroy() 释放全部资源
 *
 * 识别在调用线程中执行，结果回调通过 Handler post 到主线程。
 */
public class VoskService {

    private static final String TAG = "VoskService";

    /** 模型目录名 */
    private static final String MODEL_ASSETS_PATH = "vosk-model";

    /** 采样率 16kHz */
    private static final float SAMPLE_RATE = 16000f;

    // ===================== 回调接口 =====================

    public interface Callback {
        void onReady();
        void onPartialResult(String text);
        void onFinalResult(String text);
        void onError(String message);
        /** 录音音量级别 */
        void onVolumeLevel(int level);
    }

    // ===================== 内部字段 =====================

    private Context context;
    /**
     * Must be non-null: every callback call below dereferences it directly.
     */
    private Callback callback;
    private Model model = null;
    private Recognizer recognizer = null;
    /**
     * Volatile so the status getters can be read from any thread.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isInitialized = false;
    private String modelInternalPath;

    /** 主线程 Handler，回调 post 到主线程执行 */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public VoskService(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        // 模型在内部存储中的路径
        this.modelInternalPath = new File(context.getFilesDir(), MODEL_ASSETS_PATH).getAbsolutePath();
    }

    // ===================== 模型初始化 =====================

    /** 检查可下载 Vosk 模型是否可用。 */
    public boolean isModelAvailable() {
        File modelDir = new File(modelInternalPath);
        // All three checks must pass, so a folder whose am subfolder or am/final.mdl is missing
        // counts as unavailable, and no load is attempted.
        return modelDir.exists()
                && new File(modelDir, "am").isDirectory()
                && new File(modelDir, "am/final.mdl").exists();
    }

    /**
     * 确保模型已加载到内存（同步）。
     */
    public synchronized boolean ensureModelReady() {
        // The already-loaded check runs under the lock, so a caller racing the preload thread
        // waits and then reuses the loaded model.
        if (isInitialized && model != null) return true;
        if (!isModelAvailable()) {
            Log.e(TAG, "Downloaded Vosk model not available at " + modelInternalPath);
            return false;
        }
        try {
            // On failure both fields are cleared, so the next call retries the load from disk.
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

    // ===================== 识别控制 =====================

    public boolean startRecognizer() {
        if (!ensureModelReady()) {
            // A load failure is reported synchronously on the caller's thread, while recognition
            // results are posted to the main thread.
            callback.onError("Vosk模型加载失败");
            return false;
        }
        // Closes any previous recognizer first, which also posts that session's leftover text to
        // onFinalResult.
        stopRecognizer();
        try {
            recognizer = new Recognizer(model, SAMPLE_RATE);
            recognizer.setWords(true);
            isRunning = true;
            Log.i(TAG, "Vosk recognizer started (passive mode, waiting for PCM data)");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to create Vosk recognizer", t);
            isRunning = false;
            // A recognizer that cannot be created is only logged; the caller sees false with no
            // onError.
            return false;
        }
    }

    /**
     * 喂入 PCM 音频数据。
     * 如果 Vosk 检测到句子结束，解析最终结果并回调。
     */
    public void feedPCM(byte[] data, int size) {
        // Data arriving outside a started session is dropped.
        if (!isRunning || recognizer == null) return;
        try {
            // True when Vosk detects the end of an utterance; that phrase then goes to
            // onFinalResult, and otherwise the current partial text goes to onPartialResult.
            if (recognizer.acceptWaveForm(data, size)) {
                String raw = recognizer.getResult();
                String text = parseResultText(raw);
                if (text != null && !text.isEmpty()) {
                    mainHandler.post(() -> callback.onFinalResult(text));
                }
            } else {
                String raw = recognizer.getPartialResult();
                String text = parsePartialText(raw);
                if (text != null && !text.isEmpty()) {
                    mainHandler.post(() -> callback.onPartialResult(text));
                }
            }
        } catch (Throwable t) {
            // Errors in one chunk are logged, and the session continues.
            Log.e(TAG, "feedPCM error", t);
        }
    }

    public void stopRecognizer() {
        isRunning = false;
        if (recognizer != null) {
            try {
                // getFinalResult flushes audio not yet ended by a pause, so text spoken just
                // before stopping is still delivered.
                String finalResult = recognizer.getFinalResult();
                String text = parseResultText(finalResult);
                if (text != null && !text.isEmpty()) {
                    mainHandler.post(() -> callback.onFinalResult(text));
                    Log.i(TAG, "Vosk flushed final result: " + text);
                }
            } catch (Throwable ignored) {
            }
            try {
                recognizer.close();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        Log.i(TAG, "Vosk recognizer stopped");
    }

    // ===================== 资源释放 =====================

    public void destroy() {
        // The recognizer depends on the model, so it is flushed and closed before the model is
        // freed.
        stopRecognizer();
        if (model != null) {
            try {
                model.close();
            } catch (Exception ignored) {
            }
            model = null;
        }
        // A later ensureModelReady() loads the model again.
        isInitialized = false;
    }

    // ===================== 模型预加载 =====================

    /** 在子线程异步预加载模型。 */
    public void preloadModel() {
        // Reports nothing to the callback; success can only be seen through isModelReady().
        if (isInitialized && model != null) return;
        new Thread(() -> {
            boolean ready = ensureModelReady();
            Log.i(TAG, "Vosk preload result: " + ready);
        }, "VoskPreload").start();
    }

    /**
     * Extracts the trimmed text field, or "" when the JSON cannot be parsed; {"text":" hi "}
     * yields "hi".
     */
    private String parseResultText(String json) {
        try {
            return new JSONObject(json).optString("text", "").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    private String parsePartialText(String json) {
        try {
            return new JSONObject(json).optString("partial", "").trim();
        } catch (JSONException e) {
            return "";
        }
    }

    // ===================== 状态查询 =====================

    public boolean isModelReady() {
        return isInitialized && model != null;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
