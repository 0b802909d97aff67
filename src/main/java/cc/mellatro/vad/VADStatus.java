package cc.mellatro.vad;

/**
 * VAD状态
 * 
 *
 */
public enum VADStatus {

	/**
	 * The order has no effect on VQEVADSink, which maps native codes 0 to 5 to these constants
	 * with an explicit switch.
	 */
	NO_VOICE, // 无语音
	VOICE, // 语音;
	VOICE_PAUSE, // 语音停顿
	VOICE_END, // 语音结束
	SILENCE_TOO_LONG, // 静音时间过长
	VOICE_TOO_SHORT; // 语音时间过短；

}
