/*
 * Contract for pluggable builders of a TransactionManager; implementations are chosen by class
 * name and created through a no-argument constructor.
 */
package com.ixretia.wasp.jta;

import javax.transaction.TransactionManager;

public interface TxManagerFactory {

    TransactionManager create() throws InstantiationException;

}
