/*
 * Serializable callback that receives a WakeEvent through processWaked.
 */
package cc.mellatro.wake;

import java.io.Serializable;

public interface WakeListener extends Serializable {

    void processWaked(WakeEvent event);
}
