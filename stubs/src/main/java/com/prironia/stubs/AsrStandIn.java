package com.prironia.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stands in for the backend's cloud speech recognition (Tencent ASR behind /api/asr/recognize and
 * /api/asr/realtime/session), which can't be had here: no served package recognizes Chinese
 * speech. /api/asr/recognize takes the recording as a 16 kHz mono 16-bit WAV body and answers
 * with the text a test has handed over for the next recording, else
 * {"error":"asr_not_configured"}. /api/asr/realtime/session answers that realtime recognition is
 * not configured, so the app recognizes the whole recording instead.
 */
public final class AsrStandIn {
    private static final Map<BackendStandIn, AsrStandIn> INSTALLED = new IdentityHashMap<>();

    private final Deque<String> nextTexts = new ArrayDeque<>();

    /** Adds the ASR endpoints to the backend stand-in, once. */
    public static synchronized AsrStandIn on(BackendStandIn backend) {
        return INSTALLED.computeIfAbsent(backend, b -> {
            AsrStandIn asr = new AsrStandIn();
            b.route("/api/asr/recognize", asr::recognize);
            b.route("/api/asr/realtime/session", asr::realtimeSession);
            return asr;
        });
    }

    /** What the recognizer will hear in the next recording it gets. */
    public synchronized void recognizeNextRecordingAs(String text) {
        nextTexts.add(text);
    }

    private void recognize(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"error\":\"method_not_allowed\"}");
        } else if (body.length == 0) {
            answer(ex, 400, "{\"error\":\"audio_payload_empty\"}");
        } else if (!isWav16kMono(body)) {
            answer(ex, 400, "{\"error\":\"audio_format_unsupported\",\"message\":\"需要 16 kHz 单声道 WAV\"}");
        } else {
            String text;
            synchronized (this) {
                text = nextTexts.poll();
            }
            if (text == null) {
                answer(ex, 503, "{\"error\":\"asr_not_configured\"}");
            } else {
                answer(ex, 200, Json.write(Map.of("text", text)));
            }
        }
    }

    private void realtimeSession(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        answer(ex, 503, "{\"error\":\"asr_realtime_not_configured\",\"message\":\"实时语音识别未配置\"}");
    }

    /** RIFF/WAVE with a PCM fmt chunk (mono, 16000 Hz, 16 bit) and a data chunk holding its samples. */
    static boolean isWav16kMono(byte[] wav) {
        ByteBuffer in = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || !tag(wav, 0, "RIFF") || !tag(wav, 8, "WAVE")) return false;
        boolean format = false;
        int offset = 12;
        while (offset + 8 <= wav.length) {
            int size = in.getInt(offset + 4);
            if (size < 0 || offset + 8L + size > wav.length) return false;
            if (tag(wav, offset, "fmt ")) {
                format = size >= 16 && in.getShort(offset + 8) == 1 && in.getShort(offset + 10) == 1
                    && in.getInt(offset + 12) == 16000 && in.getShort(offset + 22) == 16;
            } else if (tag(wav, offset, "data")) {
                return format && size > 0 && size % 2 == 0;
            }
            offset += 8 + size + (size & 1);
        }
        return false;
    }

    private static boolean tag(byte[] bytes, int offset, String tag) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII).equals(tag);
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
