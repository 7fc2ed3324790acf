/*
 * Contract pairing the registration and unregistration of broadcast receivers.
 */
package com.sina.merp.basicactivity;

public interface I_Broadcast {

	void registerBroadcast();
	
	void unRegisterBroadcast();

}
