/*
 * Bridges Java to a native Wi-Fi audio library. Native methods send connection, playback,
 * data-transfer, vendor and acknowledgement commands. The two package-private callback methods
 * forward incoming data and status to one static DisplayWAValuesHelper, when one has been set.
 * Constants give error codes, connection states and socket type, mode and command values.
 */
package tortenia.com.GPLib;

import android.util.Log;

public class WifiAudioLibWrapper {
	/**
	 * Replaced by each constructor call, so getInstance returns the latest wrapper, or null if
	 * none was built.
	 */
	private static WifiAudioLibWrapper m_WrapperInstance;
	
	/**
	 * Static, so every wrapper shares one helper, and setting it through any instance replaces it
	 * for all.
	 */
	private static DisplayWAValuesHelper displayValuesHelper;
	
	/**
	 * Error codes 0xFFC0 and 0xFFC1 (65472 and 65473) lie well apart from the connection-status
	 * values 0 to 3 below.
	 */
	public final static int Error_LostConnection = 0xFFC0;
	
	public final static int Error_SocketClosed = 0xFFC1;
	
	public final static int GPTYPE_ConnectionStatus_Idle = 0;
	
	public final static int GPTYPE_ConnectionStatus_Connecting = 1;
	
	public final static int GPTYPE_ConnectionStatus_Connected = 2;
	
	public final static int GPTYPE_ConnectionStatus_DisConnected = 3;
	
	/**
	 * Implemented by the caller to receive the data chunks and status reports that the callback
	 * methods forward.
	 */
	public static abstract class DisplayWAValuesHelper
	{		
		public abstract void getWAData(boolean bEnd, int nLength, byte[] dlbytes);
		
		public abstract void getWAStatus(int iValue, int iTotalDataSize, int iCacheDataSize, int iDownloadSize, int iDownloadSpeed, byte[] vendorData);
	}
	
	public WifiAudioLibWrapper() {
		m_WrapperInstance = this;		
	}

	public static WifiAudioLibWrapper getInstance() {
		return m_WrapperInstance;		
	}
	
	public void SetDisplayWAValuesHelper(DisplayWAValuesHelper helper)
	{
		displayValuesHelper = helper;
	}
	
	/**
	 * Drops the data without error while no helper is registered.
	 */
	void WifiAudioDataCallBack(boolean bEnd, int nLength, byte[] pData)
	{
		if(displayValuesHelper != null)
			displayValuesHelper.getWAData(bEnd, nLength, pData);
	}
	
	/**
	 * Forwards its arguments in order, so iTotalSize becomes iTotalDataSize,
	 * iTotalDataSizeIncludingCache becomes iCacheDataSize, and iTotalDownloadedSize becomes
	 * iDownloadSize.
	 */
	void WifiAudioStatusCallBack(int iStatus, int iTotalSize, int iTotalDataSizeIncludingCache, int iTotalDownloadedSize, int iDownloadSpeed , byte[] pData)
	{
		if(displayValuesHelper != null)
			displayValuesHelper.getWAStatus(iStatus, iTotalSize, iTotalDataSizeIncludingCache, iTotalDownloadedSize, iDownloadSpeed, pData);
	}
	
	public native int WAConnectToDevice(String address, int port);	
	public native void WADisconnect();
	
	public native void WASetDownloadPath(String path);
	
	public native int WASendVendorCmd(byte[] cmd, int size);
	public native int WASendPowerOff();	
	public native int WASendPlayStart(int position, int mode);
	public native int WASendPlayStop();
	public native int WASendPlayPauseResume();
	public native int WASendDataTransStart(int di, int dt);
	public native int WASendDataTransStop(boolean bPowerOff);
	public native int WASendGetStatus();
	public native int WASendDataTransRawData(byte[] rawdata, int length);
	public native int WAAbort(int flag);
	public native int WASendLoopback(byte[] data, int length);
	public native int WAGetStatus();
	public native int WASendAck(int iSockType, int iCmd, int iMode, byte acks[], int ack_cnt);
	
	// Native Wi-Fi audio library; a failed load is only logged
	static {
		try {
			Log.i("Corona java JNI", "Trying to load WifiAudioLib.so ...");
			System.loadLibrary("WifiAudioLib");
		} catch (UnsatisfiedLinkError e) {
			Log.e("Corona java JNI", "Cannot load WifiAudioLib.so ...");
			e.printStackTrace();
		}
	}
	
	public static final int GP_SOCK_TYPE_CMD = 1;
	public static final int GP_SOCK_TYPE_ACK = 2;
	public static final int GP_SOCK_TYPE_NAK = 3;
	
	
	public final static int GPSOCK_MODE_Vendor = 255;
	public final static int GPSOCK_CMD_Vendor = 0; 
	
	/**
	 * Data transfer uses mode 3 with commands 0, 1 and 2 for start, stop and raw data, while
	 * vendor traffic uses mode 255 with command 0.
	 */
	public final static int GPSOCK_MODE_DataTransfer = 3;
	public final static int GPSOCK_CMD_DataTransfer_Start = 0; 
	public final static int GPSOCK_CMD_DataTransfer_Stop = 1; 
	public final static int GPSOCK_CMD_DataTransfer_RawData = 2; 
}
