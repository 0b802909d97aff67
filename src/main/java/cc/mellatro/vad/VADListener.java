package cc.mellatro.vad;

import java.io.Serializable;

/**
 * 语音活性检测事件监听器
 * 
 *
 */
public interface VADListener extends Serializable {

	/**
	 * 状态变化
	 * 
	 * @param e
	 */
	void vadStatusChanged(VADEvent e);

	/**
	 * 语音开始
	 * 
	 * @param e
	 */
	void voiceStartDetected(VADEvent e);

	/**
	 * 语音停止
	 * 
	 * @param e
	 */
	void voiceStopDetected(VADEvent e);

}
