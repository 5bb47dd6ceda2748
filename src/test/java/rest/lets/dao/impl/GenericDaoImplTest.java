/*
 * Tests each operation of the generic DAO through ItemDao against the MariaDB server named in
 * hibernate.remote.cfg.xml, with every test starting from an empty Item table. Most tests seed
 * three rows with createThree and compare item names joined in result order. The paging tests show
 * that a limit comes before an offset in each paged call. The later tests use a separate probe
 * session to read server status counters, which checks that a shared session factory reuses
 * connections and that failing operations still release them.
 */
package rest.lets.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.hibernate.PropertyValueException;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.hql.internal.ast.QuerySyntaxException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rest.lets.persistence.PersistenceHandler;
import rest.lets.wrappers.ListWrapper;

/**
 * Cada trabajo del DAO contra el servidor MariaDB, a través de hibernate.remote.cfg.xml.
 */
public class GenericDaoImplTest {
	/**
	 * Gives each test its own temporary directory for the JSON files, deleted once the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private ItemDao dao = new ItemDao();

	/**
	 * Runs before every test, so row counts and name strings in the assertions count only the rows
	 * that test created.
	 */
	@Before
	public void cleanTable() {
		dao.executeUpdate("delete from Item");
	}

	// Crea los objetos a, b, c con cantidades 1, 2, 3.
	private void createThree() {
		dao.updateList(Arrays.asList(new Item("a", 1), new Item("b", 2), new Item("c", 3)));
	}

	/**
	 * Joins the names in list order, so "ab" means a came before b; any element that is not an
	 * Item throws ClassCastException.
	 */
	private String names(List<?> items) {
		StringBuilder names = new StringBuilder();
		for (Object item : items)
			names.append(((Item) item).getName());
		return names.toString();
	}

	@Test
	public void createsAndGetsById() {
		Item item = (Item) dao.create(new Item("a", 1));
		dao.create(new Item("b", 2));
		assertEquals("a", ((Item) dao.get(item.getId())).getName());
		// An id that no row has yields null rather than an exception.
		assertNull(dao.get(item.getId() + 1000));
	}

	@Test
	public void updatesOneAndAList() {
		Item item = (Item) dao.create(new Item("a", 1));
		item.setName("z");
		dao.update(item);
		assertEquals("z", ((Item) dao.get(item.getId())).getName());
		item.setQuantity(9);
		// The list holds one row already saved and one new row, so updateList both changes and
		// inserts: it yields "zb" and quantity 9.
		dao.updateList(Arrays.asList(item, new Item("b", 2)));
		assertEquals("zb", names(dao.getList("from Item order by id")));
		assertEquals(9, ((Item) dao.get(item.getId())).getQuantity());
	}

	@Test
	public void deletesByObjectAndById() {
		createThree();
		List<?> items = dao.getList("from Item order by id");
		assertTrue(dao.delete(items.get(0)));
		assertTrue(dao.delete(((Item) items.get(2)).getId()));
		// Deleting an id that is already gone returns false instead of throwing.
		assertFalse(dao.delete(((Item) items.get(2)).getId()));
		assertEquals("b", names(dao.getList()));
	}

	@Test
	public void listsThroughCriteria() throws Exception {
		createThree();
		assertEquals(3, dao.getList().size());
		// With limit 1 and offset 2 over three rows, only c is returned.
		assertEquals(1, dao.getList(1, 2).size());
		// Un límite o desplazamiento de cero o menos significa ninguno.
		assertEquals(3, dao.getList(-1, -1).size());
		assertEquals("c", names(dao.getList(Restrictions.eq("name", "c"))));
		// The Method is invoked on the DAO with argument 1 to build quantity > 1, which matches b
		// and c; both zeros mean no paging.
		assertEquals(2, dao.getList(ItemDao.class.getMethod("quantityAbove", Integer.class), 0, 0, 1).size());
		// A null Method adds no restriction, so only the limit of 2 cuts the three rows.
		assertEquals(2, dao.getList((Method) null, 2, 0).size());
	}

	@Test
	public void listsThroughHql() {
		createThree();
		// Limit 5 and offset 1 skip a and return the two rows left.
		assertEquals("bc", names(dao.getList("from Item order by quantity", 5, 1)));
		assertEquals("a", names(dao.getList("from Item order by quantity", 1, 0)));
	}

	@Test
	public void getsFirstHqlMatch() {
		createThree();
		// Only the first match is returned, so the ordered query gives a although three rows
		// match.
		assertEquals("c", ((Item) dao.get("from Item where quantity = (select max(quantity) from Item)")).getName());
		assertEquals("a", ((Item) dao.get("from Item order by quantity")).getName());
	}

	@Test
	public void pagesWithTotalCount() throws Exception {
		createThree();
		// The count covers all matches (b and c) while the page, with limit 1 and offset 1, holds
		// one item.
		ListWrapper page = dao.getXList(Restrictions.gt("quantity", 1), 1, 1);
		assertEquals(Long.valueOf(2), page.getCount());
		assertEquals(1, page.getItems().size());
		// quantityAbove(2) matches only c, so both the count and the page are 1.
		page = dao.getXList(ItemDao.class.getMethod("quantityAbove", Integer.class), 1, 0, 2);
		assertEquals(Long.valueOf(1), page.getCount());
		assertEquals("c", names(page.getItems()));
		// With no criterion the count is all three rows, while the limit of 1 cuts the page.
		page = dao.getXList(1, 0);
		assertEquals(Long.valueOf(3), page.getCount());
		assertEquals(1, page.getItems().size());
		page = dao.getXList("select i from Item i order by i.quantity", 1, 1);
		assertEquals(Long.valueOf(3), page.getCount());
		assertEquals("b", names(page.getItems()));
		// FROM en mayúsculas, y un alias que contiene from antes de la palabra.
		page = dao.getXList("SELECT fromItem FROM Item fromItem ORDER BY fromItem.quantity", 1, 2);
		assertEquals(Long.valueOf(3), page.getCount());
		assertEquals("c", names(page.getItems()));
	}

