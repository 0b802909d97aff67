package cc.mellatro.ssl;

import cc.mellatro.util.Util;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements a discretized DOA spectrum.
 * 
 */
public class DOASpectrum implements Serializable {
	
	/**
	 * Represents a DOA spectrum peak.
	 */
	public class Peak implements Serializable, Comparable<Peak> {
		private static final long serialVersionUID = -8987336592733416370L;
		private int index;
		private double value;
		
		public Peak(int index, double value) {
			this.index = index;
			this.value = value;
		}
		
		public int index() {
			return index;
		}
		
		public double doa() {
			return i2d(index);
		}
		
		public double value() {
			return value;
		}
		
		@Override
		public int compareTo(Peak p) {
			// Ordering is by descending value, so sorting a list puts the highest peak first.
			if(value > p.value)
				return -1;
			if(value < p.value)
				return 1;
			return 0;
		}
		
		@Override
		public String toString() {
			return doa() + ": " + value();
		}
	}
	
	private static final long serialVersionUID = -7412981057677401876L;
	/**
	 * Array of the DOA scanning angles in degree.
	 */
	private double[] scandoa;
	/**
	 * Array of the corresponding DOA spectrum values of the scanning grid.
	 */
	private double[] doaspectrum;
	
	/**
	 * Lower scan index.
	 */
	private int ilower;
	
	/**
	 * Upper scan index.
	 */
	private int iupper;
	
	/**
	 * Constructs a discrete DOA spectrum with a predefined number of equidistant
	 * angles from -180 to 180 degree.
	 * 
	 * @param ddeg
	 *            increments in degree
	 */
	public DOASpectrum(double ddeg) {
		// The grid is half-open: with ddeg = 10 there are 36 points from -180 to 170, so +180 is
		// not a grid point and maps back to index 0.
		scandoa = Util.linspace(-180.0, 180.0 - ddeg,
				(int) Math.round(360.0d / ddeg));
		ilower = 0;
		iupper = scandoa.length - 1;
		doaspectrum = new double[scandoa.length];
	}
	
	/**
	 * Constructs a discrete DOA spectrum with a predefined number of equidistant
	 * angles from -180 to 180 degree.
	 * 
	 * @param numscans
	 *            number of scanning points of the spectrum.
	 */
	public DOASpectrum(int numscans) {
		this(360d / numscans);
	}
	
	public double doaIncrement() {
		// Assumes at least two scanning points.
		return scandoa[1]-scandoa[0];
	}
	
	/**
	 * Gets the number of DOA scans.
	 * 
	 * @return the number of DOA dimension scanning points of the spectrum.
	 */
	public int numScans() {
		return scandoa.length;
	}
	
	/**
	 * Gets the scanning DOAs.
	 * 
	 * @return array of the DOA scanning angles in degree.
	 */
	public double[] scanningDOAs() {
		// The internal array is returned, so writes by the caller change this spectrum.
		return scandoa;
	}
	
	/**
	 * Gets the spectrum values.
	 * 
	 * @return array of the corresponding DOA spectrum values of the scanning
	 *         grid.
	 */
	public double[] doaSpectrum() {
		return doaspectrum;
	}
	
	/**
	 * Gets the DOA grid index of a given azimuth angle.
	 * 
	 * @param degree
	 *            azimuth angle in degree
	 * @return the index of the nearest neighbor grid point in the discrete DOA
	 *         spectrum.
	 */
	public int d2i(double degree) {
		int idx = 0;
		degree = doaMod(degree);
		// Example with a 10 degree grid: 175 gives round(355 / 10) = 36, one past the last index;
		// the check below wraps it to index 0, which is -180, the same direction.
		idx = (int) Math.round((degree+180.0d)/doaIncrement());
		if (idx < 0)
			idx = 0;
		else if (idx > scandoa.length - 1)
			idx = 0;
		return idx;
	}
	
	/**
	 * Gets the DOA grid azimuth angle of a given index.
	 * 
	 * @param index
	 *            index to retrieve angle of
	 * @return the DOA angle at the given discretization index
	 */
	public double i2d(int index) {
		return scandoa[index];
	}
	
	/**
	 * Gets the DOA value of a given angle.
	 * 
	 * @param degree azimuth angle  
	 * @return the DOA value at the given degree angle or its nearest neighbor
	 *         value.
	 */
	public double getValue(double degree) {
		return doaspectrum[d2i(degree)];
	}

	/**
	 * Sets the DOA value of a given angle.
	 * 
	 * @param degree
	 *            azimuth angle
	 * @param value
	 *            value to set
	 */
	public void setValue(double degree, double value) {
		doaspectrum[d2i(degree)] = value;
	}
	
	/**
	 * Resets the DOA spectrum to zero.
	 */
	public void clear() {
		Arrays.fill(doaspectrum, 0d);
	}
	
	/**
	 * Gets the index range of the spectrum array that is scanned for maxima.
	 * 
	 * @return point holding the lower (x) and upper (y) scan index
	 */
	public Point getScanIndices() {
		return new Point(ilower, iupper);
	}
	
	/**
	 * Sets the index range of the spectrum array that is scanned for maxima.
	 * 
	 * @param ilower
	 *            lower scan index (inclusive)
	 * @param iupper
	 *            upper scan index (inclusive)
	 */
	public void setScanIndices(int ilower, int iupper) {
		// Lower and upper are checked separately; nothing requires ilower not to exceed iupper,
		// and in that case the peak searches visit no index.
		if(ilower < 0 || ilower >= numScans())
			throw new IndexOutOfBoundsException(ilower + ", " + numScans());
		if(iupper < 0 || iupper >= numScans())
			throw new IndexOutOfBoundsException(iupper + ", " + numScans());
		this.ilower = ilower;
		this.iupper = iupper;
	}
	
