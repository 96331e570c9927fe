/*
 * Starts the server with jta.xml copied into its home, publishes an Account service, and checks
 * that a client UserTransaction obtained through JNDI is carried into service calls. AccountImpl
 * reports the status of the transaction it finds on the server's transaction manager. It also
 * registers a synchronization that appends the final status to the shared completions list, so
 * tests can see how many calls joined a transaction and how it ended. The jta helper posts raw
 * SOAP with a TxId header, so the server's checks on transaction ids can be tested without a
 * client library.
 */
package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.jta.TxManagerWrapper;
import com.ixretia.wasp.jta.UserTransactionCaller;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.Registry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Transactions over SOAP: a UserTransaction of the client is carried in a SOAP header and joined by the service. */
class TransactionTest {
    static String base;
    /**
     * Filled by afterCompletion callbacks and cleared by the first test between its phases. Adds
     * are synchronized on the list itself.
     */
    static final List<Integer> completions = new ArrayList<>();

    public interface Account {
        /** The status of the transaction the call runs in, or -1 outside one. */
        int deposit(int amount) throws Exception;
    }

    public static class AccountImpl implements Account {
        public int deposit(int amount) throws Exception {
            // A null transaction means the call arrived without one, reported as -1.
            Transaction t = TxManagerWrapper.getTxManager().getTransaction();
            if (t == null) return -1;
            // A synchronization is registered on every call, so two deposits in one transaction
            // leave two entries in completions.
            t.registerSynchronization(new Synchronization() {
                public void beforeCompletion() {}

                public void afterCompletion(int status) {
                    synchronized (completions) { completions.add(status); }
                }
            });
            return t.getStatus();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path home = Http.home();
        // The JTA configuration is copied into the fresh home before start; Files.copy fails if
        // the target file already exists.
        Files.copy(Path.of("wasp/conf/jta.xml"), home.resolve("conf/jta.xml"));
        ServerStart.start("http://localhost:0");
        base = Wasp.getAbsolutePath("http", "");
        Registry.publish("/account", new AccountImpl());
    }

    @AfterAll
    static void stop() {
        ServerStart.stop();
    }

    static UserTransaction userTransaction() throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.PROVIDER_URL, base);
        // With the provider URL set to the server, the lookup returns a client UserTransaction
        // bound to it.
        return (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");
    }

    @Test
    void serviceJoinsTheClientTransactionUntilCommitOrRollback() throws Exception {
        Account account = (Account) Registry.lookup(base + "/account", Account.class);
        assertEquals(-1, account.deposit(1));
        UserTransaction ut = userTransaction();
        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        assertEquals(Status.STATUS_ACTIVE, account.deposit(5));
        assertEquals(Status.STATUS_ACTIVE, account.deposit(6));
        ut.commit();
        // Both deposits joined the one transaction, so its commit reports COMMITTED twice.
        assertEquals(List.of(Status.STATUS_COMMITTED, Status.STATUS_COMMITTED), completions);
        // After the commit, no transaction is carried, so the service sees none.
        assertEquals(-1, account.deposit(1));

        completions.clear();
        ut.begin();
        account.deposit(7);
        ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
        ut.rollback();
        // The list was cleared before begin, so the single deposit gives the single ROLLEDBACK
        // entry.
        assertEquals(List.of(Status.STATUS_ROLLEDBACK), completions);

        // a commit refused for setRollbackOnly ends the transaction all the same
        ut.begin();
        ut.setRollbackOnly();
        // The failed commit still ends the transaction: the next call carries none, and a rollback
        // finds nothing begun.
        assertThrows(Exception.class, ut::commit);
        assertEquals(-1, account.deposit(1));
        assertTrue(assertThrows(SystemException.class, ut::rollback).getMessage().contains("begin() wasn't called"));
    }

    @Test
    void connectorOfTheJndiServiceChoosesTheJtaEndpoint() throws Exception {
        // Each form of JNDI URL reduces to its scheme, host and port.
        assertEquals("http://h:1", UserTransactionCaller.evalConnectorURI("http://h:1/internal/jndi-dl/wsdl"));
        assertEquals("http://h:1", UserTransactionCaller.evalConnectorURI("http://h:1/internal/jndi/"));
        assertEquals("http://h:1", UserTransactionCaller.evalConnectorURI("http://h:1/internal/jndi-dl/"));
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.PROVIDER_URL, base + "/internal/jndi/wsdl");
        // The same transaction is reachable under "wasp.UserTransaction" when the provider URL
        // points at the JNDI service's WSDL.
        UserTransaction ut = (UserTransaction) new InitialContext(env).lookup("wasp.UserTransaction");
        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
    }

    /** A SOAP call of the JTA service carrying the transaction header. */
    static String[] jta(String operation, String txId, String noTxResume) throws Exception {
        // The header is mustUnderstand, so the server has to process the TxId rather than ignore
        // it; txId and NoTxResume are inserted as given.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/internal/jta-dl").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + "<t:TxId xmlns:t=\"http://ixretia.com/soap-jta/\" s:mustUnderstand=\"1\"><t:id>" + txId + "</t:id><t:NoTxResume>" + noTxResume
                + "</t:NoTxResume></t:TxId></s:Header><s:Body><m:" + operation + " xmlns:m=\"urn:x\"/></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
        int code = c.getResponseCode();
        return new String[] {String.valueOf(code), new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8)};
    }

    @Test
    void serverRefusesRepeatedAndUnknownTransactionIds() throws Exception {
        assertEquals("200", jta("begin", "t1", "yes")[0]);
        // Beginning under an id the server already holds is refused.
        assertTrue(jta("begin", "t1", "yes")[1].contains("Cannot start the same transaction twice"));
        assertTrue(jta("getStatus", "t2", "yes")[1].contains("No transaction assciated with t2"));
        // The same unknown id gives a different message when NoTxResume is "no".
        assertTrue(jta("getStatus", "t2", "no")[1].contains("txId is set but associated transaction is null"));
        assertEquals("200", jta("rollback", "t1", "yes")[0]);
        // After a rollback the server no longer holds t1.
        assertTrue(jta("getStatus", "t1", "yes")[1].contains("No transaction assciated with t1"));
        jta("begin", "t3", "yes");
        jta("setRollbackOnly", "t3", "yes");
        // A commit of a rollback-only transaction fails with 500 and still removes t3.
        assertEquals("500", jta("commit", "t3", "yes")[0]);
        assertTrue(jta("getStatus", "t3", "yes")[1].contains("No transaction assciated with t3"));
    }

    @Test
    void endingATransactionTheServerDoesNotHoldIsATransactionError() throws Exception {
        // Committing or rolling back an id that was never begun is reported as having no
        // associated transaction.
        assertTrue(jta("commit", "t4", "yes")[1].contains("No transaction associated with t4"));
        assertTrue(jta("rollback", "t4", "yes")[1].contains("No transaction associated with t4"));
    }

    @Test
    void callsOutsideATransactionAreRefused() throws Exception {
        UserTransaction ut = userTransaction();
        // A commit before any begin is refused on the client side.
        assertTrue(assertThrows(SystemException.class, ut::commit).getMessage().contains("begin() wasn't called"));
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.PROVIDER_URL, base + "/nowhere");
        // The lookup succeeds, but begin goes to a path with no JTA service and fails.
        UserTransaction lost = (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");
        // on a thread of its own: a failed begin() leaves the transaction id on the thread
        Thread t = new Thread(() -> assertThrows(Exception.class, lost::begin));
        t.start();
        // Joining makes the test wait until the failed begin has run on that other thread.
        t.join();
    }
}
