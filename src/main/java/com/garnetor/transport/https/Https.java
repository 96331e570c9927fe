package com.garnetor.transport.https;

import com.garnetor.transport.ClientServerTransport;
import com.garnetor.transport.https.client.HttpsClient;
import com.garnetor.transport.https.server.Jettys;

import org.garnetor.config.Configurable;

public class Https extends ClientServerTransport {

	/**
	 * Method to load the transport.
	 *
	 * @param c the configurable.
	 */
	public void load(Configurable c) {
		super.client = new HttpsClient();
		super.server = new Jettys();
		super.load(c);
	}
	
}
