package com.renreria.lisa.modules.database;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.debugger.DebuggerService;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * This module acts a database connection factory for the primary conference
 * system's data I/O needs.
 */
public class DatabaseModule extends Module implements DatabaseService {

    public static final String DEFAULT_PRIMARY_DATABASE_NAME = "primarydb";

    private String primaryDatabaseName = DEFAULT_PRIMARY_DATABASE_NAME;
    private DatabaseSystem primaryDatabaseSystem = null;
    /**
     * Defaults to false. destroy stops the server only when this is true and a system has been
     * set.
     */
    private boolean primaryDatabaseServer;
    private String primaryDatabaseAddress = null;
    private String primaryDatabasePort = null;
    private String primaryDatabaseUsername = null;
    private String primaryDatabasePassword = null;
    /** The list of Listeners for this event. */
    private transient java.util.ArrayList databaseListenerList;
    /** MD5 digest used for UID generation */
    private java.security.MessageDigest md5_algorithm;

    private java.util.Random rand_generator;
    private DebuggerService bug;

    @Override
    public List<String> moduleDependencies() {
        return Arrays.asList(new String[]{"debugger" });
    }

    /** Initialize the database connection factory.  This is executed when the
     *  module is loaded. */
    @Override
    public void initialize(Properties properties) throws ApplicationException {
        final ModuleManager mm = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) mm.getModule("debugger");
        bug.logMessage(this, "Database factory initializing...");
        try {
            // A missing MD5 provider does not fail initialization. It leaves the field null, and
            // getUID then throws Error 59.
            md5_algorithm = java.security.MessageDigest.getInstance("md5");
        } catch (java.security.NoSuchAlgorithmException nsae) {
            md5_algorithm = null;
        }
        rand_generator = new java.util.Random();
    }

    /** Cleans up database factory.  If the primary database is an embedded server,
     *  there may need to be a call to shut it down before exiting the application.
     */
    @Override
    public void destroy() throws ApplicationException {
        if (primaryDatabaseServer) {
            if (primaryDatabaseSystem != null) {
                // Shutdown the server
                primaryDatabaseSystem.stopServer();
            }
        }
    }

    /** Returns the name of the conferencing system's primary database name. */
    public String getPrimaryDatabaseName() {
        return primaryDatabaseName;
    }

    /** Set the primary database system.  It can only be set once. */
    public void setPrimaryDatabaseSystem(DatabaseSystem primaryDatabaseSystem) throws ApplicationException {
        // Any second call throws, even with the same system, so the online event fires at most
        // once.
        if (this.primaryDatabaseSystem != null) {
            throw new ApplicationException("Error 58: The primary database system has already been set to: " + this.primaryDatabaseSystem.getLocalizedLabel() + ".  It can only be set once during the application lifetime.");
        }
        this.primaryDatabaseSystem = primaryDatabaseSystem;
        // Listeners run synchronously on the caller's thread after the field is set. An exception
        // from one listener propagates from here and the remaining listeners are not called.
        fireDatabaseListenerDatabaseOnlineEvent();
    }

    /** Gets primary database system class.  Returns null if the application is uninitialized. */
    public DatabaseSystem getPrimaryDatabaseSystem() throws ApplicationException {
        return primaryDatabaseSystem;
    }

    /** Returns true if this process is running the server for the primary database */
    public boolean isPrimaryDatabaseServer() {
        return primaryDatabaseServer;
    }

    /** Sets the flag that tells the connection factory if the primary database needs to be started locally */
    public void setPrimaryDatabaseServer(boolean primaryDatabaseServer) {
        this.primaryDatabaseServer = primaryDatabaseServer;
    }

    /** Returns the primary database host or null if the database is unconfigured. */
    public String getPrimaryDatabaseAddress() {
        return primaryDatabaseAddress;
    }

    /** Sets the address of the server for the primary database */
    public void setPrimaryDatabaseAddress(String primaryDatabaseAddress) {
        this.primaryDatabaseAddress = primaryDatabaseAddress;
    }

    /** Returns the primary database port or null if the database is unconfigured. */
    public String getPrimaryDatabasePort() {
        return primaryDatabasePort;
    }

    /** Sets the port of the server for the primary database */
    public void setPrimaryDatabasePort(String primaryDatabasePort) {
        this.primaryDatabasePort = primaryDatabasePort;
    }

    /** Returns the primary database username or null if the database is unconfigured. */
    public String getPrimaryDatabaseUsername() {
        return primaryDatabaseUsername;
    }

    /** Sets the username of the server for the primary database */
    public void setPrimaryDatabaseUsername(String primaryDatabaseUsername) {
        this.primaryDatabaseUsername = primaryDatabaseUsername;
    }

    /** Returns the primary database password or null if the database is unconfigured. */
    public String getPrimaryDatabasePassword() {
        return primaryDatabasePassword;
    }

    /** Sets the password of the server for the primary database */
    public void setPrimaryDatabasePassword(String primaryDatabasePassword) {
        this.primaryDatabasePassword = primaryDatabasePassword;
    }

    /** Adds a DatabaseListener to listen for DatabaseEvents. */
    public synchronized void addDatabaseListener(DatabaseListener l) {
        // The list is created lazily, so firing with no listener ever added returns early.
        if (databaseListenerList == null) {
            databaseListenerList = new java.util.ArrayList();
        }
        databaseListenerList.add(l);
    }

    /** Removes a DatabaseListener from the DatabaseListener list. */
    public synchronized void removeDatabaseListener(DatabaseListener l) {
        if (databaseListenerList != null) {
            databaseListenerList.remove(l);
        }
    }

    /** Fire a Database Online Event */
    private void fireDatabaseListenerDatabaseOnlineEvent() throws ApplicationException {
        bug.logMessage(this, "Firing the Database Online Event...");
        java.util.ArrayList targets;
        synchronized (this) {
            if (databaseListenerList == null) {
                return;
            }
            // A snapshot is taken under the lock, so listener code runs outside it. Listeners may
            // add or remove listeners during the event without disturbing this loop.
            targets = (java.util.ArrayList) databaseListenerList.clone();
        }
        for (int i = 0; i < targets.size(); i++) {
            ((DatabaseListener) targets.get(i)).databaseOnlineEvent();
        }
    }

    /** Returns a unique identifier built from the current time, the host and a
     *  random number.  The UID returned is greater than 0, at most 0x7FFFFFFFFFFF
     *  and is Long object. */
    public Long getUID() throws ApplicationException {
        long retval;

        if (md5_algorithm == null) {
            throw new ApplicationException("Error 59: MD5 Algorithm not present.", "Error 59: An algorithm was not found in this Java virutal machine.  You may need to update the JVM.");
        }

        // Setup seeds
        md5_algorithm.reset();

        // 1. The current time stamp (8 bytes) (long)
        retval = System.currentTimeMillis();
        // The timestamp is fed low byte first, all 8 bytes. For example, 0x0102 is fed as 0x02,
        // 0x01, then six zero bytes.
        for (int i = 0; i < 8; i++) {
            md5_algorithm.update((byte) (retval & 0xFFL));
            retval >>>= 8;
        }

        // 2. Computer name (strings)
        String computerName = null;
        String computerAddress = null;
        try {
            computerName = java.net.InetAddress.getLocalHost().getHostName();
            computerAddress = java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (java.net.UnknownHostException uhe) {
            // A failed host lookup fails the whole call; there is no fallback seed.
            throw new ApplicationException("Error 60: Unable to get host information for UID generation.");
        }
        // Name and address are concatenated, so the same host gives the same bytes on every call.
        // Only the time and the random long vary.
        String hostname = computerName + computerAddress;
        md5_algorithm.update(hostname.getBytes());

        // Digest the seeds and fold the digest into a long
        byte[] randomDigest = md5_algorithm.digest();
        // The 16-byte digest is folded into one long by XOR.
        retval = 0L;
        for (int i = 0; i < randomDigest.length; i++) {
            // The shift is (i % 8) * 8, that is 0, 8, ..., 56. Bytes 8 to 15 land on the same
            // positions as bytes 0 to 7.
            retval ^= (randomDigest[i] & 0xFFL) << ((i % 8) * 8);
        }

        // 3. Random integers from rand_generator
        retval ^= rand_generator.nextLong();

        // Keep only the lower 47 bits
        retval &= 0x00007FFFFFFFFFFFL;
        // Retry on a zero uid
        if (retval == 0L) {
            // After the random XOR and the 47-bit mask, results range from 1 to 0x7FFFFFFFFFFF
            // (140737488355327). Zero is retried by recursion, which has a 1 in 2^47 chance per
            // attempt.
            return getUID();
        }

        // Return the unique identifier
        return new Long(retval);
    }
}
