/*
 * Reads little-endian integers and floats one byte at a time from a stream and writes
 * little-endian shorts; a stream that ends too early is reported as EOFException.
 */
package cc.mellatro.sio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 小端字节序二进制读写
 */
public final class LEIO {

	private LEIO() {
	}

	/**
	 * 读取n个字节组成的小端整数
	 * @param in 输入流
	 * @param n 字节数
	 * @return 整数
	 * @throws IOException IO异常，流结束时为EOFException
	 */
	private static long readLE(InputStream in, int n) throws IOException {
		long v = 0;
		for (int i = 0; i < n; i++) {
			int b = in.read();
			if (b < 0) throw new EOFException();
			// The first byte read is the lowest: bytes 01 02 00 00 give 0x0201 = 513.
			v |= (long) b << (8 * i);
		}
		return v;
	}

	/**
	 * 读满字节数组
	 * @param in 输入流
	 * @param b 字节数组
	 * @throws IOException IO异常，读满之前流结束时为EOFException
	 */
	static void readFully(InputStream in, byte[] b) throws IOException {
		// read may return fewer bytes than asked for, so the loop goes on from the new offset
		// until the array is full.
		for (int off = 0, n; off < b.length; off += n) {
			n = in.read(b, off, b.length - off);
			if (n < 0) throw new EOFException();
		}
	}

	public static int readLEInt(InputStream in) throws IOException {
		// For 4 bytes the cast keeps the bit pattern, so a top byte of 0x80 or above gives a
		// negative int.
		return (int) readLE(in, 4);
	}

	public static long readLELong(InputStream in) throws IOException {
		return readLE(in, 8);
	}

	public static float readLEFloat(InputStream in) throws IOException {
		return Float.intBitsToFloat(readLEInt(in));
	}

	public static void writeLEShort(short v, OutputStream out) throws IOException {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}
}
