/* Stand-in for the SMS check SDK's EventHandler (not available from any registry): the callback
 * that gui.RegisterPage reports its result to; callers override afterEvent. */
package cn.smssdk;

public class EventHandler {
	/**
	 * @param event what was done (RegisterPage has one event and passes 0)
	 * @param result SMSSDK.RESULT_COMPLETE or SMSSDK.RESULT_ERROR
	 * @param data on RESULT_COMPLETE a HashMap with the "phone" that was given
	 */
	public void afterEvent(int event, int result, Object data) {
	}
}
