/*
 * Decodes an audio file into one in-memory buffer of 16-bit little-endian PCM, derives per-frame
 * loudness values, and writes any time range back out as a WAV file. create checks that the file
 * exists and has a supported extension, then readFile feeds MediaExtractor samples to MediaCodec.
 * Decoded output grows the shared decodedBytes buffer, and the frame arrays are then filled from a
 * short view of it. saveSegment reads that same buffer, so it needs an instance whose decoding ran
 * to the end.
 */
package com.zendera.tcaudioaa.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * 음성파일 디코딩을 지원하는 클래스
 * Android.media.MediaCodec 클래스를 이용하여 음성데이터를 디코딩하고
 * 원하는 구간을 16비트 wav 포멧으로 저장한다.
 */
public class SoundFile {

    @SuppressWarnings("unused")
    private final static String TAG = SoundFile.class.getSimpleName();

    /**
     * 음성파일 읽기가 진행되면서 현재까지 대강 진행된 %를 읽고 현재 진행을 중단하려할떄
     * false 를 return 한다
     */
    public interface ProgressListener {
        /**
         * 현재진행
         * @param complete 진행률
         * @return 계속 진행하려면 true
         */
        public boolean onProgress(double complete);
    }

    /** 음성파일 처리 예외 */
    public class SoundFileException extends Exception {
        public SoundFileException(String message) {
            super(message);
        }
    }

    /** 초당 샘플링 개수  **/
    private int sampleRate;
    /** 음성파일의 채널 수(모노/스테레오)  **/
    private int channels;
    /** 음성 총 샘플링 갯수 (채널당)  **/
    private int numSamples;
    /** 읽혀진 음성파일의 확장자 (ex: mp3, aac)  **/
    private String extension;
    /** 읽혀진 음성파일의 전체 바이트 길이  **/
    private int fileSize;
    /** 읽혀진 음성파일의 비트레이트  **/
    private int bitrate;
    /** 가공된 음성파일 전체 프레임 수  **/
    private int numFrames;
    /** 디코딩 된 '전체' 음성데이터  **/
    private ByteBuffer decodedBytes;
    /** 디코딩 된 음성데이터의 16비트 샘플 뷰   **/
    private ShortBuffer decodedSamples;
    /** 전체 프레임중에서 음성데이터의 최대크기(파형그래프 세로축 길이 결정)를 저장하기 위한 레퍼런스 데이터 배열  **/
    private int[] frameGains;
    /** 프레임별 바이트 길이 **/
    private int[] frameLengths;
    /** 프레임별 바이트 오프셋 **/
    private int[] frameOffsets;

    /** 음성파일 읽기가 진행이 되면서 진행률을 체크하려 할때 쓰이는 리스너  **/
    private ProgressListener listener = null;
    /** 음성파일의 File객체 **/
    private File file = null;

    // create()로만 생성한다.
    private SoundFile() {
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 디코딩 시작
    /////////////////////////////////////////////////////////////////////////////////////////////	
    /**
     *  파일명으로 객체를 생성하고 디코딩한다.
     *  지원하지 않는 확장자이면 null을 반환한다.
     */
    public static SoundFile create(
            String fileName, ProgressListener listener)
            throws SoundFileException, IOException {
    	
    	SoundFile soundFile = null;
        File inputFile = new File(fileName);
        if (!inputFile.exists()) {
            throw new FileNotFoundException(fileName);
        }
        // The name is lowercased before splitting, so "Song.MP3" matches "mp3". A name without a
        // dot, or with an unsupported last part, returns null rather than throwing.
        String[] components = inputFile.getName().toLowerCase().split("\\.");
        if (components.length < 2) {
            return null;
        }

        if (!Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1])) {
            return null;
        }

