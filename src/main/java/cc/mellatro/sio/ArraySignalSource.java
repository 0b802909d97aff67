/*
 * Exposes in-memory data as a frame-by-frame signal source. Each constructor picks one private
 * adapter: a real array, a channel matrix, a complex vector, a complex matrix or a list of frames.
 * The public methods forward to that adapter. Each adapter fills one frame per readFrame call,
 * advances its own position and throws EOFException once the data runs out; close does nothing for
 * any of them.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.ComplexMatrix;
import cc.mellatro.blas.ComplexVector;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 阵列数据信号源，支持一维、混合、复数形式
 */
public class ArraySignalSource extends SignalSource {
	/**
	 * Single-channel reader over data from offset up to offset+len, cut off at the array's end.
	 */
	private class RealSource1 extends SignalSource {
		private double[] data = null;
		private int idx;
		private int end;
		
		/**
		 * 实数信号源，单通道
		 * @param data 数据
		 */
		public RealSource1(double[] data) {
			this(data, 0, data.length);
		}
		
		/**
		 * 实数信号源，一维单通道
		 * @param data 数据
		 * @param offset 偏移
		 * @param len 长度
		 */
		public RealSource1(double[] data, int offset, int len) {
			this.data = data;
			this.idx = offset;
			this.end = offset + len;
		}
		
		@Override
		public int numChannels() {
			return 1;
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			checkFrameSize(frame.length);
			// Either bound ends the signal, so a len reaching past the array still stops at
			// data.length.
			if (idx>=end || idx>=data.length) throw new EOFException();
			frame[0] = data[idx++];
		}

		@Override
		public void close() throws IOException {
			
		}
	}
	
	/**
	 * Reads column idx of a channel-major matrix as one frame; the channel count is the number of
	 * rows and the length comes from row 0.
	 */
	private class RealSource2 extends SignalSource {
		private double[][] data = null;
		private int idx = 0;
		private int end;

		/**
		 * 实数信号源，混合
		 * @param data 数据
		 */
		public RealSource2(double[][] data) {
			this(data, 0, data[0].length);
		}
		
		/**
		 * 实数信号源，混合
		 * @param data 数据
		 * @param offset 偏移
		 * @param len 长度
		 */
		public RealSource2(double[][] data, int offset, int len) {
			this.data = data;
			this.idx = offset;
			this.end = offset + len;
		}
		
		@Override
		public int numChannels() {
			return data.length;
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			checkFrameSize(frame.length);
			// Only row 0's length is checked, so every row must be at least that long. Rows {1..5}
			// and {6..10} yield frames [1,6], [2,7] … [5,10], then EOF.
			if (idx>=end || idx>=data[0].length) throw new EOFException();
			for (int i=0; i<frame.length; i++)
				frame[i] = data[i][idx];
			idx++;
		}

		@Override
		public void close() throws IOException {
			
		}
		
	}
	
	/**
	 * Single-channel reader that interleaves each complex element as real then imaginary, so a
	 * vector of n elements gives 2n frames.
	 */
	private class ComplexSource1 extends SignalSource {
		private ComplexVector data;
		int idx = 0;
		
		/**
		 * 复向量源
		 * @param data 数据
		 */
		public ComplexSource1(ComplexVector data) {
			this.data = data;
		}
		
		@Override
		public int numChannels() {
			return 1;
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			checkFrameSize(frame.length);
			if (idx>=data.size()*2) throw new EOFException();
			// Even positions read the real part and odd positions the imaginary part of element
			// idx/2. For size 2 that is re0, im0, re1, im1, then EOF at idx 4.
			if (idx%2==0)
				frame[0] = data.getReal(idx/2);
			else 
				frame[0] = data.getImaginary(idx/2);
			idx++;
		}

		@Override
		public void close() throws IOException {
			
		}
	}
	
	/**
	 * One channel per matrix row; each column becomes two frames, first the real parts of all
	 * rows, then their imaginary parts.
	 */
	private class ComplexSource2 extends SignalSource {
		private ComplexMatrix data;
		int idx = 0;
		
		/**
		 * 复矩阵源
		 * @param data 数据
		 */
		public ComplexSource2(ComplexMatrix data) {
			this.data = data;
		}
		
