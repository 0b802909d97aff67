/*
 * Turns half spectra back into one channel of samples. Each frame is mirrored to a full spectrum,
 * inverse transformed, scaled and added into an overlap buffer, and shift finished samples leave
 * that buffer for the sink after each frame.
 */
package cc.mellatro.sio;

import cc.mellatro.blas.ComplexVector;
import cc.mellatro.util.FourierTransformer;
import cc.mellatro.util.ShortTimeFourierTransformer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 短时傅里叶逆变换，对半频谱帧做逆变换并按比例重叠相加，输出到单通道信号
 */
public class ISTFTSink implements Serializable {
	private static final long serialVersionUID = 7919402104052009447L;

	private int shift;
	private double scale;
	private SignalSink dest;
	private ComplexVector full;
	private double[] acc;

	/**
	 * 构造逆变换输出
	 * @param stft 短时傅里叶变换，提供帧移和FFT长度
	 * @param dest 单通道信号输出
	 */
	public ISTFTSink(ShortTimeFourierTransformer stft, SignalSink dest) {
		this.shift = stft.stftShift();
		// 汉宁分析窗按帧移叠加之和为fftSize/(2*shift)
		this.scale = 2.0 * stft.stftShift() / stft.fftSize();
		this.dest = dest;
		this.full = new ComplexVector(stft.fftSize());
		this.acc = new double[stft.fftSize()];
	}

	/**
	 * 写入一帧半频谱（0到奈奎斯特频率，共fftSize/2+1个频点），输出帧移个采样
	 * @param halfspectrum 半频谱
	 * @throws IOException IO异常
	 */
	public void writeFrame(ComplexVector halfspectrum) throws IOException {
		int n = acc.length;
		double[] re = full.real(), im = full.imaginary();
		// 由共轭对称性恢复完整频谱
		for (int k = 0; k <= n / 2; k++) {
			re[k] = halfspectrum.getReal(k);
			im[k] = halfspectrum.getImaginary(k);
			if (k > 0 && k < n / 2) {
				re[n - k] = re[k];
				im[n - k] = -im[k];
			}
		}
		FourierTransformer.ifft(full);
		// Only the real part is kept, and the code reads the inverse transform's result back from
		// full's own arrays.
		for (int t = 0; t < n; t++) acc[t] += re[t] * scale;
		emit(shift);
	}

	/**
	 * 输出重叠相加缓存的前len个采样，缓存前移
	 */
	private void emit(int len) throws IOException {
		for (int t = 0; t < len; t++) dest.writeSample(acc[t]);
		// Shifting left and zeroing the tail lines the buffer up with the start of the next frame,
		// which begins shift samples later.
		System.arraycopy(acc, len, acc, 0, acc.length - len);
		Arrays.fill(acc, acc.length - len, acc.length, 0.0);
	}

	/**
	 * 刷新目标输出；重叠相加尚未完成的采样留待后续帧
	 * @throws IOException IO异常
	 */
	public void flush() throws IOException {
		dest.flush();
	}

	/**
	 * 关闭目标输出
	 * @throws IOException IO异常
	 */
	public void close() throws IOException {
		dest.close();
	}
}