        soundFile = new SoundFile();
        soundFile.setProgressListener(listener);
        // Decoding is synchronous; if the listener stops it, the instance is still returned, but
        // without sample count, sample view or frame arrays.
        soundFile.readFile(inputFile);
        return soundFile;
    }
    
    /**
     * 진행률 리스너를 설정한다.
     *
     * @param listener 리스너 객체
     */
    private void setProgressListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * 실제로 음성파일 디코딩이 진행되는 메서드
     * 이 메서드가 진행중일때 현재 음성파일이 로딩된 정도를 체크하기위해서
     * 현재 진행중인 데이터의 길이를 넘겨주면서 listener.onProgress() 콜백메서드를 호출하게 된다.
     * 이때 콜백에서 false를 반환하도록 하여 현재 진행중인 음성파일 디코딩을 중단시킬 수 있다.
     *
     * @param inputFile 음성파일이 위치한 File 객체
     * @throws IOException
     * @throws SoundFileException
     */
    private void readFile(File inputFile) throws SoundFileException, IOException
    {
    	MediaExtractor extractor = new MediaExtractor();
    	MediaFormat format = null;
    	int i;

    	file = inputFile;
    	String[] components = file.getPath().split("\\.");
    	extension = components[components.length - 1];
    	fileSize = (int)file.length();
    	extractor.setDataSource(file.getPath());
    	int numTracks = extractor.getTrackCount();

    	// 오디오 트랙 찾기
    	for (i = 0; i < numTracks; ++i) 
    	{
    		// The first track whose MIME type starts with audio/ is selected; if none matches, i
    		// ends equal to numTracks.
    		format = extractor.getTrackFormat(i);
    		if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) 
    		{
    			extractor.selectTrack(i);
    			break;
    		}
    	}
    	if (i == numTracks) 
    	{
    		throw new SoundFileException("No audio track found in " + file);
    	}
    	
    	channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    	sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

    	// 재생 시간으로 예상되는 샘플 수를 계산
    	int expectedNumSamples = (int) ((format.getLong(MediaFormat.KEY_DURATION) / 1000000.f) * sampleRate + 0.5f);
    	MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
    	codec.configure(format, null, null, 0);
    	codec.start();
    	
    	int decodedChunkSize = 0;  // size of the output buffer containing decoded samples.
    	byte[] decodedChunk = null;
    	ByteBuffer[] inputBuffers = codec.getInputBuffers();
    	ByteBuffer[] outputBuffers = codec.getOutputBuffers();
    	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    	decodedBytes = ByteBuffer.allocate(1 << 20);
    	Boolean firstSampleData = true;

    	// 메인 디코딩 루프
    	int decoderTimeoutUs = 100;     	// timeout can be 0, positive or negative.
    	boolean inputDone = false;     	// done with extractor.

    	    // 디코딩 전체 진행량
            int totalReadByte = 0;
    	    while (true) {

                /////////////////////////////////////////////////////////////////////
                // 추출기에서 데이터를 읽어서 디코딩 준비함
                /////////////////////////////////////////////////////////////////////
				    	int inputBufferIndex = codec.dequeueInputBuffer(decoderTimeoutUs);
				    	// A negative index means no input buffer freed up within 100 us; once end
				    	// of stream is sent, input is no longer fed.
				    	if (!inputDone && inputBufferIndex >= 0) {

                            int sampleSize =
                                    extractor.readSampleData(inputBuffers[inputBufferIndex], 0);
					    
						    if (firstSampleData
		                        && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")
			                    && sampleSize == 2) {
							
							    // AAC 스트림의 첫 2바이트 샘플은 디코더에 넘기지 않고 건너뜀
							    extractor.advance();
						        totalReadByte += sampleSize;
					    } else if (sampleSize < 0) {

                            // We shouldn't stop the playback at this point, just pass the EOS
                            // flag to decoder, we will get it again from the
                            // dequeueOutputBuffer
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, -1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            // From here on the loop only drains output, until the decoder flags
                            // end of stream or the expected sample count is reached.
                            inputDone = true;
					    } else {

    						codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
    						extractor.advance();
    						// Progress is bytes handed to the decoder over file size; e.g.
    						// 2,000,000 of 5,000,000 bytes reports 0.4. A false answer releases
    						// extractor and codec and returns before numSamples and the frame
    						// arrays are set.
    						totalReadByte += sampleSize;

                            // 벌크 리스너에 대강의 진행률 계산해서 진행율 업데이트를 통보한다. 여기서 리스너의 false return으로 중단이 가능하다.
    						if (listener != null && listener.onProgress((float)(totalReadByte) / (float)fileSize) == false) {
                                extractor.release();
    				    		codec.stop();
    		    	    		codec.release();
    							return;
    						}
					    }
				    	// Cleared after the first input buffer taken, so only the very first
				    	// sample can be skipped as the two-byte AAC case.
				    	firstSampleData = false;
				    }

    	    	int res = codec.dequeueOutputBuffer(info, decoderTimeoutUs);
    	    	if (res >= 0 && info.size > 0) {

                   /////////////////////////////////////////////////////////////////////
                   // decoding 한 데이터를 읽어들임
                   /////////////////////////////////////////////////////////////////////
                   int outputBufIndex = res;

                   // decoded된 데이터를 담아둘 버퍼가 없거나 사이즈가 작을경우 데이터를 위한 버퍼 크기를 다시 설정해준다.
                   if (decodedChunkSize < info.size) {
                       // The chunk array only grows, so one array is reused for every later output
                       // of equal or smaller size.
                       decodedChunkSize = info.size;
                       decodedChunk = new byte[decodedChunkSize];
                   }

                   // 이번에 출력된 데이터만큼 가져온다.
                   outputBuffers[outputBufIndex].get(decodedChunk, 0, info.size);
                   outputBuffers[outputBufIndex].clear();

                       // 남은 버퍼 공간이 부족하면 더 큰 버퍼로 옮긴다
                       if (decodedBytes.remaining() < info.size) {

                           // 디코딩 진행 프레임 위치를 백업 받아둠
                           int position = decodedBytes.position();

                           // 예상되는 전체버퍼 길이를 계산
                           int newCapacity = (int) (position * (1.0 * fileSize / totalReadByte) * 1.2);

                           // 적절한 버퍼 길이 계산 (최소 5MB의 여유 공간 확보)
                           if (newCapacity - position < info.size + (1024 * 5120)) {
                               // The estimate extrapolates from bytes read, with 20% extra. For
                               // example, 1,048,000 bytes decoded after reading 100,000 of
                               // 5,000,000 gives 1,048,000 x 50 x 1.2 = 62,880,000. If that leaves
                               // less room than this chunk plus 5,242,880 bytes, the floor here
                               // replaces it.
                               newCapacity = position + info.size + (1024 * 5120);
                           }

                           // 메모리가 모자랄경우 10번까지 할당을 시도해본다.
                           int retryLeft = 10;
                           // Each failed allocation triggers a garbage collection and another try,
                           // up to ten; after the tenth failure newDecodedBytes is null and
                           // retryLeft is 0.
                           ByteBuffer newDecodedBytes;
                           while (true) {
                               if (retryLeft <= 0) {
                                   newDecodedBytes = null;
                                   break;
                               }

                               try {
                                   newDecodedBytes = ByteBuffer.allocate(newCapacity);
                               } catch (OutOfMemoryError e) {
                                   System.gc();
                                   retryLeft--;

                                   Logger.logDebug(TAG, e.toString() + " and retry. left " + retryLeft);
                                   Logger.logDebug(TAG, "TOTAL MEMORY : " + Runtime.getRuntime().totalMemory() / (1024 * 1024) + "MB");		// 프로세스가 사용할 수 있는 메모리
                                   Logger.logDebug(TAG, "MAX MEMORY : " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB");			// 프로세스가 사용할 수 있는 최대크기의 메모리
                                   Logger.logDebug(TAG, "FREE MEMORY : " + Runtime.getRuntime().freeMemory() / (1024 * 1024) + "MB");		// 프로세스가 사용하는 메모리 중 사용되지않고 남아 있는 메모리
                                   Logger.logDebug(TAG, "ALLOCATION MEMORY : " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024) + "MB");
                                   continue;
                               }
                               break;
                           }

                           // throw exception if allocation did fail
                           if (retryLeft == 0) {

                               Logger.logDebug("SoundFile",
                                       "Failed to allocate memory... Stop reading more data and " +
                                               "finalize the instance with the data decoded so far.");

                               System.gc();
                               // Thrown out of readFile, so none of the fields set after the loop
                               // get values.
                               throw new OutOfMemoryError(file.getName());
                           }

                           // 기존 데이터를 새 버퍼로 복사하고 백업했던 decode position으로 위치 이동
                           decodedBytes.rewind();
                           newDecodedBytes.put(decodedBytes);
                           decodedBytes = newDecodedBytes;
                           decodedBytes.position(position);
                       }
                       decodedBytes.put(decodedChunk, 0, info.size);
					
				// Hands the output buffer back without rendering, so the decoder can reuse it for
				// later output.
				codec.releaseOutputBuffer(outputBufIndex, false);

			} else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

				// 출력 버퍼가 변경됨
                outputBuffers = codec.getOutputBuffers();
			}

			// 디코딩 종료 조건 확인
	    	if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	    		// 디코드된 데이터 확인 (디코딩 끝)
	    		break;
	    	}
            // Stops once the decoded bytes, divided by 2 bytes per channel sample, reach the
            // expected count. Stereo takes 4 bytes per sample, so 7,938,000 samples end at
            // 31,752,000 bytes.
            if (decodedBytes.position() / (2 * channels) >= expectedNumSamples) {
                break;
            }
    	} // end decode loop

        // A trailing partial sample is dropped by integer division.
        numSamples = decodedBytes.position() / (channels * 2);  // One sample = 2 bytes.
        // 진행내용 버퍼 리셋
        decodedBytes.rewind();
        // The order must be set before asShortBuffer, since the view takes the buffer's order when
        // created. After rewind the view runs from byte 0 to the limit, which includes unused
        // space past the decoded data.
        decodedBytes.order(ByteOrder.LITTLE_ENDIAN);
        decodedSamples = decodedBytes.asShortBuffer();
        // 파일 크기와 재생 시간으로 비트레이트를 계산
        bitrate =
                (int)(((float)(fileSize * 8) * ((float)sampleRate / (float)numSamples)) / 1000);
        // 여기서 자원반납
        extractor.release();
        codec.stop();
        codec.release();

        // 총 프레임 수 = 전체 샘플 수 / 프레임당 샘플 수
        numFrames = numSamples / getSamplesPerFrame();
        // 나머지가 있으면 프레임 하나를 추가
        if (numSamples % getSamplesPerFrame() != 0) {
            // Rounds up; e.g. 7,938,000 samples give 7,751 full frames and a 976-sample rest, so
            // 7,752.
            numFrames++;
        }

        // 프레임 크기, 레퍼런스포인터, 오프셋 등의 배열 할당
        frameGains = new int[numFrames];
        frameLengths = new int[numFrames];
        frameOffsets = new int[numFrames];

        // 프레임별 최대 진폭 계산.
        int gain, value;
        // bitrate is file bits over decoded duration in kbit/s; e.g. 5,000,000 bytes over 180 s
        // gives 222. frameLens turns that into bytes per 1024-sample frame: 222,000/8 = 27,750
        // bytes/s times 1024/44,100 gives 644.
        int frameLens = (int)((1000 * bitrate / 8) *
                ((float)getSamplesPerFrame() / (float)sampleRate));
        for (i = 0; i < numFrames; i++) {
            // Each frame reads 1024 positions, averages the absolute values of all channels at
            // each, and keeps the largest average; past the end of the view the value stays 0.
            gain = -1;
            // frame size만큼 raw PCM 구간을 걸어서 전체 pulse 중 가장 큰값을 본다.
            for (int j = 0; j < getSamplesPerFrame(); j++) {
                value = 0;
                for (int k = 0; k < channels; k++) {
                    if (decodedSamples.remaining() > 0) {
                        // 읽을수 있는 데이터가 더 있으면 크기 값만 하나씩 더함
                        value += Math.abs(decodedSamples.get());
                    }
                }

                // 채널 평균
                value /= channels;
                if (gain < value) {
                    gain = value;
                }
            }

            // The square root maps the 0 to 32,768 sample range onto 0 to 181.
            frameGains[i] = (int)Math.sqrt(gain);  // here's where we scale it down
            frameLengths[i] = frameLens;
            // Each offset is computed from its index in floating point, not summed, so rounding of
            // frameLens does not pile up; frame 10 at the rates above lands at 6,443.
            frameOffsets[i] = (int)((1000 * bitrate / 8) * i * ((float)getSamplesPerFrame() / (float)sampleRate));
        }

        decodedSamples.rewind();
    } // end=private void readFile(File inputFile)


    //////////////////////////////////////////////////////////////
    // 스테레오 샘플의 좌/우 채널 2바이트씩을 서로 바꾼다.
    //////////////////////////////////////////////////////////////
    private void swapChannelBytes(byte[] buf) {

        byte[] buf1 = new byte[2];
        byte[] buf2 = new byte[2];

        // A length that is not a multiple of 4 leaves the buffer unchanged; each group L0 L1 R0 R1
        // becomes R0 R1 L0 L1, keeping byte order inside each sample.
        if (buf.length % 4 != 0)
            return;

        for (int i = 0; i < buf.length; i += 4) {

            // swap left/right 2 bytes, must keep endian.
            buf1[0] = buf[i];
            buf1[1] = buf[i+1];
            buf2[0] = buf[i+2];
            buf2[1] = buf[i+3];

            // 3-4 byte move to 1-2 byte
            buf[i] = buf2[0];
            buf[i+1] = buf2[1];

            // 1-2 byte move to 3-4 byte
            buf[i+2] = buf1[0];
            buf[i+3] = buf1[1];
        }
    }

    /**
     * 디코딩 가능한 확장자 목록
     */
    public static String [] getSupportedExtensions() {
        // Lowercase, matching the lowercased extension in create; a new array is built on each
        // call.
        return new String[] {"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    /**
     * 지정된 구간을 별도의 wav 파일로 저장한다.
     * @param outputFile 출력할 파일 이름
     * @param startTime 지정된 구간 시작 시간(초)
     * @param endTime 지정된 구간 끝 시간(초)
     */
    public void saveSegment(File outputFile, float startTime, float endTime)
            throws IOException
    {
        // The start is cut to a whole sample before scaling to bytes. For example, 44,100 Hz
        // stereo from 1.5 s to 4.0 s gives startOffset 66,150 x 4 = 264,600 bytes and segmentSize
        // 110,250 samples per channel.
        final int startOffset = (int)(sampleRate * startTime) * 2 * channels;
        final int segmentSize = (int)((endTime - startTime) * sampleRate);

        // WAV 헤더 기록
        FileOutputStream out = new FileOutputStream(outputFile);
        // The header comes from rate, channel count and per-channel sample count, and is written
        // before any sample data.
        out.write(WavHeader.createHeader(this.sampleRate, this.channels, segmentSize));

        // 1024 samples.
        byte[] buffer = new byte[1024 * 2 * channels];

        // 현재 개별 채널당 2byte씩 있기때문에 이렇게 곱
        int bytesLeft = channels * segmentSize * 2;

        // Moves the shared buffer's position; a start past the limit makes ByteBuffer throw
        // IllegalArgumentException.
        decodedBytes.position(startOffset);

        // 남은 바이트가 버퍼 크기 이상인 동안 반복.
        while ( bytesLeft >= buffer.length ) {

            // 남은 데이터가 버퍼보다 적으면 나머지는 0으로 채움
            if (decodedBytes.remaining() < buffer.length) {

                // When decoded data runs out, the buffer tail is zeroed and what remains is read
                // into its front, padding the output with silence.
                for ( int i = decodedBytes.remaining(); i < buffer.length; ++i )
                    buffer[i] = '\0';

                decodedBytes.get(buffer, 0, decodedBytes.remaining());

            } else {
                // 버퍼 크기만큼 읽음
                decodedBytes.get(buffer);
            }
            if (channels == 2)
                swapChannelBytes(buffer);

            out.write(buffer);
            // With the numbers above, bytesLeft is 441,000 and the stereo buffer is 4,096 bytes,
            // so 107 full writes leave 2,728 bytes for the tail.
            bytesLeft -= buffer.length;
        }

        // 남은 바이트 처리
        if (bytesLeft > 0) {

            // 남은 데이터가 부족하면 나머지는 0으로 채움
            if (decodedBytes.remaining() < bytesLeft) {

                for ( int i = decodedBytes.remaining(); i < bytesLeft; ++i )
                    buffer[i] = '\0';
                decodedBytes.get(buffer, 0, decodedBytes.remaining());
            } else {
                decodedBytes.get(buffer, 0, bytesLeft);
            }
            if (channels == 2)
                swapChannelBytes(buffer);

            // Only bytesLeft bytes go out, so the data totals exactly channels x segmentSize x 2
            // bytes.
            out.write(buffer, 0, bytesLeft);
        }

        out.close();
    }

    //////////////////////////////////////////////////////////////////
    // 기타 getter & setter
    //////////////////////////////////////////////////////////////////
    // 프레임당 샘플 수를 반환한다.
    public int getSamplesPerFrame() {
        // Frame count, gain window, frame length and frame offsets all use this value.
        return 1024;
    }
	
}
