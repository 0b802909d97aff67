package cc.mellatro.demo.comm;

import static cc.mellatro.TestAudio.playbackFile;
import static cc.mellatro.TestAudio.ramp;
import static cc.mellatro.TestAudio.readPcm16;
import static cc.mellatro.TestAudio.readWav;
import static cc.mellatro.TestAudio.tone;
import static cc.mellatro.TestAudio.work;
import static cc.mellatro.TestAudio.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cc.mellatro.sio.PCMSink;
import cc.mellatro.sio.PCMSource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A voice call over a local socket, with the sound-device and AFE engine stand-ins. */
public class CommTest {

  @Test
  public void aCallSendsTheAfeOutputOfTheCaptureAndPlaysWhatArrives() throws Exception {
    File in = writeWav(work("capture/call.wav"), 16000, 16, tone(300, 16000, 8000, 0.25));
    System.setProperty("stubs.capture", in.getPath());
    File played = playbackFile("call.pcm");
    File afeout = work("afe_output_audio(server).wav");
    afeout.delete();
    Socket peer;
    Connection conn;
    // Port 0 picks a free port. The client connects before accept, so accept returns at once.
    // Closing the server socket leaves both connected sockets open.
    try (ServerSocket ss = new ServerSocket(0)) {
      peer = new Socket("127.0.0.1", ss.getLocalPort());
      conn = new Connection(ss.accept());
    }
    final CountDownLatch ended = new CountDownLatch(1);
    SingleCommConnector call = new SingleCommConnector(true, CommConnector.CaptureType.SYSTEM, conn);
    call.addConnectionListener(new ConnectionListener() {
      public void clientConnected(ConnectionEvent e) {
      }

      public void clientDisconnected(ConnectionEvent e) {
        ended.countDown();
      }
    });

    // the other side speaks, and hears the AFE output: with one mic, the capture itself
    PCMSink toServer = new PCMSink(16, 1, peer.getOutputStream());
    // Integer 16-bit values, so the played bytes compare exactly.
    toServer.writeSamples(ramp(4000));
    toServer.flush();
    double[] heard = new double[8000];
    // 8000 samples is the whole 0.5 s capture.
    assertTrue(new PCMSource(16, 1, peer.getInputStream()).readSamples(heard) == 8000);
    assertArrayEquals(readWav(in)[0], heard, 0);
    // the capture has ended; hanging up ends the call
    peer.close();
    assertTrue(ended.await(5, TimeUnit.SECONDS));
    assertArrayEquals(ramp(4000), readPcm16(played), 0);
    // the recordings are complete once the sending side has closed the capture
    for (int i = 0; i < 50 && afeout.length() < 44 + 2 * 8000; i++) Thread.sleep(100);
    assertArrayEquals(readWav(in)[0], readWav(work("original_audio(server).wav"))[0], 0);
    assertArrayEquals(readWav(in)[0], readWav(afeout)[0], 0);
  }
}
