/*
 * Maps each user-selectable engine choice to its kind and to the titles and description shown for
 * it. The SYSTEM_SPEECH and SHERPA_OFFLINE kinds have no option.
 */
package com.prironia.app.speech

enum class SpeechEngineOption(
    val kind: SpeechEngineKind,
    val title: String,
    val shortTitle: String,
    val description: String,
) {
    ONLINE_API(
        kind = SpeechEngineKind.CLOUD_ASR,
        title = "在线 API 识别",
        shortTitle = "在线 API",
        description = "走提个醒后台代理，默认使用后台已配置的腾讯 ASR。",
    ),
    SYSTEM_SPEECH(
        kind = SpeechEngineKind.SYSTEM_ON_DEVICE,
        title = "系统语音识别",
        shortTitle = "系统识别",
        description = "优先调用手机端侧中文包；不可用时调用系统语音服务，是否联网由手机系统决定。",
    ),
    LOCAL_VOSK(
        kind = SpeechEngineKind.VOSK_OFFLINE,
        title = "本地 Vosk 识别",
        shortTitle = "本地 Vosk",
        description = "使用已下载的离线模型，不上传语音。",
    ),
    ;

    companion object {
        /**
         * Returns null for a kind no entry uses, such as SHERPA_OFFLINE.
         */
        fun fromKind(kind: SpeechEngineKind): SpeechEngineOption? =
            entries.firstOrNull { it.kind == kind }

        /**
         * Matches the enum constant name exactly; null or unknown names yield null.
         */
        fun fromStoredName(name: String?): SpeechEngineOption? =
            entries.firstOrNull { it.name == name }
    }
}
