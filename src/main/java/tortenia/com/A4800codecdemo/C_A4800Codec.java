/*
 * Converts 16-bit PCM WAV data into a compressed code file and back through GPA4800CodecWrapper's
 * frame calls. Encode reads the whole input stream and checks its 44-byte WAV header. It then cuts
 * the samples into 512-byte frames and writes a 4-byte length header, a 2-byte mode and the
 * encoded packets. Decode reverses this, writing a header built by CEzWaveHeader followed by the
 * decoded frames. Both methods share one lazily created wrapper, keep their counters in an
 * A4800_STATUS and report results as ErrorCode ordinals, with 0 meaning success.
 */
package tortenia.com.A4800codecdemo;

import android.os.Environment;

import tortenia.com.GPLib.FrameInitPara;
import tortenia.com.GPLib.GPA4800CodecWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class C_A4800Codec{

    /*************/
    /* Encoding */
    /***********/

    public enum   ErrorCode {
        A4800_NO_ERR,
        CAN_NOT_OPEN_IN_WAVE_FILE,
        CAN_NOT_OPEN_CODE_FILE,
        CAN_NOT_OPEN_OUT_WAVE_FILE,
        WAVE_FILE_FORMAT_ERR,
        CODE_FILE_FORMAT_ERR,
        INVALID_MODE,		//MODE not valid
        USER_ABORT
    }

    private static final String Tag = "C_A4800Codec";
    /**
     * Created on the first Encode or Decode call and then reused by both.
     */
    private static GPA4800CodecWrapper m_S530Wrapper = null;

    private static final int MAX_PACK_SIZE = 64;
    /**
     * Samples per frame, so each frame covers FRAME_SIZE*2 = 512 input bytes.
     */
    private static final int FRAME_SIZE = 256;
    private static final int WAVE_HEADER_SIZE = 44;
    /**
     * samplerate is an out parameter filled from the WAV header, and the code file is written to
     * out_filename exactly as given. The input stream is read to its end but not closed.
     */
    public static int Encode(InputStream reader, String out_filename, Samplerate samplerate, int mode) throws IOException {
        if(m_S530Wrapper == null)
            m_S530Wrapper  = new GPA4800CodecWrapper();

        A4800_STATUS stcA4800_Stat = new A4800_STATUS();

        if(reader == null)
            return ErrorCode.CAN_NOT_OPEN_IN_WAVE_FILE.ordinal();

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        try {
            int next = reader.read();
            while (next > -1) {
                byteArray.write(next);
                next = reader.read();
            }
            byteArray.flush();
        }catch (IOException e) {
            e.printStackTrace();
            // A read failure is reported as a format error, not as an open error.
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();
        }


        byte[] byteValue = byteArray.toByteArray();
        // A canonical 44-byte header is assumed: RIFF id at 0, size at 4, WAVE at 8, sample rate
        // at 24 and data size at 40.
        if(byteValue.length <= WAVE_HEADER_SIZE)
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();
        if (checkRIFF(byteValue) != true)
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();
        if (checkWAVE(byteValue) != true)
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();

        byte[] fileLengthValue = new byte[4];
        System.arraycopy(byteValue,4,fileLengthValue,0,4);
        int fileLength = A4800.byteArrayToLongInt(fileLengthValue);
        // The RIFF size leaves out its own 8-byte id and size fields, so a 1044-byte file must
        // declare 1036.
        if(fileLength+8 != byteValue.length)
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();

        samplerate.value = GetSampleRate(byteValue);
        System.out.println("SampleRate = "+samplerate.value);

        byte[] dataLength = new byte[4];
        System.arraycopy(byteValue,40,dataLength,0,4);
        stcA4800_Stat.dwWaveLen = A4800.byteArrayToLongInt(dataLength);

        // Rejects empty data and data sizes that would run past the bytes actually read.
        if(stcA4800_Stat.dwWaveLen <= 0 || stcA4800_Stat.dwWaveLen > byteValue.length - WAVE_HEADER_SIZE) {
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();
        }

        // The 1024 extra bytes let the last 512-byte frame be read past the end of the data. That
        // tail is zero, so the final frame is padded with silence.
        byte[] wavArray 			= new byte[stcA4800_Stat.dwWaveLen + 1024];
        byte[] codeArray 			= new byte[stcA4800_Stat.dwWaveLen + 1024];
        System.arraycopy(byteValue,WAVE_HEADER_SIZE,wavArray,0,stcA4800_Stat.dwWaveLen);

            for(int j=0;j<1024;j++){
                wavArray[stcA4800_Stat.dwWaveLen+j]=0;//Tail-zero-padding
            }

            File CodeFilename = new File(out_filename);

            FrameInitPara frameInfo = new FrameInitPara();
            //Check Frames
            int i32Ret = m_S530Wrapper.FrameInit(mode,frameInfo);
            // A return of 1 from FrameInit is taken as an unsupported mode. frameInfo.i32PackSize
            // then gives the number of shorts kept from each encoded frame.
            if(1 == i32Ret)
                return ErrorCode.INVALID_MODE.ordinal();
//************************************CODE BYTEARRAY**********************************************//
            byte[] CodeValue = new byte[]{0,0,0,0};
            // Four placeholder bytes reserve the length header, which is filled in once all frames
            // are counted.
            System.arraycopy(CodeValue,0,codeArray,0,4);
            System.arraycopy(A4800.intToByteArray(mode), 0, codeArray, 4, 2);//Mode
            // dwBSCnt counts bitstream bytes after the 4-byte header and dwBSLen counts shorts, so
            // the 2-byte mode adds 2 and 1 respectively.
            stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + 2;
            stcA4800_Stat.dwBSLen += 1;
//************************************CODE BYTEARRAY**********************************************//

            System.out.println(" i32PackSize is :"+frameInfo.i32PackSize);
            short[] x;

            // Frames are consumed while more than i32PackSize*2 wave bytes remain ahead. What is
            // left goes through the single frame after the loop.
            while(stcA4800_Stat.dwWaveCnt + (frameInfo.i32PackSize*2) < stcA4800_Stat.dwWaveLen)
            {
                byte[] temp = new byte[FRAME_SIZE*2];
                System.arraycopy(wavArray,stcA4800_Stat.dwWaveCnt,temp,0,temp.length);
                x = A4800.byteArrayToShortArray(temp);
                System.out.println(" short Array input ["+x.length+"] "+Arrays.toString(x));
                x = m_S530Wrapper.EncFrame(x);
                System.out.println(" short Array output [ "+x.length+"] "+Arrays.toString(x));

                byte[] CodeData = A4800.shortArrayToByteArray(x);
                System.out.println(" byte Array final ["+CodeData.length+"] "+Arrays.toString(CodeData));

                // Only the first i32PackSize shorts of the encoder output are kept as the packet.
                System.arraycopy(CodeData,0,codeArray,stcA4800_Stat.dwBSCnt+4,frameInfo.i32PackSize*2);
                stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + frameInfo.i32PackSize *2;
                stcA4800_Stat.dwBSLen += frameInfo.i32PackSize;
                stcA4800_Stat.dwWaveCnt = stcA4800_Stat.dwWaveCnt + FRAME_SIZE*2;
                // Clamps the read offset so the final frame below starts no later than the end of
                // the data.
                if(stcA4800_Stat.dwWaveCnt > stcA4800_Stat.dwWaveLen)
                    stcA4800_Stat.dwWaveCnt = stcA4800_Stat.dwWaveLen;

            }

            // This last frame is encoded on every successful run, reading into the zero tail when
            // fewer than 512 data bytes remain.
            byte[] temp = new byte[FRAME_SIZE*2];
            System.arraycopy(wavArray,stcA4800_Stat.dwWaveCnt,temp,0,temp.length);
            x = A4800.byteArrayToShortArray(temp);
            x = m_S530Wrapper.EncFrame(x);
            byte[] CodeData = A4800.shortArrayToByteArray(x);

            System.arraycopy(CodeData,0,codeArray,stcA4800_Stat.dwBSCnt+4,frameInfo.i32PackSize * 2);
            stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + frameInfo.i32PackSize * 2;
            stcA4800_Stat.dwBSLen += frameInfo.i32PackSize;

            // Header: bitstream length in bytes
            CodeValue = A4800.intTo4ByteArray(stcA4800_Stat.dwBSLen<<1);
            // With i32PackSize 20 and three frames, dwBSLen is 1+60 = 61, the header stores 122,
            // and 4+2+120 = 126 bytes are written.
            System.arraycopy(CodeValue,0,codeArray,0,4);
            // An existing file is overwritten, and an IOException from opening or writing it
            // propagates to the caller.
            FileOutputStream out = new FileOutputStream(CodeFilename, false);
            out.write(codeArray,0,stcA4800_Stat.dwBSCnt+4);
            out.close();

        return ErrorCode.A4800_NO_ERR.ordinal();
    }

    /*************/
    /* Decoding */
    /***********/
    public static class A4800_STATUS
    {
        public int dwWaveLen 	; // Wave data length in bytes
        public int dwWaveCnt ; // Wave bytes processed
        public int dwBSLen ;		// Bitstream length in shorts
        public int dwBSCnt ;			// Bitstream bytes processed
    }


    public static class Samplerate
    {
        /**
         * Written by Encode from the WAV header and read by Decode for the output header.
         */
        public int value = 0;
    }

    /**
     * samplerate.value is used as given, so with its default of 0 the written header declares a
     * rate of 0.
     */
    public static int Decode(InputStream reader, String out_filename, Samplerate samplerate) throws IOException {
        if(m_S530Wrapper == null)
            m_S530Wrapper  = new GPA4800CodecWrapper();

        A4800_STATUS stcA4800_Stat = new A4800_STATUS();

        if(reader == null)
            return ErrorCode.CAN_NOT_OPEN_CODE_FILE.ordinal();

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        try {
            int next = reader.read();
            while (next > -1) {
                byteArray.write(next);
                next = reader.read();
            }
            byteArray.flush();
        }catch (IOException e) {
            e.printStackTrace();
            return ErrorCode.WAVE_FILE_FORMAT_ERR.ordinal();
        }

        // The header is set up as mono at the caller's rate. Its lengths are set only after
        // decoding.
        CEzWaveHeader m_ez = new CEzWaveHeader();
        m_ez.Set(samplerate.value, 1);

        byte[] byteValue = byteArray.toByteArray();
        // Six bytes are the minimum, enough for the length header plus the mode short.
        if(byteValue.length < 6)
            return ErrorCode.CODE_FILE_FORMAT_ERR.ordinal();
        byte[] bByte = new byte[4];
        System.arraycopy(byteValue,0,bByte,0,4);

        stcA4800_Stat.dwBSLen = A4800.byteArrayToLongInt(bByte);
        // The header holds a byte count, so halving it gives shorts; a header of 122 gives 61.
        stcA4800_Stat.dwBSLen = stcA4800_Stat.dwBSLen>>1;//byte[]->short[]
        // The long cast keeps the doubled count from overflowing before it is compared with the
        // bytes after the header.
        if(stcA4800_Stat.dwBSLen < 0 || (long)stcA4800_Stat.dwBSLen * 2 > byteValue.length - 4)
            return ErrorCode.CODE_FILE_FORMAT_ERR.ordinal();

            //Check Mode
            // Only the first two bytes are replaced; the last two still hold the upper half of the length header
            System.arraycopy(byteValue,4,bByte,0,2);
            short[] x = A4800.byteArrayToShortArray(bByte);
            // The mode short is passed to TestBitStream, and its return value is used as the mode
            // for FrameInit.
            int testRet = m_S530Wrapper.TestBitStream( x );

            FrameInitPara frameInfo = new FrameInitPara();

            if(1 == m_S530Wrapper.FrameInit(testRet, frameInfo))
                return ErrorCode.INVALID_MODE.ordinal();

        // Each packet of i32PackSize shorts decodes to 512 bytes.
        byte[] wavArray = new byte[stcA4800_Stat.dwBSLen/frameInfo.i32PackSize*512+WAVE_HEADER_SIZE+1024];
        // Skips the 2-byte mode, so dwBSCnt points at the first packet.
        stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + 2;
            //Decode
            do{

                // With the 122-byte example and i32PackSize 20, dwBSCnt moves from 2 to 42 here.
                // The loop then decodes packets at 42 and 82 and stops at 122, giving 1024 wave
                // bytes. The strict < means a stream holding exactly one packet skips this step.
                if(stcA4800_Stat.dwBSCnt + (frameInfo.i32PackSize*2) < stcA4800_Stat.dwBSLen*2)
                {
                    byte[] temp = new byte[frameInfo.i32PackSize*2];

                    System.arraycopy(byteValue,stcA4800_Stat.dwBSCnt+4,temp,0,temp.length);
                    x = A4800.byteArrayToShortArray(temp);

                    // The first frame is decoded but its output is discarded
                    m_S530Wrapper.DecFrame(x);

                    stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + frameInfo.i32PackSize*2;
                }

                while(stcA4800_Stat.dwBSCnt + (frameInfo.i32PackSize*2) <= stcA4800_Stat.dwBSLen*2)
                {
                    byte[] temp = new byte[frameInfo.i32PackSize*2];

                    System.arraycopy(byteValue,stcA4800_Stat.dwBSCnt+4,temp,0,temp.length);
                    x = A4800.byteArrayToShortArray(temp);
                    byte[] wavData = A4800.shortArrayToByteArray(m_S530Wrapper.DecFrame(x));

                    // Each decoded frame adds 512 bytes, appended at the running dwWaveLen offset.
                    System.arraycopy(wavData,0,wavArray,stcA4800_Stat.dwWaveLen,512);

                    stcA4800_Stat.dwBSCnt = stcA4800_Stat.dwBSCnt + frameInfo.i32PackSize*2;
                    stcA4800_Stat.dwWaveLen = stcA4800_Stat.dwWaveLen + 512;
                    stcA4800_Stat.dwWaveCnt = stcA4800_Stat.dwWaveCnt + 512;
                }//BSCnt While End

            }while(false);

        // Unlike Encode, Decode places the output path under external storage.
        String file = Environment.getExternalStorageDirectory().getPath()+"/"+out_filename;//Ex: "/mnt/sdcard/xxxxx.wav"
        File filename = new File(file);
            // Sets data_len and the RIFF size before the header is written, so header and data
            // agree.
            m_ez.SetWaveLen(stcA4800_Stat.dwWaveCnt);
            FileOutputStream out = new FileOutputStream(filename, false);
            m_ez.write(out);
            out.write(wavArray,0,stcA4800_Stat.dwWaveCnt);
            out.close();

        return ErrorCode.A4800_NO_ERR.ordinal();
    }


    /*********************/
    /* Wave Processing */
    /*******************/
    public static class CEzWaveHeader
    {

        /**
         * Default RIFF size, used until SetWaveLen sets it to data_len+36.
         */
        private int RIFF_len = WAVE_HEADER_SIZE;
        private  int fmt_len = 16;
        private  short wFormatTag = 1;
        private  short nChannels = 1;
        private  int nSamplesPerSec = 8000;
        private  int nAvgBytesPerSec = nSamplesPerSec * nChannels * 2;
        private  short nBlockAlign = (short)(nChannels * 2);
        private  short wBitsPerSample = 16;
        private  int data_len = 0;
        /**
         * Must be called before write. Bytes per second and block alignment are recomputed for
         * 16-bit samples, so 8000 Hz mono gives 16000 and 2.
         */
        public  void Set(int SampleRate,  int Channel )
        {
            nChannels  = (short)(Channel);
            nSamplesPerSec = SampleRate;
            nAvgBytesPerSec = nSamplesPerSec * nChannels * 2;
            nBlockAlign = (short)(nChannels * 2);
        }

        public void SetWaveLen(int Length)
        {
            data_len = Length;
            RIFF_len = data_len+WAVE_HEADER_SIZE-8;
        }

        /**
         * Fields are written in canonical order, 44 bytes in total.
         */
        public void write(FileOutputStream writer) throws IOException {
            writeId(writer,"RIFF");
            writeInt(writer, RIFF_len);
            writeId(writer, "WAVE");
            writeId(writer, "fmt ");
            writeInt(writer, fmt_len);
            writeShort(writer, wFormatTag);
            writeShort(writer, nChannels);
            writeInt(writer, nSamplesPerSec);
            writeInt(writer, nAvgBytesPerSec);
            writeShort(writer, nBlockAlign);
            writeShort(writer, wBitsPerSample);
            writeId(writer, "data");
            writeInt(writer, data_len);
        }
        /**
         * Only each char's low 8 bits are written, which suits the ASCII ids used here.
         */
        private static void writeId(FileOutputStream writer, String id)   throws IOException
        {
            for (int i = 0; i < id.length(); i++)
            {
                char c = id.charAt(i);
                writer.write(c);
            }
        }
        private static void writeInt(FileOutputStream writer, int i) throws IOException
        {
            // FileOutputStream.write keeps only the low 8 bits, so these four writes put the int
            // out little-endian.
            writer.write(i >> 0x00);
            writer.write(i >> 0x08);
            writer.write(i >> 0x10);
            writer.write(i >> 0x18);
        }
        private static void writeShort(FileOutputStream writer, short i) throws  IOException
        {
            writer.write(i >> 0x00);
            writer.write(i >> 0x08);
        }
    }


    /*******************************/
    /* Wave/Code Check Functions */
    /*****************************/
    private static int GetSampleRate(byte[] byteValue)
    {
        byte[] sampleRateValue = new byte[4];
        System.arraycopy(byteValue,24,sampleRateValue,0,4);
        return A4800.byteArrayToLongInt(sampleRateValue);
    }

    private static boolean checkRIFF(byte[] byteValue)
    {
        byte[] idValueBytes = new byte[4];
        System.arraycopy(byteValue,0,idValueBytes,0,4);
        // Bytes are decoded with the platform default charset, and the comparison ignores case, so
        // "riff" also passes.
        String idValue = new String(idValueBytes);
        if (idValue.equalsIgnoreCase("RIFF") != true)
            return false;
        return true;
    }

    private static boolean checkWAVE(byte[] byteValue)
    {
        byte[] idValueBytes = new byte[4];
        // The WAVE id follows the 4-byte RIFF id and the 4-byte size, at offset 8.
        System.arraycopy(byteValue,8,idValueBytes,0,4);
        String idValue = new String(idValueBytes);
        if (idValue.equalsIgnoreCase("WAVE") != true)
            return false;
        return true;
    }
}
