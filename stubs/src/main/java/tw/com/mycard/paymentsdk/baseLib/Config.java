// Stand-in for the MyCard payment SDK's Config (tw.com.mycard.paymentsdk.baseLib): the result extra
// key of its pay screen.
package tw.com.mycard.paymentsdk.baseLib;

public class Config {
	/** Extra of the pay screen's result: JSON with string fields "returnCode" and "payResult". */
	public static final String PaySDK_Result = "PaySDK_Result";
}
