package cc.mellatro.blas;

import java.io.Serializable;

/**
 * A complex matrix, rows are channels and columns are time.
 */
public class ComplexMatrix implements Serializable {
	private static final long serialVersionUID = -6093466470170460237L;

	private double[][] re;
	private double[][] im;

	/**
	 * Constructs a zero matrix.
	 * @param rows number of rows
	 * @param cols number of columns
	 */
	public ComplexMatrix(int rows, int cols) {
		// Both parts start at zero and every row has cols entries.
		re = new double[rows][cols];
		im = new double[rows][cols];
	}

	public int numRows() { return re.length; }

	/**
	 * Columns are read from row 0; zero rows give 0 columns rather than an exception.
	 */
	public int numColumns() { return re.length == 0 ? 0 : re[0].length; }

	public double getReal(int row, int col) { return re[row][col]; }

	public double getImaginary(int row, int col) { return im[row][col]; }

	public void setReal(int row, int col, double v) { re[row][col] = v; }

	public void setImaginary(int row, int col, double v) { im[row][col] = v; }
}
