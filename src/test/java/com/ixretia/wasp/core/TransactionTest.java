package com.ixretia.wasp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixretia.wasp.jta.TxManagerWrapper;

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
    static final List<Integer> completions = new ArrayList<>();

    public interface Account {
        /** The status of the transaction the call runs in, or -1 outside one. */
        int deposit(int amount) throws Exception;
    }

    public static class AccountImpl implements Account {
        public int deposit(int amount) throws Exception {
            Transaction t = TxManagerWrapper.getTxManager().getTransaction();
            if (t == null) return -1;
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
        assertEquals(List.of(Status.STATUS_COMMITTED, Status.STATUS_COMMITTED), completions);
        assertEquals(-1, account.deposit(1));

        completions.clear();
        ut.begin();
        account.deposit(7);
        ut.setRollbackOnly();
        assertEquals(Status.STATUS_MARKED_ROLLBACK, ut.getStatus());
        ut.rollback();
        assertEquals(List.of(Status.STATUS_ROLLEDBACK), completions);
    }

    @Test
    void callsOutsideATransactionAreRefused() throws Exception {
        UserTransaction ut = userTransaction();
        assertTrue(assertThrows(SystemException.class, ut::commit).getMessage().contains("begin() wasn't called"));
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.PROVIDER_URL, base + "/nowhere");
        UserTransaction lost = (UserTransaction) new InitialContext(env).lookup("java:comp/UserTransaction");
        // on a thread of its own: a failed begin() leaves the transaction id on the thread
        Thread t = new Thread(() -> assertThrows(Exception.class, lost::begin));
        t.start();
        t.join();
    }
}
