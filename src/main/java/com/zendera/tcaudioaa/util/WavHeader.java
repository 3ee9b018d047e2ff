/*
 * Builds the 44-byte header of a PCM WAV file holding 16-bit samples, from a sample rate, channel
 * count and frame count. The constructor derives the block alignment and fills the header at once;
 * createHeader returns those bytes. Multi-byte numbers are written little-endian as the RIFF
 * format requires, and toString renders the bytes grouped four to a block and 32 to a line.
 */
package com.zendera.tcaudioaa.util;

public class WavHeader {
	private int frameCount;
	private int sampleRate;
	private int channels;
	private int blockAlign;
	private byte[] header;

	/**
	 * numFrames counts frames, one sample per channel each, not bytes; sizes are computed in int,
	 * so a frameCount times blockAlign past Integer.MAX_VALUE wraps.
	 */
	public WavHeader( int rate, int ch, int numFrames) {
		sampleRate = rate;
		channels = ch;
		frameCount = numFrames;

		// 16-bit samples: 2 bytes per channel
		blockAlign = channels * 2;

		// Create the actual header
		header = null;
		buildHeader();
	}

	private void buildHeader() {
		int chunk = 0;
		int offset = 0;
		// 44 bytes: 12 for the RIFF header, 24 for the fmt chunk (8 of ID and size plus 16 of
		// body) and 8 for the data chunk header.
		int size = 44;
		byte[] header = new byte[size];

		// Chunk ID (1 word)
		System.arraycopy(new byte[]{'R', 'I', 'F', 'F'}, 0, header, offset, 4);
		offset += 4;

		// WAV file size after chunk
		chunk = 36 + frameCount * blockAlign;
		// 36 counts the header bytes after this size field; e.g. 1000 stereo frames give 36 + 1000
		// * 4 = 4036, stored low byte first.
		header[offset] = (byte)(chunk & 0xff);
		header[offset+1] = (byte)((chunk >> 8) & 0xff);
		header[offset+2] = (byte)((chunk >> 16) & 0xff);
		header[offset+3] = (byte)((chunk >> 24) & 0xff);
		offset += 4;

		// Format (1 word)
		System.arraycopy(new byte[]{'W', 'A', 'V', 'E'}, 0, header, offset, 4);
		// A fmt body size of 16 and format code 1 mark plain PCM with no extension bytes.
		offset += 4;

		// Sub-chunk ID (1 word)
		System.arraycopy(new byte[]{'f', 'm', 't', ' '}, 0, header, offset, 4);
		offset += 4;

		// Sub-chunk size (1 word)
		System.arraycopy(new byte[]{16, 0, 0, 0}, 0, header, offset, 4);
		offset += 4;

		// Audio format (1/2 word)
		System.arraycopy(new byte[]{1, 0}, 0, header, offset, 2);
		offset += 2;

		// Channels (1/2 word)
		header[offset] = (byte)(channels & 0xff);
		header[offset+1] = (byte)((channels >> 8) & 0xff);
		offset += 2;

		// Sample rate (1 word)
		header[offset] = (byte)(sampleRate & 0xff);
		header[offset+1] = (byte)((sampleRate >> 8) & 0xff);
		header[offset+2] = (byte)((sampleRate >> 16) & 0xff);
		header[offset+3] = (byte)((sampleRate >> 24) & 0xff);
		offset += 4;

		// Bytes / second (1 word)
		chunk = sampleRate * blockAlign;
		// Byte rate is sampleRate * blockAlign; e.g. 44100 Hz stereo gives 44100 * 4 = 176400.
		header[offset] = (byte)(chunk & 0xff);
		header[offset+1] = (byte)((chunk >> 8) & 0xff);
		header[offset+2] = (byte)((chunk >> 16) & 0xff);
		header[offset+3] = (byte)((chunk >> 24) & 0xff);
		offset += 4;

		// block align (1/2 word)
		header[offset] = (byte)(blockAlign & 0xff);
		header[offset+1] = (byte)((blockAlign >> 8) & 0xff);
		offset += 2;

		// Bits per sample (1/2 word)
		System.arraycopy(new byte[]{16, 0}, 0, header, offset, 2);
		offset += 2;

		// Data chunk ID (1 word)
		System.arraycopy(new byte[]{'d', 'a', 't', 'a'}, 0, header, offset, 4);
		offset += 4;

		// Data size after header
		chunk = frameCount * blockAlign;
		// Payload size only, so for 1000 stereo frames this is 4000, 36 less than the RIFF size
		// above.
		header[offset] = (byte)(chunk & 0xff);
		header[offset+1] = (byte)((chunk >> 8) & 0xff);
		header[offset+2] = (byte)((chunk >> 16) & 0xff);
		header[offset+3] = (byte)((chunk >> 24) & 0xff);

		// The field is set only after every byte has been written.
		this.header = header;
	}

	/**
	 * Keeps only the header bytes and drops the WavHeader object.
	 */
	public static byte[] createHeader( int rate, int ch, int numFrames) {
		return new WavHeader(rate, ch, numFrames).header;
	}

	@Override
	public String toString() {
		String str = "";
		if (null != header) {
			boolean nl = false, tab = false;
			int col = 0;

			for (byte val : header) {
				// A newline goes before every 32nd byte and a space before every other 4th byte,
				// never before the first; index 4 gets a space, index 32 only a newline.
				nl = (col > 0 && col % 32 == 0);
				tab = (col > 0 && col % 4 == 0 && (! nl));


				if (nl) { str += '\n'; }
				if (tab) { str += ' '; }

				str += String .format("", val);
				col++;
			}
		}

		return str;
	}

}
