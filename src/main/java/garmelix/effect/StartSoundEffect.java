/*
 * A one-shot animation: play sends one message built from command table entry 39 with two zero
 * parameters, and isDone reports finished at once.
 */
package garmelix.effect;

import garmelix.common.AnimationBase;
import garmelix.net.Client;
import garmelix.net.protocol.Message;
import garmelix.net.protocol.Commands;

final class StartSoundEffect extends AnimationBase {
	
	@Override
	public final boolean isDone() {
		return true;
	}
	
	@Override
	public final boolean play() {
		Client.sender.send(
				new Message(Commands.table[39], (short) 0, (short) 0));
		return true;
	}
}
