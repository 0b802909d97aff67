/*
 * Checks microphone power block by block. setSignalSource checks the channel count, reorders the
 * channels and opens a short-time Fourier iterator on them. Each call to next copies the current
 * spectrum of every channel into buffers owned by this object. micPowerDB turns each microphone's
 * spectrum into one dB value, and checkMicPowerDB marks which microphones lie within
 * params.amp_devth of the median. The power methods need a bound source and a next call that
 * returned true, because stftframe stays null until then.
 */
package cc.mellatro.toolkit.moduletest;

import cc.mellatro.blas.BLAS;
import cc.mellatro.blas.ComplexVector;
import cc.mellatro.sio.LightWaveSource;
import cc.mellatro.sio.SelectedSource;
import cc.mellatro.sio.SignalSource;
import cc.mellatro.util.ShortTimeFourierTransformer;
import cc.mellatro.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

/**
 * 模块测试信号处理类。
 */

public class ModuleTest implements Serializable {

	private static final long serialVersionUID = 5850940855649469423L;

	private ModuleTestParams params;

	private int nummics;
	private int numrefs;
	private ShortTimeFourierTransformer stfter;

	private ShortTimeFourierTransformer.STFTIterator stftit;
	private ComplexVector stftframe[];
	
	private double[] sortedpowdb;

	public ModuleTest(ModuleTestParams params) {
		this.params = params;
		this.nummics = params.nummics;
		this.numrefs = params.numrefs;
		this.stfter = new ShortTimeFourierTransformer(params.stftshift, params.fftsize);

		// Scratch buffer reused by every check; sorting happens here so the caller's array keeps
		// microphone order.
		this.sortedpowdb = new double[nummics];
	}

	public int numMics() {
		return nummics;
	}

	public int numRefs() {
		return numrefs;
	}

	public void setSignalSource(SignalSource source) throws IOException {

		// 检查输入信号的通道数量。

		final int numins = Math.max(nummics + numrefs, params.numins);
		if (numins != source.numChannels()) {
			throw new IllegalArgumentException("No. of channels not match: " + source.numChannels() + ", " + numins);
		}

		// 绑定输入数据源，同时设定通道顺序。

		final int[] chorder = new int[nummics + numrefs];
		// Only the first nummics + numrefs entries are used; micPowerDB reads only the first
		// nummics channels of the reordered source.
		System.arraycopy(params.chorder, 0, chorder, 0, chorder.length);

		source = new SelectedSource(source, chorder);

		stftit = stfter.stftIterator(source);

		stftframe = new ComplexVector[stftit.numChannels()];
		for (int m = 0; m < stftit.numChannels(); m++) {
			stftframe[m] = new ComplexVector(params.fftsize);
		}
	}

	public boolean next() throws IOException {
		// With no source bound, next reports "no data" instead of failing.
		if (stftit == null) {
			return false;
		}

		if (stftit.next()) {// 短时傅里叶变换输出（只需要一个分块）
			for (int m = 0; m < stftit.numChannels(); m++) {
				ComplexVector stftx = stftit.stftFrame(m);
				// Copying means the power methods read the block that next produced last, held in
				// this object's own vectors.
				stftframe[m].copy(stftx);
			}
			return true;
		}
		return false;
	}

	/**
	 * @param powdb 可以为 null
	 * @return 各通道的功率值（dB）
	 */
	public double[] micPowerDB(double[] powdb) {
		if (powdb == null) {
			powdb = new double[nummics];
		} else {
			BLAS.checkDestinationSize(powdb, nummics);
		}

		for (int m = 0; m < nummics; m++) {
			// One block's power is the squared norm of the channel's whole spectrum, converted to
			// decibels.
			final double pow = BLAS.norm2Square(stftframe[m]);
			powdb[m] = Util.pow2db(pow);
		}
		return powdb;
	}

	public boolean[] checkMicPowerDB(final double[] powdb, boolean[] passflag) {
		if (passflag == null) {
			passflag = new boolean[nummics];
		}
		// Only powdb's length is checked here; a passflag the caller passes in is used as given.
		BLAS.checkDestinationSize(powdb, nummics);

		System.arraycopy(powdb, 0, sortedpowdb, 0, nummics);
		Arrays.sort(sortedpowdb);
		// Index length/2 picks the middle of an odd count and the upper middle of an even count.
		// For the sorted values 10.0, 10.0, 10.77, 10.95, 11.43, 12.43, 83.34 it gives 10.95.
		final double median = sortedpowdb[sortedpowdb.length / 2];

		for (int m = 0; m < nummics; m++) {
			// The bound is inclusive. With the values above, the 83.34 channel is 72.39 dB from
			// the median and fails unless amp_devth is at least that.
			if (Math.abs(powdb[m] - median) <= params.amp_devth) {
				passflag[m] = true;
			} else {
				passflag[m] = false;
			}
		}
		return passflag;
	}

	public static void main(final String[] args) throws IOException {
		double[] powdb = null;
		boolean[] passflag = null;
		final ModuleTestParams params = new ModuleTestParams();

		final ModuleTest test = new ModuleTest(params);

		final SignalSource source = new LightWaveSource("data/7mic1ref.wav");
		test.setSignalSource(source);

		while (test.next()) {
			powdb = test.micPowerDB(powdb);
			passflag = test.checkMicPowerDB(powdb, passflag);
			System.out.println(Arrays.toString(passflag));
		}
		source.close();
		System.out.println("Completed.");
	}

}
