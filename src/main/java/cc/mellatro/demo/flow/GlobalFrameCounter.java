package cc.mellatro.demo.flow;

import java.io.Serializable;

/**
 * Shared frame clock, so several stages report one frame index.
 */
public interface GlobalFrameCounter extends Serializable 
{
	/**
	 * Get the total frame index
	 */
	public abstract long frameIndex();
}
