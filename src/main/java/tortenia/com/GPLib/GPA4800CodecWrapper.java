/*
 * Exposes a native audio codec to Java. The static block loads the shared library. The constructor
 * records itself as the instance that getInstance returns. Encode and Decode pass a short array
 * straight to the native frame routines and return whatever array they give back. FrameInit takes
 * a bitrate mode together with a FrameInitPara holder.
 */
package tortenia.com.GPLib;

import android.util.Log;

public class GPA4800CodecWrapper {
	// make better to use singleton
	private static String TAG = "GPA4800CodecWrapperLog";
	/**
	 * Overwritten by each constructor call, so it holds the most recently built wrapper, or null
	 * before any.
	 */
	private static GPA4800CodecWrapper m_WrapperInstance;
	public static final int MAX_PACK_SIZE = 64; //32 bytes * 2
	/**
	 * Works out to 64 × 4 = 256.
	 */
	public static final int FRAME_SIZE = 64 * 4;
	
	public static enum eA4800CodecErrCode
	{
		A4800_NO_ERR,                      
        CAN_NOT_OPEN_IN_WAVE_FILE,         
        CAN_NOT_OPEN_CODE_FILE,            
        CAN_NOT_OPEN_OUT_WAVE_FILE,        
        WAVE_FILE_FORMAT_ERR,
        CODE_FILE_FORMAT_ERR,
        INVALID_MODE,
        USER_ABORT
	}
	
	// Native codec library; a failed load is only logged
	static {
		try {
			Log.i("JNI", "Trying to load GPA4800CodecLib.so ...");
			System.loadLibrary("GPA4800CodecLib");
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "Cannot load GPA4800CodecLib.so ...");
			e.printStackTrace();
		}
	}
	
	public GPA4800CodecWrapper()
	{
		m_WrapperInstance = this;		
	}
	
	public static GPA4800CodecWrapper getInstance()
	{
		return m_WrapperInstance;
	}
	
	public short[] Encode(short srcPCM[]) {
		return EncFrame(srcPCM);
	}

	public short[] Decode(short srcCodeData[]) {
		return DecFrame(srcCodeData);
	}
	
	public native int FrameInit(int bitrate_mode, FrameInitPara pPara);
	
	public native short[] EncFrame(short[] i16Content);
	
	public native short[] DecFrame(short[] iInput);
	
	public native int TestBitStream(short[] short_test);
	
}
