package cc.mellatro.demo.flow;

import cc.mellatro.sio.LightWaveSink;
import cc.mellatro.sio.SignalSink;
import cc.mellatro.util.Params;

import java.io.File;
import java.io.IOException;

/**
 * Records array signals as the wave file array.wav in a folder, at the sampling rate and bits
 * per sample that the array configuration gives (keys fs and nbits).
 */
public class LightArraySink extends SignalSink {

	private static final long serialVersionUID = -5190433916823071346L;

	private LightWaveSink sink;

	/**
	 * @param numchs number of channels
	 * @param arraycfg the array configuration
	 * @param outdir the recording folder, made when missing
	 */
	public LightArraySink(int numchs, File arraycfg, File outdir) throws IOException {
		Params cfg = new Params(arraycfg);
		// The result is ignored; if the folder cannot be made, opening array.wav fails with an
		// IOException.
		outdir.mkdirs();
		// A non-numeric fs or nbits throws NumberFormatException here, after the folder has
		// already been made.
		sink = new LightWaveSink(Double.parseDouble(cfg.value("fs")), Integer.parseInt(cfg.value("nbits")),
				numchs, new File(outdir, "array.wav"));
	}

	@Override
	public int numChannels() {
		return sink.numChannels();
	}

	@Override
	public void writeFrame(double[] frame) throws IOException {
		sink.writeFrame(frame);
	}

	@Override
	public void flush() throws IOException {
		sink.flush();
	}

	@Override
	public void close() throws IOException {
		// The inner sink flushes before closing, so the header gets the final frame count.
		sink.close();
	}
}
