/*
 * Tests how PersistenceHandler builds session factories and opens and closes sessions, using Item
 * on the MariaDB server. Each factory test saves one row and counts the table, which shows both
 * which configuration was used and which table name it maps to. The session test checks that
 * closeSession flushes pending changes.
 */
package rest.lets.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;

import org.hibernate.PropertyValueException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.DefaultNamingStrategy;
import org.junit.Test;

import rest.lets.dao.impl.Item;

/**
 * Factorías y sesiones de PersistenceHandler contra el servidor MariaDB.
 */
public class PersistenceHandlerTest {
	private static final Class<?>[] CLASSES = { Item.class };

	/**
	 * Adds "prefixed_" to every table name, so Item maps to prefixed_Item; this shows that a
	 * naming strategy passed to buildSessionFactory is applied.
	 */
	@SuppressWarnings("serial")
	static class PrefixNamingStrategy extends DefaultNamingStrategy {
		@Override
		public String classToTableName(String className) {
			return "prefixed_" + super.classToTableName(className);
		}
	}

	// Guarda un objeto en la tabla dada y devuelve cuántas filas tiene.
	private long saveAndCount(SessionFactory factory, String table) {
		// Clears the table with native SQL before saving, so the count is 1 whatever earlier runs
		// left behind.
		Session session = factory.openSession();
		try {
			session.beginTransaction();
			session.createSQLQuery("delete from " + table).executeUpdate();
			session.save(new Item("a", 1));
			session.getTransaction().commit();
			// The cast assumes native count(*) comes back as a BigInteger.
			return ((BigInteger) session.createSQLQuery("select count(*) from " + table).uniqueResult()).longValue();
		} finally {
			session.close();
			// Closes the factory as well, so each factory passed in is used once and must not be
			// used after this.
			factory.close();
		}
	}

	@Test
	public void buildsFactoriesFromNamedAndDefaultConfiguration() {
		assertEquals(1, saveAndCount(PersistenceHandler.buildSessionFactory("hibernate.remote.cfg.xml", CLASSES), "Item"));
		assertEquals(1, saveAndCount(PersistenceHandler.buildSession(CLASSES), "Item"));
		assertEquals(1, saveAndCount(PersistenceHandler.buildSessionFactory(CLASSES, new PrefixNamingStrategy()), "prefixed_Item"));
	}

	@Test
	public void opensSessionsAndFlushesOnClose() {
		Session session = PersistenceHandler.openSession("hibernate.remote.cfg.xml", CLASSES);
		session.beginTransaction();
		Item item = new Item("a", 1);
		session.save(item);
		session.getTransaction().commit();
		PersistenceHandler.closeSession(session);
		// A second session, opened with a single class instead of an array, reads the row back
		// from the database.
		session = PersistenceHandler.openSession("hibernate.remote.cfg.xml", Item.class);
		item = (Item) session.get(Item.class, item.getId());
		assertEquals("a", item.getName());
		// Un cambio pendiente que Hibernate rechaza al hacer flush muestra que closeSession lo hace.
		item.setName(null);
		try {
			PersistenceHandler.closeSession(session);
			fail("closeSession did not flush the pending change");
		} catch (PropertyValueException e) {
			// Reached only when the flush fails as expected; the session's factory is closed here.
			session.getSessionFactory().close();
		}
	}
}
