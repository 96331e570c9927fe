/*
 * HTTPS variant of the Jetty transport. It keeps a key alias, a password and a client-auth flag,
 * reads them in load from configuration merged with "httpsPreferences" defaults, and copies them
 * into the JsseListenerImpl it creates as the socket listener. vetoableChange updates a stored
 * value at runtime and pushes it into that listener, passing other properties up to Jetty. start
 * stops a running server before starting again.
 */
package com.garnetor.transport.https.server;

import com.garnetor.debug.Category;
import com.garnetor.transport.http.server.Jetty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.IOException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.config.HttpsServerConfig;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;

public class Jettys extends Jetty
  implements VetoableChangeListener {
  private String alias;
  private String password;
  private boolean needsClientAuth;

  public Jettys(){
    // Replaces the logger set by the superclass with the https category.
    super.log = Category.getCategory("com.garnetor.transport.https.server");
  }

  /**
   * The settings are copied in at creation, so load should run first or the listener gets null
   * alias and password and client auth off.
   */
  protected void createNewSocketListener() throws RuntimeWrappedException{
    JsseListenerImpl _socketListener;
    try{
	_socketListener = new JsseListenerImpl();
    }catch(IOException ioe){
      throw new RuntimeWrappedException(ioe);
    }
    super.socketListener = _socketListener;

    _socketListener.setAlias(alias);
    _socketListener.setPassword(password);
    _socketListener.setNeedsClientAuth(needsClientAuth);
  }

  public void load(Configurable conf) {
    Configurator configurator = (Configurator) Context.getInstance(
        "org.garnetor.config.Configurator");
    Configurable confDefaults = Configurator.getConfigurable(
        "httpsPreferences", "https");
		Configurable c;
		if (confDefaults != null) {
			// When defaults exist, conf is merged with them; otherwise conf is used as it is.
			c = Configurator.setDefaultsOnConfigurable(conf, confDefaults);
		}else{
      c = conf;
    }
    HttpsServerConfig config = (HttpsServerConfig) c.narrow(HttpsServerConfig.class);

	    // Reset before reading, so a failed read leaves client auth off instead of keeping a value
	    // from an earlier load.
	    this.needsClientAuth = false;
    // values that cannot be read keep their defaults
    try {
      this.alias = config.getAlias();
      this.password = config.getPassword();
      this.needsClientAuth = config.getNeedsClientAuth();

    }catch(Exception e){
    }
    // Passes the merged configurable, so the superclass sees the same defaults.
    super.load(c);
  }

	public void start(URI endpoint)
			throws TransportStartException {
    // Stopping a started server first lets start be called again with a new endpoint.
    if (super.server != null) {
      if (super.server.isStarted()) {
        stop();
      }
    }
		super.start(endpoint);
	}

  public void vetoableChange(PropertyChangeEvent event)
    throws PropertyVetoException{
    if(event.getPropertyName().equals("alias")){
      // Each branch casts the listener to JsseListenerImpl, so createNewSocketListener must have
      // run before these events arrive.
      this.alias = (String)event.getNewValue();
      ((JsseListenerImpl)super.socketListener).setAlias(this.alias);
    }else if(event.getPropertyName().equals("password")){
      this.password = (String)event.getNewValue();
      ((JsseListenerImpl)super.socketListener).setPassword(this.password);
    }else if(event.getPropertyName().equals("needsClientAuth")){
      // The new value must be a Boolean; it is unboxed into the field.
      this.needsClientAuth = ((Boolean)event.getNewValue()).booleanValue();
      ((JsseListenerImpl)super.socketListener).setNeedsClientAuth(
          this.needsClientAuth);
    }else{
      super.vetoableChange(event);
    }
  }
}
