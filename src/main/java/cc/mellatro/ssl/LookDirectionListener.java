/*
 * Receives LookDirectionEvent callbacks when a look direction appears, disappears or changes;
 * implementers must be serializable.
 */
package cc.mellatro.ssl;

import java.io.Serializable;

public interface LookDirectionListener extends Serializable {
	public void lookDirectionAppear(LookDirectionEvent e);
	public void lookDirectionDisappear(LookDirectionEvent e);
	public void lookDirectionChanged(LookDirectionEvent e);
}
