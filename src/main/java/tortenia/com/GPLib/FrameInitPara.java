/*
 * Carries a single packet-size field, passed to the codec's native FrameInit.
 */
package tortenia.com.GPLib;

public class FrameInitPara {

	public int i32PackSize;
	
	public FrameInitPara()
	{
		i32PackSize = 0;
	}
	
}