	/**
	 * Gets the maximum value of all spectrum values within scan area.
	 * 
	 * @return highest spectrum value
	 */
	public Peak peak() {
		int index = 0;
		// If the scan range holds only NaN values, the returned peak is index 0 with negative
		// infinity.
		double value = Double.NEGATIVE_INFINITY;
		for (int i = ilower; i <= iupper; i++)
			if (doaspectrum[i] > value) {
				value = doaspectrum[i];
				index = i;
			}
		return new Peak(index,value);
	}
	
	/**
	 * Gets the highest positive local maxima of the spectrum within scan area.
	 * 
	 * @param maxnumpeaks max. number of peaks to return
	 * @param localradius radius in indices of the neighborhood a local maximum
	 *            must dominate
	 * @return peaks sorted by descending value
	 */
	public List<Peak> peak(int maxnumpeaks, int localradius) {
		
		/* Find local maxima */
		double peakres[] = new double[doaspectrum.length];
		for (int i = ilower; i <= iupper; i++) {
			// Starting at zero means a window whose values are all zero or negative yields no
			// local maximum, so only positive peaks are reported.
			double lmax = 0d;
			int lmaxi = 0;
			// The neighbourhood wraps around the array ends because the grid is circular; this
			// assumes localradius is smaller than the number of scans.
			for(int ii = i-localradius; ii <= i+localradius; ii++) {
				int realidx;
				if(ii < 0)
					realidx = ii+doaspectrum.length;
				else if(ii >= doaspectrum.length)
					realidx = ii-doaspectrum.length;
				else
					realidx = ii;
				
				if(doaspectrum[realidx] > lmax) {
					lmax = doaspectrum[realidx];
					lmaxi = realidx;
				}
			}
			// Only strict domination counts: on a plateau the first larger value in the window
			// wins, so at most one index of equal values becomes a peak.
			if(lmaxi == i)
				peakres[i] = doaspectrum[i];
		}
		
		/* Add peaks to sorted list */
		List<Peak> peakval = new ArrayList<Peak>(maxnumpeaks*10);
		// The whole array is scanned, but only indices inside the scan range can be nonzero here.
		for(int i = 0; i < peakres.length; i++)
			if(peakres[i] > 0d)
				peakval.add(new Peak(i,peakres[i]));
		Collections.sort(peakval);
		
		/* Copy k highest peaks to return list */
		List<Peak> retval = new ArrayList<Peak>(maxnumpeaks);
		for(int i = 0; i < Math.min(maxnumpeaks, peakval.size()); i++)
			retval.add(peakval.get(i));
		
		return retval;
	}
	
	/**
	 * Modifies the azimuth degree angle into the canonical discretization
	 * interval.
	 * 
	 * @param degree
	 *            any azimuth angle in degree values
	 * @return the azimuth angle that is modified so that it fulfills
	 *         <center>-180 &le; degree &le; 180</center>
	 */
	public static double doaMod(double degree) {
		// Java's % keeps the sign of the dividend, so -3419 % 360 is -179 and only one correction
		// step is ever needed. Both -180 and 180 can come out unchanged.
		degree %= 360;
		if (degree < -180)
			degree += 360;
		else if (degree > 180)
			degree -= 360;
		return degree;
	}

	/**
	 * Computes a azimuth degree angle difference.
	 * 
	 * @param doa0
	 *            any azimuth angle in degree values
	 * @param doa1
	 *            any azimuth angle in degree values
	 * @return modified difference value so that it fulfills
	 *         <center>-180 &le; delta &le; 180</center>
	 */
	public static double doaSubtract(double doa0, double doa1) {
		// Example: -179 minus 179 is -358, which maps to 2, the short way round.
		return doaMod(doaMod(doa0)-doaMod(doa1));
	}
	
	/**
	 * Modifies the azimuth radian angle into the canonical discretization
	 * interval.
	 * 
	 * @param rad
	 *            any azimuth angle in radian values
	 * @return the azimuth angle that is modified so that it fulfills
	 *         <center>-Pi &le; radian &le; Pi</center>
	 */
	public static double doaModRad(double rad) {
		// Same sign rule as the degree version: the remainder keeps the sign of rad.
		rad %= (2*Math.PI);
		if (rad < -Math.PI)
			rad += 2*Math.PI;
		else if (rad > Math.PI)
			rad -= 2*Math.PI;
		return rad;
	}

	/**
	 * Computes a azimuth rad angle difference.
	 * 
	 * @param rad0
	 *            any azimuth angle in rad values
	 * @param rad1
	 *            any azimuth angle in rad values
	 * @return modified difference value so that it fulfills
	 *         <center>-Pi &le; delta &le; Pi</center>
	 */
	public static double doaSubtractRad(double rad0, double rad1) {
		return doaModRad(doaModRad(rad0)-doaModRad(rad1));
	}
	
	/**
	 * Converts a degree value to the modulo interval from 0 to 360 degree. 
	 * 
	 * @param doa degree to be converted
	 * @return converted degree value
	 */
	public static double doaTo360(double doa) {
		doa = doaMod(doa);
		// Only -180 to -0 shift, so 180 stays 180 and -180 becomes 180 as well.
		if(doa < 0)
			doa += 360;
		return doa;
	}
	
	public static void main(String[] args) {
		double degree = -3419d;
		System.out.println(doaMod(degree));
		System.out.println(doaSubtract(-179d,179d));
	}
}
