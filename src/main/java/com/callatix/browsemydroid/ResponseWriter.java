/*
 * A DataOutputStream over a client socket's output that also keeps the ClientHandler it belongs
 * to.
 */
package com.callatix.browsemydroid;

import java.io.DataOutputStream;
import java.io.OutputStream;

final class ResponseWriter extends DataOutputStream {
	
	final ClientHandler handler;

	ResponseWriter (final ClientHandler bond, final OutputStream os) {
		super(os);
		
		this.handler = bond;
	}	//	constructor
	
}