		@Override
		public int numChannels() {
			return data.numRows();
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			checkFrameSize(frame.length);
			if (idx>=data.numColumns()*2) throw new EOFException();
			if (idx%2==0) {
				for (int n=0; n<frame.length; n++)
					frame[n] = data.getReal(n, idx/2);
			} else {
				for (int n=0; n<frame.length; n++)
					frame[n] = data.getImaginary(n, idx/2);
			}
			idx++;
		}

		@Override
		public void close() throws IOException {
			
		}
	}
	
	/**
	 * Replays stored frames in list order; the iterator is created once, so this source can be
	 * read through only one time.
	 */
	private class RealListSource extends SignalSource {
		private int numch;
		private Iterator<double[]> it;
		
		/**
		 * 列表实数源，用于保留混合信号
		 * @param data 数据
		 */
		public RealListSource(List<double[]> data) {
			// The channel count is taken from the first frame; an empty list has none.
			numch = data.isEmpty() ? 0 : data.get(0).length;
			it = data.iterator();
		}
		
		@Override
		public int numChannels() {
			return numch;
		}

		@Override
		public void readFrame(double[] frame) throws IOException, EOFException {
			checkFrameSize(frame.length);
			if (!it.hasNext()) throw new EOFException();
			double[] temp = it.next();
			// Only frame.length values are copied, taken from the start of each stored frame.
			System.arraycopy(temp, 0, frame, 0, frame.length);
		}

		@Override
		public void close() throws IOException {
			
		}
	}
	
	private SignalSource source;
	
	/**
	 * 一维实数数据源，单通道
	 * @param data 数据
	 */
	public ArraySignalSource(double[] data) {
		source = new RealSource1(data);
	}
	
	/**
	 * 一维实数数据源，单通道
	 * @param data 数据
	 * @param offset 偏移
	 * @param len 长度
	 */
	public ArraySignalSource(double[] data, int offset, int len) {
		source = new RealSource1(data, offset, len);
	}
	
	/**
	 * 混合实数数据源
	 * @param data 数据
	 */
	public ArraySignalSource(double[]... data) {
		// Called with a single double[][], this varargs form is chosen and each inner array
		// becomes one channel; a single double[] binds to the one-channel constructor instead.
		source = new RealSource2(data);
	}
	
	/**
	 * 混合实数数据源
	 * @param data 数据
	 * @param offset 偏移
	 * @param len 长度
	 */
	public ArraySignalSource(double[][] data, int offset, int len) {
		source = new RealSource2(data, offset, len);
	}
	
	/**
	 * 复向量数据源
	 * @param buffer 数据
	 */
	public ArraySignalSource(ComplexVector buffer) {
		source = new ComplexSource1(buffer);
	}

	/**
	 * 复矩阵数据源
	 * @param buffer 数据
	 */
	public ArraySignalSource(ComplexMatrix buffer) {
		source = new ComplexSource2(buffer);
	}
	
	/**
	 * 多通道帧列表数据源
	 * @param buffer 实数混合数据缓存
	 */
	public ArraySignalSource(List<double[]> buffer) {
		source = new RealListSource(buffer);
	}

	@Override
	public int numChannels() {
		return source.numChannels();
	}

	@Override
	public void readFrame(double[] frame) throws IOException, EOFException {
		source.readFrame(frame);
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
	
	/**
	 * 测试方法
	 * @param args 参数
	 * @throws IOException IO异常
	 */
	public static void main(String[] args) throws IOException {
		double[][] data = {
				{1.0, 2.0, 3.0, 4.0, 5.0},
				{6.0, 7.0, 8.0, 9.0, 10.0}
		};
		ArraySignalSource source = new ArraySignalSource(data);
		
		double[] frame = new double[source.numChannels()];
		while (true) {
			try {
				source.readFrame(frame);
			} catch (EOFException e) {
				break;
			}
			System.out.println(Arrays.toString(frame));
		}
		
		source = new ArraySignalSource(new ComplexVector(data[0], data[1]));
		System.out.println(Arrays.toString(source.toArray((double[])null)));
	}

}
