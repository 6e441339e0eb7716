package com.prironia.app;

/**
 * Unified ASR (Automatic Speech Recognition) engine interface.
 *
 * Lifecycle:
 *   preload()  → initialize model in background
 *   start()    → begin recognition session
 *   feedPCM()  → receive audio data during session
 *   stop()     → end recognition session
 *   release()  → free all resources
 */
public interface ASREngine {

    /** Callback for ASR results and state changes */
    interface Callback {
        /**
         * Signals that the model is loaded, so a later start() does not have to load it.
         */
        void onReady();
        /**
         * Live hypothesis for the utterance in progress; a later partial or final result
         * supersedes it.
         */
        void onPartialResult(String result);
        /**
         * Receives one finished utterance; VoskEngine never delivers an empty string here.
         */
        void onFinalResult(String text);
        /**
         * Reports model load or recognizer start failures.
         */
        void onError(String message);
    }

    /** Engine identifier, e.g. "vosk" */
    String getId();

    /** Human-readable engine name */
    String getName();

    /** Whether the engine model is fully loaded and ready */
    boolean isReady();

    /** Whether the engine is actively processing */
    boolean isRunning();

    /** Async model loading. */
    void preload();

    /** Start a recognition session. */
    void start();

    /** Feed raw PCM audio data during an active session. */
    void feedPCM(byte[] data, int size);

    /** Stop the recognition session and flush any pending results. */
    void stop();

    /** Get the latest final result string (may be empty if nothing recognized). */
    String getResult();

    /** Get the current partial/live recognition result. */
    String getPartialResult();

    /** Batch process complete audio data (for non-streaming engines). */
    void processFullAudio(byte[] pcmData);

    /** Full resource cleanup. */
    void release();

    /** Set or replace the callback. */
    void setCallback(Callback callback);
}
