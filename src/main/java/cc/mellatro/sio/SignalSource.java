package cc.mellatro.sio;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexMatrix;
import cc.mellatro.blas.ComplexVector;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 信号源，逐帧读取多通道采样，帧内每通道一个采样，结束时抛出EOFException
 */
public abstract class SignalSource implements Serializable {
	private static final long serialVersionUID = -5016498339126734707L;

	/**
	 * 通道数
	 * @return 通道数
	 */
	public abstract int numChannels();

	/**
	 * 读取一帧
	 * @param frame 帧，长度为通道数
	 * @throws IOException IO异常
	 * @throws EOFException 信号结束
	 */
	public abstract void readFrame(double[] frame) throws IOException, EOFException;

	/**
	 * 关闭信号源
	 * @throws IOException IO异常
	 */
	public abstract void close() throws IOException;

	/**
	 * 检查帧长度是否等于通道数
	 * @param size 帧长度
	 */
	protected void checkFrameSize(int size) {
		if (size != numChannels())
			throw new IllegalArgumentException("Frame size not match: " + size + ", " + numChannels());
	}

	/**
	 * 读取单通道信号的一个采样
	 * @return 采样
	 * @throws IOException IO异常
	 * @throws EOFException 信号结束
	 */
	public double readSample() throws IOException, EOFException {
		// Only fits a single-channel source, because the frame has length 1.
		double[] frame = new double[1];
		readFrame(frame);
		return frame[0];
	}

	/**
	 * 读取采样到一维缓存，多通道按帧交织
	 * @param buffer 缓存
	 * @return 读取的采样数，信号结束时为0
	 * @throws IOException IO异常
	 */
	public int readSamples(double[] buffer) throws IOException {
		double[] frame = new double[numChannels()];
		int count = 0;
		try {
			// Only whole frames fit. Slots past the last full frame are left untouched, and the
			// count is in samples, not frames.
			for (; count + frame.length <= buffer.length; count += frame.length) {
				readFrame(frame);
				System.arraycopy(frame, 0, buffer, count, frame.length);
			}
		} catch (EOFException e) {
		}
		return count;
	}

	/**
	 * 读取多通道采样，缓存为[通道][时间]
	 * @param buffer 缓存
	 * @return 读取的帧数，信号结束时为0
	 * @throws IOException IO异常
	 */
	public int readSamples(double[][] buffer) throws IOException {
		double[] frame = new double[numChannels()];
		int count = 0;
		try {
			// Reads up to buffer[0].length frames. buffer needs at least numChannels rows.
			for (; count < buffer[0].length; count++) {
				readFrame(frame);
				for (int m = 0; m < frame.length; m++) buffer[m][count] = frame[m];
			}
		} catch (EOFException e) {
		}
		return count;
	}

	/**
	 * 读取剩余全部信号，不关闭信号源
	 * @return 信号，[通道][时间]
	 * @throws IOException IO异常
	 */
	private double[][] readAll() throws IOException {
		// Starts with room for 4096 frames per channel and doubles when full.
		double[][] data = new double[numChannels()][4096];
		double[] frame = new double[data.length];
		int len = 0;
		try {
			for (int cap = 4096; ; len++) {
				readFrame(frame);
				// Growth happens before storing, so frame 4096 (len == cap) first grows every row
				// to 8192.
				if (len >= cap) {
					cap *= 2;
					for (int m = 0; m < data.length; m++) data[m] = Arrays.copyOf(data[m], cap);
				}
				for (int m = 0; m < data.length; m++) data[m][len] = frame[m];
			}
		} catch (EOFException e) {
		}
		// Trims each row to the number of frames actually read.
		for (int m = 0; m < data.length; m++) data[m] = Arrays.copyOf(data[m], len);
		return data;
	}

	/**
	 * 读取剩余全部信号，转换为一维数组，多通道按帧交织
	 * @param buffer 缓存，长度不符或为null时重新分配
	 * @return 信号
	 * @throws IOException IO异常
	 */
	public double[] toArray(double[] buffer) throws IOException {
		double[][] data = readAll();
		int numch = data.length;
		// With zero channels the result is empty, which avoids indexing data[0].
		int len = numch == 0 ? 0 : data[0].length * numch;
		if (buffer == null || buffer.length != len) buffer = new double[len];
		// Interleaves with i = t * numch + m. For example, with 2 channels, i = 5 is channel 1 at
		// time 2.
		for (int i = 0; i < len; i++) buffer[i] = data[i % numch][i / numch];
		return buffer;
	}

	/**
	 * 读取剩余全部信号
	 * @param buffer 缓存，大小不符或为null时重新分配
	 * @return 信号，[通道][时间]
	 * @throws IOException IO异常
	 */
	public double[][] toArray(double[][] buffer) throws IOException {
		double[][] data = readAll();
		// If the shape differs, the freshly read array is returned and buffer is left as it was.
		if (buffer == null || buffer.length != data.length || buffer.length > 0 && buffer[0].length != data[0].length)
			return data;
		return BLAS.copy(data, buffer);
	}

	/**
	 * 读取剩余全部单通道信号，重新打包成复向量，偶数帧为实部，奇数帧为虚部
	 * @param buffer 缓存，大小不符或为null时重新分配
	 * @return 复向量
	 * @throws IOException IO异常
	 */
	public ComplexVector toArray(ComplexVector buffer) throws IOException {
		// Only channel 0 is used. An odd trailing frame is dropped, so 5 frames give 2 complex
		// values.
		double[] data = readAll()[0];
		int n = data.length / 2;
		if (buffer == null || buffer.size() != n) buffer = new ComplexVector(n);
		for (int k = 0; k < n; k++) {
			buffer.real()[k] = data[2 * k];
			buffer.imaginary()[k] = data[2 * k + 1];
		}
		return buffer;
	}

	/**
	 * 读取剩余全部信号，重新打包成复矩阵，偶数帧为各行实部，奇数帧为各行虚部
	 * @param buffer 缓存，大小不符或为null时重新分配
	 * @return 复矩阵
	 * @throws IOException IO异常
	 */
	public ComplexMatrix toArray(ComplexMatrix buffer) throws IOException {
		double[][] data = readAll();
		// Each row becomes frames / 2 complex values. With zero channels the matrix is 0 by 0.
		int n = data.length == 0 ? 0 : data[0].length / 2;
		if (buffer == null || buffer.numRows() != data.length || buffer.numColumns() != n)
			buffer = new ComplexMatrix(data.length, n);
		for (int m = 0; m < data.length; m++) {
			for (int k = 0; k < n; k++) {
				buffer.setReal(m, k, data[m][2 * k]);
				buffer.setImaginary(m, k, data[m][2 * k + 1]);
			}
		}
		return buffer;
	}
}
