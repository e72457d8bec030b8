/*
 * Receives the job number and string values that the JavaScript bridges pass on from page scripts.
 */
package zendenia.tubemate.script;

public interface ScriptListener {
	public void onJavaScript(int job, String[] values);
}
