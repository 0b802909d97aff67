/*
 * Feeds mono audio frames to an iFlytek SpeechRecognizer and reports its text through ASRSink
 * events. The first sample of each frame is quantized to signed 16-bit little-endian PCM in a byte
 * buffer. That buffer is uploaded when full or on flush, at most once per PAUSE milliseconds, and
 * only while the recognizer is listening. A session runs startASR, then the writes, then stopASR.
 * The recognizer's last piece or error calls stopASR a second time, which fires the stop event
 * with all pieces joined.
 */
package cc.mellatro.asr;

import cc.mellatro.util.Util;

import com.iflytek.cloud.speech.RecognizerListener;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechRecognizer;
import com.iflytek.cloud.speech.SpeechUtility;

import java.io.File;
import java.io.IOException;

public class IFlyASRSink extends ASRSink
{
	private static final String DEFAULT_APPID="YOUR_APPID";
	
	/**
	 * 4800 bytes hold 2400 16-bit samples per upload.
	 */
	private static final int BYTE_BUFFER_SIZE=4800;
	
	/**
	 * Minimum gap in milliseconds between two uploads, enforced by uploadAudio.
	 */
	private static final long PAUSE=150L;
	
	private SpeechRecognizer miat;
	
	private int nbits=16;
	
	/**
	 * Bytes per sample, which is 2 for 16 bits.
	 */
	private int byteps;
	
	/**
	 * For 16 bits these are 65535 and 32768; quantize maps [-1, 1] onto 0..65535 and then
	 * subtracts the half to get a signed value.
	 */
	private int quantization;
	private int halfquantization;
	
	
	/**
	 * Pending PCM bytes; bufferidx is the next free slot and also the byte count sent on upload.
	 */
	private byte[] pcmbuffer;
	private int bufferidx=0;
	
	/**
	 * Zero until the first upload, so the first computed wait is negative and no sleep happens.
	 */
	private long lastuploadtime=0L;

	/**
	 * Non-null exactly while a session started by startASR is active, up to its last piece after
	 * a stop; guards start, stop and cancel, and tells the current session's callbacks apart.
	 */
	private volatile SinkRecognizerListener listener=null;
	
	/**
	 * Pieces of the current session joined in arrival order; null outside a session.
	 */
	private StringBuilder asrret;
	
	/**
	 * Error reported by the current session, passed on with the stop event.
	 */
	private SpeechError asrexc=null;
	
	public IFlyASRSink()
	{
		this(DEFAULT_APPID);
	}
	
	/**
	 * Registers the app id with the SDK before creating the recognizer, then sets the domain,
	 * language, accent, audio source and result type.
	 */
	public IFlyASRSink(String appid)
	{
		SpeechUtility.createUtility("appid="+appid);
		this.miat=SpeechRecognizer.createRecognizer();
		
		this.miat.setParameter("domain", "iat");
		this.miat.setParameter("language", "zh_cn");
		this.miat.setParameter("accent","mandarin");
		this.miat.setParameter("audio_source", "-1");
		this.miat.setParameter("result_type", "plain");
		

		this.byteps=this.nbits/8;
		this.quantization=(int) Math.pow(2, this.nbits)-1;
		this.halfquantization=(int) Math.pow(2, this.nbits-1);
		
		this.pcmbuffer=new byte[BYTE_BUFFER_SIZE];
	}
	
	/**
	 * Uses a recognizer created elsewhere; unlike the app id constructor, this one does not set
	 * the result type.
	 */
	public IFlyASRSink(SpeechRecognizer recognizer)
	{
		this.miat=recognizer;
		
		this.miat.setParameter("domain", "iat");
		this.miat.setParameter("language", "zh_cn");
		this.miat.setParameter("accent","mandarin");
		this.miat.setParameter("audio_source", "-1");
		

		this.byteps=this.nbits/8;
		this.quantization=(int) Math.pow(2, this.nbits)-1;
		this.halfquantization=(int) Math.pow(2, this.nbits-1);
		
		this.pcmbuffer=new byte[BYTE_BUFFER_SIZE];
	}
	
	public void setChinese()
	{
		this.miat.setParameter("language", "zh_cn");
		this.miat.setParameter("accent","mandarin");
	}
	
	public void setEnglish()
	{
		this.miat.setParameter("language", "en_us");
		this.miat.setParameter("accent",null);
	}
	
	public SpeechRecognizer speechRecognizer()
	{
		return this.miat;
	}
	
	@Override
	public synchronized void startASR()
	{
		// A second start during an active session is ignored.
		if(this.listener != null)
			return;
		
		// Cancels whatever the recognizer is still running before the new session begins.
		this.miat.cancel();
		this.asrret=new StringBuilder();
		this.asrexc=null;
		// A fresh listener object makes callbacks from any earlier session fail the identity check
		// in onResult and onError.
		this.listener=
				new SinkRecognizerListener();
		this.miat.startListening(listener);
		this.fireASRStarted(new ASREvent());
	}

	@Override
	public synchronized void stopASR()
	{
		if(this.listener == null)
			return;
		
		// The recognizer returns the rest of the text after stopListening; its last piece, or an
		// error, calls stopASR again to end the session with the full text.
		if(!this.listener.ended)
		{
			this.miat.stopListening();
			return;
		}
		// Clearing the listener first makes any callback arriving after this point return early.
		this.listener=null;
		String asrs=null;
		if(this.asrret != null)
			asrs=this.asrret.toString();
		this.fireASRStopped(new ASREvent(asrs,this.asrexc));
		this.asrret=null;
		this.asrexc=null;
	}

