package ad.overlay;

/**
 * called when occurred TriggerEvent
 *
 */
public interface TriggerListener {
	/**
	 * called when trigger interactions
	 *
	 * @param eventCode
	 *            occurred event code
	 */
	public void onTrigger(AdConstants.EventCode eventCode);
}