	@Test
	public void scrollsHqlResults() {
		createThree();
		// Limit 2 with offset 0 stops the scroll after a and b; the results are closed once read.
		ScrollableResults results = dao.getScrollableResults("from Item order by quantity", 2, 0);
		StringBuilder names = new StringBuilder();
		while (results.next())
			names.append(((Item) results.get(0)).getName());
		results.close();
		assertEquals("ab", names.toString());
	}

	/**
	 * The timeout makes the test fail instead of waiting for ever if the loader blocks on its
	 * input.
	 */
	@Test(timeout = 30000)
	public void bulkLoadsJsonSkippingRefusedObjects() throws Exception {
		File file = folder.newFile("items.json");
		// Four objects: the null name and the unknown colour property are refused, while b, which
		// lacks a quantity, is stored, so the load saves 2.
		Files.write(file.toPath(), ("{\"name\":\"a\",\"quantity\":1} {\"name\":null} {\"colour\":\"red\",\"name\":\"x\"}"
			+ " {\"name\":\"b\"}").getBytes("UTF-8"));
		assertEquals(2, dao.JSONBulkLoad(file.getPath()));
		assertEquals("ab", names(dao.getList("from Item order by id")));
		// Un fichero cortado a mitad de un objeto deja lo guardado hasta ahí.
		File cut = folder.newFile("cut.json");
		Files.write(cut.toPath(), "{\"name\":\"c\"} {\"name\":".getBytes("UTF-8"));
		assertEquals(1, dao.JSONBulkLoad(cut.getPath()));
		dao.executeUpdate("delete from Item");
		// The same load through the shared factory must give the same count;
		// finalizeSessionFactory is in finally so a failed assertion does not leave the factory
		// open.
		dao.initSessionFactory();
		try {
			assertEquals(2, dao.JSONBulkLoad(file.getPath()));
			assertEquals(2, dao.getList().size());
		} finally {
			dao.finalizeSessionFactory();
		}
		// A file that does not exist loads nothing and returns 0 rather than throwing.
		assertEquals(0, dao.JSONBulkLoad(new File(folder.getRoot(), "missing.json").getPath()));
	}

	@Test
	public void bulkUpdatesAndDeletesThroughHql() {
		createThree();
		// Squaring 1, 2 and 3 gives 1, 4 and 9, so only c matches quantity 9.
		assertTrue(dao.executeUpdate("update Item set quantity = quantity * quantity"));
		assertEquals("c", names(dao.getList(Restrictions.eq("quantity", 9))));
		assertTrue(dao.executeUpdate("delete from Item"));
		assertEquals(0, dao.getList().size());
	}

	// Variable de estado del servidor: CONNECTIONS cuenta las conexiones abiertas desde su arranque,
	// THREADS_CONNECTED las abiertas ahora.
	private long status(Session session, String name) {
		// The server returns the value as a string, which is parsed to a long; the query runs on
		// the probe session, apart from the DAO.
		return Long.parseLong((String) session.createSQLQuery("select VARIABLE_VALUE from"
			+ " information_schema.GLOBAL_STATUS where VARIABLE_NAME = :name")
			.setParameter("name", name).uniqueResult());
	}

	// Conexiones abiertas ahora, tras esperar hasta cinco segundos a que bajen a las dadas.
	private long openConnections(Session session, long expected) throws InterruptedException {
		long open = status(session, "THREADS_CONNECTED");
		// Polls at most 50 times, 100 ms apart, stopping as soon as the count has fallen to the
		// expected one.
		for (int i = 0; i < 50 && open > expected; i++) {
			Thread.sleep(100);
			open = status(session, "THREADS_CONNECTED");
		}
		return open;
	}

	@Test
	public void sharedFactoryServesAllOperations() {
		Session probe = PersistenceHandler.openSession("hibernate.remote.cfg.xml", Item.class);
		dao.initSessionFactory();
		try {
			// Reads the counter only after the shared factory is open, so connections made by
			// building it are not counted.
			long before = status(probe, "CONNECTIONS");
			createThree();
			dao.delete(((Item) dao.get("from Item where name = 'a'")).getId());
			assertEquals("bc", names(dao.getList("from Item order by id")));
			// Sin la factoría compartida, cada operación abriría conexiones nuevas.
			assertTrue(status(probe, "CONNECTIONS") - before < 4);
		} finally {
			dao.finalizeSessionFactory();
			PersistenceHandler.closeSession(probe);
		}
	}

	@Test
	public void releasesConnectionsAlsoWhenOperationsFail() throws Exception {
		Session probe = PersistenceHandler.openSession("hibernate.remote.cfg.xml", Item.class);
		try {
			long before = status(probe, "THREADS_CONNECTED");
			createThree();
			// A scroll with no limit or offset, closed at once, must release its connection too.
			dao.getScrollableResults("from Item", 0, 0).close();
			try {
				dao.getList("from Nothing");
				fail("an unmapped class was queried");
			} catch (QuerySyntaxException e) {
			}
			try {
				// The second item has a null name and is refused, so the call throws; the test
				// checks only connections, not whether d was kept.
				dao.updateList(Arrays.asList(new Item("d", 4), new Item(null, 5)));
				fail("an item without a name was saved");
			} catch (PropertyValueException e) {
			}
			// Waits because the server may report closed connections with some delay.
			assertTrue(openConnections(probe, before) <= before);
		} finally {
			PersistenceHandler.closeSession(probe);
		}
	}
}
