/*
 * Callback that receives a TTSEvent when synthesized audio or an error comes back.
 */
package cc.mellatro.demo.flow;

import java.io.Serializable;

public interface TTSListener extends Serializable {

	public void ttsDataReturned(TTSEvent e);

}
