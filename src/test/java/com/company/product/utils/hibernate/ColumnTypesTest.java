/*
 * Checks the program's own Hibernate column mappings and helpers against the shared context from
 * TestProgram, using TestItem rows written through GenericResolver. The first test saves a row,
 * reads it back through Hibernate, and then reads the raw columns over JDBC to see the stored
 * form. The encryption key comes from the system property database.encryption.key, which that test
 * sets, changes and restores around its work. The other tests check that the session factory gets
 * its settings and exercise HibernateUtils and DaoUtils.
 */
package com.company.product.utils.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.TestItem;
import com.company.product.services.settings.UserdataSettingsServiceImpl;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The program's Hibernate column types and helpers on the program's database.
 */
class ColumnTypesTest {

    @Test
    void listDateAndEncryptedColumnsAreSavedAndReadBack() throws Exception {
        GenericResolver gr = TestProgram.context().getBean(GenericResolver.class);
        SessionFactory sessionFactory = TestProgram.context().getBean(SessionFactory.class);
        // The previous value is kept so the finally block can restore it, or clear the property
        // when there was none.
        String key = System.getProperty("database.encryption.key");
        System.setProperty("database.encryption.key", "right key");
        // The 250 milliseconds check that the column keeps sub-second precision.
        DateTime created = new DateTime(2024, 3, 1, 12, 30, 15, 250);
        TestItem saved = gr.save(TestItem.of("typed", "types", 1)
                .setTags(List.of("red", "green")).setSecret("s3cret value").setCreated(created));
        try {
            TestItem read = gr.readAndReturnInNew(() -> gr.get(TestItem.class, saved.getId()));
            assertEquals(List.of("red", "green"), read.getTags());
            assertEquals("s3cret value", read.getSecret());
            assertEquals(created.getMillis(), read.getCreated().getMillis());

            // Raw JDBC shows the stored form: the tags joined by a semicolon, the secret as bytes
            // without the plaintext, and the date as epoch milliseconds.
            List<Object> raw = new ArrayList<>();
            try (Session session = sessionFactory.openSession()) {
                session.doWork(connection -> {
                    try (PreparedStatement ps = connection.prepareStatement("SELECT TAGS, SECRET, CREATED FROM TestItems WHERE ID = ?")) {
                        ps.setLong(1, saved.getId());
                        try (ResultSet rs = ps.executeQuery()) {
                            rs.next();
                            raw.add(rs.getString(1));
                            raw.add(rs.getBytes(2));
                            raw.add(rs.getLong(3));
                        }
                    }
                });
            }
            assertEquals("red;green", raw.get(0));
            // ISO-8859-1 maps every byte to one character, so any byte sequence decodes and the
            // plaintext search is meaningful.
            assertFalse(new String((byte[]) raw.get(1), StandardCharsets.ISO_8859_1).contains("s3cret"));
            assertEquals(created.getMillis(), raw.get(2));

            // The key is read when a row is used: a wrong key makes reading fail, and with no key
            // a save fails and leaves no row named keyless.
            System.setProperty("database.encryption.key", "wrong key");
            assertThrows(HibernateException.class, () -> gr.readAndReturnInNew(() -> gr.get(TestItem.class, saved.getId())));
            System.clearProperty("database.encryption.key");
            assertThrows(HibernateException.class, () -> gr.save(TestItem.of("keyless", "types", 1).setSecret("lost?")));
            assertFalse(gr.exists(TestItem.class, "name", "keyless"));
        } finally {
            // The right key is set again before the saved row is removed, then the property is put
            // back as it was before the test.
            System.setProperty("database.encryption.key", "right key");
            gr.remove(saved);
            if (key == null) {
                System.clearProperty("database.encryption.key");
            } else {
                System.setProperty("database.encryption.key", key);
            }
        }
    }

    @Test
    void settingsWrittenWithDollarsInTheXmlReachTheSessionFactory() throws Exception {
        SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor) TestProgram.context().getBean(SessionFactory.class);
        UserdataSettingsServiceImpl settings = new UserdataSettingsServiceImpl();

        // The factory's URL and dialect must equal what the settings service reads from the user
        // settings.
        assertEquals(settings.getValue("database.url"), sessionFactory.getProperties().get("hibernate.connection.url"));
        assertEquals(settings.getValue("database.dialect"), sessionFactory.getProperties().get("hibernate.dialect"));
    }

    @Test
    void helpersSeeTheDatabaseUnwrapProxiesAndReadRows() throws Exception {
        GenericResolver gr = TestProgram.context().getBean(GenericResolver.class);
        SessionFactory sessionFactory = TestProgram.context().getBean(SessionFactory.class);
        TestItem saved = gr.save(TestItem.of("proxied", "helpers", 2));

        List<String> keys = new ArrayList<>();
        try (Session session = sessionFactory.openSession()) {
            // session.load may return a proxy without reading the row. unwrapObject must yield a
            // real TestItem with its fields loaded, and it must return a plain entity as the same
            // instance.
            TestItem proxy = session.load(TestItem.class, saved.getId());
            TestItem item = HibernateUtils.unwrapObject(proxy);
            assertEquals(TestItem.class, item.getClass());
            assertEquals("proxied", item.getName());
            assertSame(saved, HibernateUtils.unwrapObject(saved));

            // isPostgres has overloads for an open connection and for a plain name string.
            assertTrue(HibernateUtils.isH2(HibernateUtils.getConnection(session)));
            assertFalse(HibernateUtils.isPostgres(HibernateUtils.getConnection(session)));
            assertTrue(HibernateUtils.isPostgres("PostgreSQL"));

            // The raw insert runs inside runWithoutH2UndoLog, and getGeneratedKeys returns the
            // keys as strings, one for the single inserted row.
            HibernateUtils.runWithoutH2UndoLog(session, () -> session.doWork(connection -> {
                try (Statement statement = connection.createStatement()) {
                    statement.executeUpdate("INSERT INTO TestItems (NAME, CATEGORY, AMOUNT) VALUES ('raw', 'helpers', 3)",
                            Statement.RETURN_GENERATED_KEYS);
                    keys.addAll(HibernateUtils.getGeneratedKeys(statement));
                }
            }));
        }
        assertEquals(1, keys.size());
        assertEquals("raw", gr.get(TestItem.class, Long.valueOf(keys.get(0))).getName());

        // DaoUtils reads positions of an Object[] row passed as Object: 7 becomes an int, null
        // stays a null String, and the String "12" becomes the long 12.
        Object row = new Object[]{7, null, "12"};
        assertEquals(7, DaoUtils.asInt(row, 0));
        assertNull(DaoUtils.asString(row, 1));
        assertEquals(12L, DaoUtils.asLong(row, 2));
    }
}
