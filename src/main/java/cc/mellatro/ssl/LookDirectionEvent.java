/*
 * Holds one serializable look-direction angle in degrees, folded into -180 to 180 by
 * DOASpectrum.doaMod on construction.
 */
package cc.mellatro.ssl;

import java.io.Serializable;

public class LookDirectionEvent implements Serializable {
	private static final long serialVersionUID = 7603489630330425180L;
	private double look;
	
	public LookDirectionEvent(double look) {
		this.look = DOASpectrum.doaMod(look);
	}
	
	public double lookDirection() {
		return look;
	}
}
