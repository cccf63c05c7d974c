/*
 * Runs the database helpers against an in-memory H2 database in Oracle mode, reached through a
 * configuration file whose path is set as a system property before each test. Setup creates the
 * pay table and exposes two static Java methods as the SQL functions GREET and ADD_PAYMENT;
 * teardown closes the shared connection and clears the property. Other cases cover error
 * classification, a data holder mapped to XML and XDR, Oracle cache parameters that need no
 * server, and a retry through an Oracle data source whose connections are H2's behind a proxy.
 */
package com.taltavia.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.db.PipeAccessImpl;
import com.taltavia.tools.db.SqlCallBean;
import com.taltavia.tools.db.SqlObjectParameter;
import com.taltavia.tools.sql.ConnectionDataSource;
import com.taltavia.tools.sql.ConnectionManager;
import com.taltavia.tools.sql.ConnectionPooling;
import com.taltavia.tools.sql.DataSourceGuard;
import com.taltavia.tools.sql.OraErrChecker;
import com.taltavia.tools.sql.OracleConnectionHelper;
import com.taltavia.tools.sql.OracleDataSourceFactory;
import com.taltavia.tools.sql.OracleExecutor;
import com.taltavia.tools.sql.SelectStatement;
import com.taltavia.tools.sql.SqlUtils;
import com.taltavia.tools.sql.StoredFunction;
import com.taltavia.tools.sql.StoredProcedure;
import com.taltavia.tools.udt.DataHolder;
import com.taltavia.tools.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

import org.acplt.oncrpc.OncRpcException;
import org.acplt.oncrpc.XdrDecodingStream;
import org.acplt.oncrpc.XdrEncodingStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The Oracle helpers on H2 in Oracle mode (URL through Cfg), and the Oracle cache set-up, which needs no server. */
public class OracleTest {
    /** The database of ConfigDbTest: DBConnect keeps the first URL it reads for the whole process. */
    static final String URL = "jdbc:h2:mem:libs;MODE=Oracle;DB_CLOSE_DELAY=-1";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Backs the SQL function GREET created in connect.
     */
    public static String greet(String who) {
        return "hi " + who;
    }

    /**
     * Backs ADD_PAYMENT; H2 supplies the current connection for a first parameter of type
     * Connection, so SQL callers pass only account and sum. Returns the update count, 1 for the
     * single row.
     */
    public static int addPayment(Connection c, String acc, String sum) throws SQLException {
        try (java.sql.PreparedStatement st = c.prepareStatement("insert into pay values (?, ?)")) {
            st.setString(1, acc);
            st.setBigDecimal(2, new BigDecimal(sum));
            return st.executeUpdate();
        }
    }

    @Before
    public void connect() throws Exception {
        // The configuration gives URL, user and password to the library's connection code.
        File cfg = tmp.newFile("db.cfg");
        try (OutputStream o = new FileOutputStream(cfg)) {
            o.write(("dbURL=" + URL + "\ndbUser=sa\ndbPassword=pw").getBytes());
        }
        System.setProperty(Cfg.CFG_FILE_PROPERTY, cfg.getPath());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so these
        // statements use if not exists and can run again before every test.
        try (Statement st = DriverManager.getConnection(URL, "sa", "pw").createStatement()) {
            st.execute("create table if not exists pay (acc varchar2(20), sum number(10,2))");
            // H2 maps the alias to the public static method named by its class and method name.
            st.execute("create alias if not exists GREET for \"" + getClass().getName() + ".greet\"");
            st.execute("create alias if not exists ADD_PAYMENT for \"" + getClass().getName() + ".addPayment\"");
        }
    }

    @After
    public void close() {
        // Drops the shared connection so the next test opens a new one from its own configuration
        // file.
        ConnectionManager.close();
        System.clearProperty(Cfg.CFG_FILE_PROPERTY);
    }