	@Override
	public synchronized void cancelASR()
	{
		if(this.listener == null)
			return;
		
		// Dropping the listener and the text means later callbacks from this session return early,
		// and no stop event follows.
		this.miat.cancel();
		this.listener=null;
		this.asrret=null;
		this.asrexc=null;
		this.fireASRCanceled(new ASREvent());
	}
	
	@Override
	public synchronized boolean isASRListening()
	{
		// Reports the recognizer's own state, not whether a session listener is held.
		return this.miat.isListening();
	}
	
	private class SinkRecognizerListener implements RecognizerListener
	{
		private volatile boolean ended=false;

		@Override
		public void onBeginOfSpeech()
		{
		}

		@Override
		public void onEndOfSpeech()
		{
		}

		@Override
		public void onError(SpeechError error)
		{
			// A session that has since been canceled or replaced reports nothing.
			if(IFlyASRSink.this.listener != this)
				return;
			IFlyASRSink.this.asrexc=error;
			this.ended=true;
			IFlyASRSink.this.stopASR();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, String obj)
		{
		}

		@Override
		public void onResult(RecognizerResult res, boolean islast)
		{
			// A session that has since been canceled or replaced reports nothing.
			if(IFlyASRSink.this.listener != this)
				return;
			String piece=res.getResultString();
			IFlyASRSink.this.fireASRPieceReturned(
					new ASREvent(piece,null));
			// Each piece is forwarded as it arrives and also kept for the final stop event.
			IFlyASRSink.this.asrret.append(piece);
			if(islast)
			{
				this.ended=true;
				IFlyASRSink.this.stopASR();
			}
		}

		@Override
		public void onVolumeChanged(int volume)
		{
		}
	}
	
	@Override
	public int numChannels()
	{
		return 1;
	}
	
	private int quantize(double sample)
	{
		// Example for 16 bits: 0.0 gives round(32767.5)=32768, minus 32768 is 0; 1.0 gives 32767
		// and -1.0 gives -32768.
		if(sample > +1.0) sample=+1.0;
		else if(sample < -1.0) sample=-1.0;
		
		int quantized=(int) Math.round(
				(sample+1)*this.quantization/2);
		
		if(quantized < 0) quantized=0;
		else if(quantized > this.quantization)
			quantized=this.quantization;
		
		quantized-=this.halfquantization;
		
		return quantized;
	}
	
	// Throttles uploads to at most one per PAUSE milliseconds
	private boolean uploadAudio()
	{
		long currenttime=System.currentTimeMillis();
		// Example: 40 ms after the last upload, 150-40 leaves 110 ms of sleep. A clock that moved
		// backwards makes the wait exceed PAUSE, so the wait is capped.
		long pausetime=PAUSE-(currenttime-this.lastuploadtime);
		if(pausetime > PAUSE) pausetime=PAUSE;
		if(pausetime > 0)
		{
			try
			{
				Thread.sleep(pausetime);
			}
			catch(InterruptedException e)
			{
				// Restores the interrupt flag and uploads without waiting out the rest of the gap.
				Thread.currentThread().interrupt();
			}
		}
		// Records the time after sleeping, so the next interval is measured from this upload.
		this.lastuploadtime=System.currentTimeMillis();
		return this.miat.writeAudio(
				this.pcmbuffer,0,this.bufferidx);
	}
	
	@Override
	public void writeFrame(double[] frame) throws IOException
	{
		// Only channel 0 is read, which matches numChannels returning 1.
		int quantized=this.quantize(frame[0]);
		for(int i=0;i < this.byteps;i++)
		{
			// Writing the low byte first and then shifting by 8 gives little-endian order; the
			// arithmetic shift keeps the sign bits of negative samples.
			this.pcmbuffer[this.bufferidx++]=(byte) (quantized & 0xff);
			quantized=quantized >> 8;
			
			// Checked after every byte; because 4800 is a multiple of 2, a full buffer always ends
			// on a sample boundary. When the recognizer is not listening, the full buffer is
			// dropped.
			if(this.bufferidx >= this.pcmbuffer.length)
			{
				if(this.isASRListening())
					this.uploadAudio();
				this.bufferidx=0;
				
			}
		}
	}

	@Override
	public void flush() throws IOException
	{
		// Sends the partial buffer, which then starts over like a full one.
		if(this.isASRListening())
			this.uploadAudio();
		this.bufferidx=0;
	}

	@Override
	public void close() throws IOException
	{
		// If a session is running, its last piece then ends it through stopASR.
		this.miat.stopListening();
	}
	
	/**
	 * Demonstration that loads a WAV file, prints the start, stop and final text, and feeds the
	 * whole utterance before flushing the tail and closing.
	 */
	public static void main(String[] args) throws IOException
	{
		String wavpath="D:/data/programming/eclipse-workspace/libsignal/data/16k干净语音/给妈妈打个电话.wav";
		File ff=new File(wavpath);
		double[] utterance=Util.loadAudio(ff);
		
		IFlyASRSink sink=new IFlyASRSink();
		
		ASRListener asrl=new ASRListener()
		{
			private static final long serialVersionUID = -5381982390296910291L;

			@Override
			public void asrStarted(ASREvent e)
			{
				System.out.println("asr started");
			}

			@Override
			public void asrStopped(ASREvent e)
			{
				System.out.println("asr stopped");
				System.out.println(e.asrResult());
			}

			@Override
			public void asrCanceled(ASREvent e)
			{
				System.out.println("asr canceled");
			}
			
			@Override
			public void asrPieceReturned(ASREvent e)
			{
			}
		};
		sink.addASRListener(asrl);
		
		sink.startASR();
		sink.writeSamples(utterance);
		sink.flush();
		sink.close();
	}
}
