/*
 * Collects written frames in memory as a list of per-frame copies. On demand it converts them into
 * a flat array, a channel matrix or complex forms by replaying the list through an
 * ArraySignalSource.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.ComplexMatrix;
import cc.mellatro.blas.ComplexVector;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * 保存音频信号的List形式，支持一维、混合、复数形式
 */
public class ArraySignalSink extends SignalSink {
	private int numch;
	private List<double[]> data;
	
	/**
	 * 数组信号输出
	 * @param numch 通道数
	 */
	public ArraySignalSink(int numch) {
		this.numch = numch;
		data = new LinkedList<double[]>();
	}

	@Override
	public int numChannels() {
		return numch;
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		checkFrameSize(frame.length);
		// Copying lets callers reuse one frame buffer across writes without overwriting frames
		// already stored.
		double[] temp = new double[frame.length];
		System.arraycopy(frame, 0, temp, 0, temp.length);
		data.add(temp);
	}

	@Override
	public void flush() throws IOException {
		
	}

	@Override
	public void close() throws IOException {
		
	}

	/**
	 * 获取被包裹的多通道信号
	 * @return 多通道信号
	 */
	public List<double[]> data() {
		// The live list is returned, so changes made through it alter what later toArray calls
		// produce.
		return data;
	}
	
	/**
	 * 转换为一维数组
	 * @param buffer 缓存
	 * @return 音频
	 */
	public double[] toArray(double[] buffer) {
		try {
			// Each conversion reads a fresh source over the current list; an IOException while
			// reading turns into a null result.
			return (new ArraySignalSource(data)).toArray(buffer);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 复制成等通道数多通道信号
	 * @param buffer 缓存
	 * @return 音频
	 */
	public double[][] toArray(double[][] buffer) {
		try {
			return (new ArraySignalSource(data)).toArray(buffer);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 重新打包成复向量
	 * @param buffer 缓存
	 * @return 复向量
	 */
	public ComplexVector toArray(ComplexVector buffer) {
		try {
			return (new ArraySignalSource(data)).toArray(buffer);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * 重新打包成复数矩阵
	 * @param buffer 缓存
	 * @return 复矩阵
	 */
	public ComplexMatrix toArray(ComplexMatrix buffer) {
		try {
			return (new ArraySignalSource(data)).toArray(buffer);
		} catch (IOException e) {
			return null;
		}
	}
	
}
