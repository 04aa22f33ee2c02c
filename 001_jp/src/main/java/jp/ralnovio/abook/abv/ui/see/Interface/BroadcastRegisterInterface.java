/*
 * Contract with a register step and a matching unregister step.
 */
package jp.ralnovio.abook.abv.ui.see.Interface;

public interface BroadcastRegisterInterface {

	void register();
	void unregister();
}