    @Test
    public void storedFunctionAndProcedure() throws Exception {
        StoredFunction f = new StoredFunction("GREET");
        // Setting the same parameter again replaces its value, so the function can be run again on
        // one object.
        f.setInParameter("who", "bob").execute();
        assertEquals("hi bob", f.getReturnString());
        f.setInParameter("who", "eve").execute();
        assertEquals("hi eve", f.getReturnString());

        // The sum is bound as 12.50 and read back as a BigDecimal; BigDecimal equality includes
        // the scale, so the column's two decimals must survive.
        new StoredProcedure("ADD_PAYMENT").setInParameter("acc", "40702").setInParameter("sum", "12.50").execute().commit();
        ResultSet rs = new SelectStatement("select sum from pay where acc = '40702'").getResultSet();
        assertTrue(rs.next());
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(1));
        try {
            // An unknown procedure fails with the library's AppErr.
            new StoredProcedure("NO_SUCH").setInParameter("a", "1").execute();
            fail("no such procedure");
        } catch (AppErr expected) {
        }
    }

    @Test
    public void sqlCallBeanBindsInAndOutParameters() throws Exception {
        // The JDBC escape has two markers: 1 for the return value and 2 for the argument. The
        // first boolean is false for the return slot and true for the input.
        SqlCallBean call = new SqlCallBean("{? = call GREET(?)}");
        call.addParameter(new SqlObjectParameter(false, null, 1, Types.VARCHAR, null));
        try {
            // With marker 2 unbound, executeCall must reject the call with
            // IllegalArgumentException.
            call.executeCall(ConnectionManager.getConnect());
            fail("parameter 2 unset");
        } catch (IllegalArgumentException expected) {
        }
        call.addParameter(new SqlObjectParameter(true, "ann", 2, Types.VARCHAR, null));
        call.executeCall(ConnectionManager.getConnect());
        // Out values are read by marker position.
        assertEquals("hi ann", call.getOutParameter(1));
    }

    @Test
    public void errorRulesAndTheCheckerCommand() throws Exception {
        Connection c = DriverManager.getConnection(URL, "sa", "pw");
        // isAlive reports false once the connection is closed.
        assertTrue(SqlUtils.isAlive(c));
        c.close();
        assertFalse(SqlUtils.isAlive(c));
        // A chain whose second exception carries code 4068 counts as a discarded package state; a
        // lone code 1 does not.
        SQLException chained = new SQLException("ORA-06508", null, 6508);
        chained.setNextException(new SQLException("ORA-04068", null, 4068));
        assertTrue(SqlUtils.isPackageStateDiscarded(chained));
        assertFalse(SqlUtils.isPackageStateDiscarded(new SQLException("ORA-00001", null, 1)));

        // Code 17002 counts as fatal; code 1 does not, nor does a SQLException with no message and
        // code 0.
        assertTrue(OraErrChecker.isFatal(new SQLException("IO Error: Connection reset by peer", null, 17002)));
        assertFalse(OraErrChecker.isFatal(new SQLException("unique constraint violated", null, 1)));
        assertFalse(OraErrChecker.isFatal(new SQLException()));
        // The checker's main runs in a child JVM started in the temporary root and prints true;
        // run from a folder holding its own oraerr.properties with only a rule for 20001, it
        // prints false, so a file in the working directory changes its answer.
        assertTrue(Launch.main(tmp.getRoot(), OraErrChecker.class).endsWith("contains?:true\n"));
        File own = tmp.newFolder("own");
        try (OutputStream o = new FileOutputStream(new File(own, "oraerr.properties"))) {
            o.write("20001=custom failure".getBytes());
        }
        assertTrue(Launch.main(own, OraErrChecker.class).endsWith("contains?:false\n"));
    }

    /** A holder as the callers write them: a payment to an account. */
    public static class Payment extends DataHolder {
        String acc;
        BigDecimal sum;

        public Payment() {
            // The SQL type name whose schema part setUserPrefix replaces, as dataHolderToXmlAndXdr
            // checks.
            sql_type = "PKG.T_PAY";
        }

        /**
         * Rebuilds acc and sum from the child elements that toXML writes.
         */
        public Payment(Element e) {
            this();
            acc = getString(e, "acc");
            sum = getBigDecimal(e, "sum");
        }

        /**
         * The tests decode bytes from xdrEncode through this constructor and get the same fields
         * back.
         */
        public Payment(byte[] xdr) throws OncRpcException, IOException {
            super(xdr);
        }

        public Element toXML(Document doc, String tag) {
            Element e = doc.createElement(tag);
            appendXMLChild(e, acc, "acc");
            appendXMLChild(e, sum, "sum");
            return e;
        }

        public Element toXML(Document doc) {
            return toXML(doc, "payment");
        }

        /**
         * The sum goes over the wire as text, which keeps its scale; xdrDecode must read the
         * fields in the same order.
         */
        public void xdrEncode(XdrEncodingStream xdr) throws OncRpcException, IOException {
            xdr.xdrEncodeString(acc);
            xdr.xdrEncodeString(sum.toString());
        }

        public void xdrDecode(XdrDecodingStream xdr) throws OncRpcException, IOException {
            acc = xdr.xdrDecodeString();
            sum = new BigDecimal(xdr.xdrDecodeString());
        }
    }

    @Test
    public void dataHolderToXmlAndXdr() throws Exception {
        Payment p = new Payment();
        p.acc = "40702";
        p.sum = new BigDecimal("100");
        // holder2Element wraps the holder's own element, tagged payment by toXML(doc), in a
        // request element.
        Element root = XmlUtils.holder2Element(p, "request");
        assertEquals("<request><payment><acc>40702</acc><sum>100</sum></payment></request>", XmlUtils.nodeToString(root));
        Payment back = new Payment((Element) root.getFirstChild());
        assertEquals(p.sum, back.sum);
        // Bytes from DataHolder's xdrEncode overload decode back into the same account and sum.
        Payment wire = new Payment(p.xdrEncode("127.0.0.1", 0));
        assertEquals("40702 100", wire.acc + " " + wire.sum);
        p.setUserPrefix("BANK");
        // The prefix replaces PKG, giving BANK.T_PAY.
        assertEquals("BANK.T_PAY", p.getSQLTypeName());
    }

    @Test
    public void cacheParametersReachTheOracleCache() throws Exception {
        // Nothing in this test opens a connection, so the URL need not point at a live server.
        PipeAccessImpl pipe = new PipeAccessImpl("jdbc:oracle:thin:@127.0.0.1:9:bank", "u", "p", "PAY_PIPE");
        pipe.setConnectionMinLimit(0);
        pipe.setCacheMaxLimit(3);
        pipe.setConnectionWaitTime(2);
        pipe.setInactiveTimeout(6);
        OracleDataSource ds = OracleDataSourceFactory.getDataSource(pipe);
        assertSame(ds, OracleDataSourceFactory.getDataSource(pipe));
        String props = OracleConnectionCacheManager.getConnectionCacheManagerInstance().getCacheProperties(ds.getConnectionCacheName()).toString();
        // The minimum limit of 0 shows up as both InitialLimit and MinLimit;
        // PropertyCheckInterval=5 is set by the factory, not by the test.
        for (String p : new String[] {"InitialLimit=0", "MinLimit=0", "MaxLimit=3", "ConnectionWaitTimeout=2", "InactivityTimeout=6", "PropertyCheckInterval=5"})
            assertTrue(props, props.contains(p));

        DataSourceGuard guard = DataSourceGuard.getInstance(pipe);
        // A pipe with the same URL and credentials but another name yields the same guard.
        assertSame(guard, DataSourceGuard.getInstance(new PipeAccessImpl(pipe.getDbUrl(), "u", "p", "OTHER_PIPE")));
        assertNotNull(guard.getDataSource());
        guard.markFataled(null);
        // After a fatal mark the guard holds no data source until it is set up again.
        assertNull("reset until the next popConnection", guard.getDataSource());

        new ConnectionDataSource(pipe.getDbUrl(), "u", "p", new Properties()).reconnect();
        // a pool made from its arguments sets up its cache with them
        assertTrue(new ConnectionPooling(pipe.getDbUrl(), "u", "p", 0).isOpen());
    }

    @Test
    public void connectionsAreSetUpAgainAfterClose() throws Exception {
        // Opening and then closing leaves no shared connection, so the autocommit setting applies
        // to the connection opened next.
        ConnectionManager.getConnect();
        ConnectionManager.close();
        ConnectionManager.setAutoCommit(true);
        try {
            assertTrue(ConnectionManager.getConnect().getAutoCommit());
        } finally {
            // The setting lives on the class, so it is reset here for later tests.
            ConnectionManager.setAutoCommit(false);
        }
    }

    /** An Oracle data source whose connections are H2's, seen through the OracleConnection interface. */
    static class H2OracleDataSource extends OracleDataSource {
        /**
         * Declared because OracleDataSource's constructor throws SQLException.
         */
        H2OracleDataSource() throws SQLException {
        }

        /**
         * Each call opens a new H2 connection and wraps it in a proxy implementing
         * OracleConnection.
         */
        public Connection getConnection() throws SQLException {
            Connection h2 = DriverManager.getConnection(URL, "sa", "pw");
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {OracleConnection.class}, (proxy, m, args) -> {
                // Object methods such as equals and toString go to the H2 connection.
                if (m.getDeclaringClass() == Object.class)
                    return m.invoke(h2, args);
                try {
                    // A method also declared on Connection, looked up by name and parameter types,
                    // runs on H2; the executor's createStatement and commit take this path.
                    Method own = Connection.class.getMethod(m.getName(), m.getParameterTypes());
                    return own.invoke(h2, args);
                } catch (NoSuchMethodException e) {
                    // Oracle-only methods do nothing and return false or null; close with a mode
                    // argument still closes H2.
                    if (m.getName().equals("close"))
                        h2.close();
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapping lets H2's SQLException reach the caller unchanged.
                    throw e.getCause();
                }
            });
        }
    }

    @Test
    public void oracleExecutorRetriesAfterAFatalError() throws Exception {
        final OracleDataSource ds = new H2OracleDataSource();
        final List<String> attempts = new ArrayList<>();
        // Allows up to three attempts; the data source hands out a new proxied H2 connection for
        // each getConnection call.
        OracleExecutor insert = new OracleExecutor() {
            public int allowedAttempts() {
                return 3;
            }

            public OracleDataSource getDataSource() {
                return ds;
            }

            public void executeOnConnect(OracleConnection c) throws SQLException {
                attempts.add("try");
                try (Statement st = c.createStatement()) {
                    st.execute("insert into pay values ('retry', 1)");
                    // The first attempt inserts and then fails with ORA-03113 before commit; code
                    // 3113 makes the helper try again.
                    if (attempts.size() == 1)
                        throw new SQLException("ORA-03113: end-of-file on communication channel", null, 3113);
                }
                c.commit();
            }
        };
        new OracleConnectionHelper().executeWithRetry(insert);
        // Two attempts: one failure, then one success.
        assertEquals(2, attempts.size());
        ResultSet rs = DriverManager.getConnection(URL, "sa", "pw").createStatement().executeQuery("select count(*) from pay where acc = 'retry'");
        rs.next();
        // Only one retry row remains, so the insert from the failed attempt was not kept.
        assertEquals(1, rs.getInt(1));
    }
}
