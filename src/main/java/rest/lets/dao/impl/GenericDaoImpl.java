/*
 * Implements the generic DAO over Hibernate for one entity class, given at construction with the
 * annotated classes the configuration must know. Most operations open their own session, do their
 * work and close it in a finally block; getScrollableResults instead leaves closing to the results
 * it returns. If initSessionFactory ran first, sessions come from that shared factory and closing
 * them leaves it open. Otherwise each call builds a fresh factory through PersistenceHandler, and
 * closing the session flushes it and closes that factory. Writes run in a transaction that is
 * rolled back and cleared on a RuntimeException before the exception is rethrown.
 */
package rest.lets.dao.impl;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import rest.lets.dao.GenericDao;
import rest.lets.persistence.PersistenceHandler;
import rest.lets.wrappers.ListWrapper;

abstract public class GenericDaoImpl implements GenericDao {
	/**
	 * Classpath resource every factory here is configured from; no code in this class assigns it
	 * again.
	 */
	private String hibernateConfigFile = "hibernate.remote.cfg.xml";
	/**
	 * Entity class used by the criteria reads, by get and delete by id, and as the target type of
	 * the JSON load.
	 */
	private Class<?> persistenceClass;
	private Class<?>[] annotatedClasses;
	/**
	 * Null until initSessionFactory runs; openSession and closeSession branch on it, so it decides
	 * whether sessions share one factory or each gets its own.
	 */
	private SessionFactory sessionFactory = null;
	
	// Inicializar la Factoría.
	public void initSessionFactory() {
		sessionFactory = PersistenceHandler.buildSessionFactory(hibernateConfigFile, annotatedClasses);
	}
	
	// Destruir la Factoría.
	public void finalizeSessionFactory() {
		// Throws NullPointerException if initSessionFactory never ran. The field is not reset to
		// null afterwards, so later calls still go to this closed factory.
		sessionFactory.close();
	}
	
	// Intenta abrir una sesión con la Factoría existente.
	private Session openSession() {
		if (sessionFactory != null) 
			return sessionFactory.openSession();
		// Without a shared factory, a whole new factory is built from the config file just for
		// this one session.
		return PersistenceHandler.openSession(hibernateConfigFile, annotatedClasses);
	}
	
	// Deshace la transacción abierta y saca de la sesión los objetos que no se guardaron.
	private void rollback(Session session) {
		// Checked because the transaction may already have ended through commit, or may never have
		// begun, before the exception.
		if (session.getTransaction().isActive())
			session.getTransaction().rollback();
		// This matters on the per-call factory path, where closeSession flushes the session before
		// closing it.
		session.clear();
	}
	
	// Cierra la Sesión y la Factoría si la hubiere.
	private void closeSession(Session session) {
		// Must match how openSession created the session: a plain close for a shared-factory
		// session, otherwise the handler also flushes and closes the session's own factory.
		if (sessionFactory != null) 
			session.close();
		else
			PersistenceHandler.closeSession(session);
	}

	public GenericDaoImpl(Class<?> aPersistenceClass, Class<?>[] someAnnotatedClasses) {
		persistenceClass = aPersistenceClass;
		annotatedClasses = someAnnotatedClasses;
	}
	public List<?> getList() {
		return getList((Criterion) null, 0, 0);
	}
	public List<?> getList(int limit, int offset) {
		return getList((Criterion) null, limit, offset);
	}
	public List<?> getList(Method criterionMethod, int limit, int offset, Object... args) {
		try {
			if (criterionMethod != null) {
				// The method is invoked on this DAO, so it must belong to this class or a subclass
				// and return a Criterion; args are passed through as given.
				Criterion criterion = (Criterion) criterionMethod.invoke(this, args);
				return getList(criterion, limit, offset);
			}
			else 
				return getList((Criterion) null, limit, offset);			 
		} catch (IllegalAccessException e) {
			// Reflection failures are printed and reported as a null list rather than thrown; an
			// exception thrown inside the invoked method arrives here wrapped.
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}	
	public List<?> getList(Criterion restrictions){
		return getList(restrictions, 0, 0);
	}
	public List<?> getList(Criterion restrictions, int limit, int offset){
		Session session = openSession();
		try {
			Criteria criteria = session.createCriteria(persistenceClass);
			if (restrictions != null)
				criteria = criteria.add(restrictions);
			// For example limit 20, offset 40 returns rows 41 to 60 of the criteria result, while
			// limit 0 returns every row from the offset on.
			if (limit > 0)
				criteria = criteria.setMaxResults(limit);
			if (offset > 0) {
				criteria = criteria.setFirstResult(offset);
			}
			// The list is read before the finally block closes the session, so lazy associations
			// of the returned entities cannot be loaded afterwards.
			return criteria.list();
		} finally {
			closeSession(session);
		}
	}
	public List<?> getList(String sql) {
		return getList(sql, 0, 0);
	}
	public List<?> getList(String sql, int limit, int offset) {
		Session session = openSession();
		try {
			Query query = session.createQuery(sql);
			// Bypassing the second-level and query caches makes each call read the current rows.
			query = query.setCacheMode(CacheMode.IGNORE);
			query = query.setCacheable(false);
			if (limit > 0)
				query = query.setMaxResults(limit);
			if (offset > 0)
				query = query.setFirstResult(offset);
			return query.list();
		} finally {
			closeSession(session);
		}
	}
	public ScrollableResults getScrollableResults(String sql, int limit, int offset) {
		Session session = openSession();
		try {
			Query query = session.createQuery(sql);
			// Asks the JDBC driver to fetch rows in batches of 1000 while the cursor is scrolled.
			query = query.setFetchSize(1000);
			query = query.setCacheable(false);
			query = query.setCacheMode(CacheMode.IGNORE);
			
			if (limit > 0)
				query = query.setMaxResults(limit);
			if (offset > 0)
				query = query.setFirstResult(offset);
			
			// The session is left open because the cursor still reads through it; closing the
			// results closes the session too.
			ScrollableResults scrollableResults = query.scroll(ScrollMode.FORWARD_ONLY);
			// The proxy forwards every call to the real cursor. After any call named close, it
			// also closes the session, whether or not that close threw.
			return (ScrollableResults) Proxy.newProxyInstance(ScrollableResults.class.getClassLoader(),
					new Class<?>[] { ScrollableResults.class }, (proxy, method, args) -> {
				try {
					return method.invoke(scrollableResults, args);
				} catch (InvocationTargetException e) {
					// Unwraps the exception so callers see the cursor's own exception instead of
					// the reflective wrapper.
					throw e.getCause();
				} finally {
					if (method.getName().equals("close"))
						closeSession(session);
				}
			});
		} catch (RuntimeException e) {
			// Only failures while building the query or opening the cursor land here; without this
			// the session would stay open with no results to close it.
			closeSession(session);
			throw e;
		}
	}
	public ListWrapper getXList() {
		return getXList((Criterion) null, 0, 0);
	}
	public ListWrapper getXList(int limit, int offset) {
		return getXList((Criterion) null, limit, offset);
	}
	public ListWrapper getXList(Criterion restrictions) {
		return getXList(restrictions, 0, 0);
	}
	public ListWrapper getXList(Method criterionMethod, int limit, int offset, Object... args) {
		try {
			if (criterionMethod != null) {
				Criterion criterion = (Criterion) criterionMethod.invoke(this, args);
				return getXList(criterion, limit, offset);
			}
			else 
				return getXList((Criterion) null, limit, offset);			 
		} catch (SecurityException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return null;
		}
	}
	public ListWrapper getXList(Criterion restrictions, int limit, int offset){
		// The count covers every matching row, while the items hold only the requested page.
		ListWrapper listEnvelope = new ListWrapper();
		Session session = openSession();
		try {
			Criteria criteria = session.createCriteria(persistenceClass);
			if (restrictions != null) {
				// A separate criteria with the same restriction and a row-count projection gives
				// the total before paging. For example, 95 matches with limit 20 and offset 80
				// give count 95 and 15 items.
				listEnvelope.setCount(((Number) session.createCriteria(persistenceClass)
					.add(restrictions)
					.setProjection(Projections.rowCount()).uniqueResult()).longValue());
				criteria = criteria.add(restrictions);
			}
			else {
			listEnvelope.setCount(((Number) session.createCriteria(persistenceClass)
				.setProjection(Projections.rowCount()).uniqueResult()).longValue());
			}
			if (limit > 0)
				criteria = criteria.setMaxResults(limit);
			if (offset > 0) {
				criteria = criteria.setFirstResult(offset);
			}
			listEnvelope.setItems(criteria.list());
			return listEnvelope;
		} finally {
			closeSession(session);
		}
	}
	public ListWrapper getXList(String sql, int limit, int offset){
		ListWrapper listEnvelope = new ListWrapper();
		Session session = openSession();
		try {
			// getRowCount opens and closes its own session, separate from the one opened above.
			listEnvelope.setCount(getRowCount(sql));
			Query query = session.createQuery(sql);
			query = query.setCacheMode(CacheMode.IGNORE);
			query = query.setCacheable(false);
			if (limit > 0)
				query = query.setMaxResults(limit);
			if (offset > 0)
				query = query.setFirstResult(offset);
			listEnvelope.setItems(query.list());
			return listEnvelope;
		} finally {
			closeSession(session);
		}
	}
	public Object get(Long id) {
		Session session = openSession();
		try {
			// The identifier property name comes from the mapping metadata, so the id matches
			// whatever that property is called.
			String idPropertyName = session.getSessionFactory()
					.getClassMetadata(persistenceClass).
					getIdentifierPropertyName();
			// uniqueResult returns null when no row has this id.
			return session.createCriteria(persistenceClass)
					.add(Restrictions.eq(idPropertyName, id)).uniqueResult();
		} finally {
			closeSession(session);
		}
	}
	public Object get(String sql) {
		Session session = openSession();
		try {
			Query query = session.createQuery(sql);
			query = query.setCacheMode(CacheMode.IGNORE);
			query = query.setCacheable(false);
			// Capping the query at one row keeps uniqueResult from failing when the query matches
			// several rows.
			query = query.setMaxResults(1);
			return query.uniqueResult();
		} finally {
			closeSession(session);
		}
	}
	public Object create(Object object) {
		Session session = openSession();
		try {
			session.beginTransaction();
			// save assigns the identifier to the object, so the returned object carries its id
			// once the commit succeeds.
			session.save(object);
			session.getTransaction().commit();
			return object;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}
	public Object update(Object object) {
		Session session = openSession();
		try {
			session.beginTransaction();
			// update attaches the given object to this session, and its state is written on
			// commit.
			session.update(object);
			session.getTransaction().commit();
			return object;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}
	public List<?> updateList(List<?> objects) {
		Session session = openSession();
		try {
			Iterator<?> iterator = objects.iterator();
			while (iterator.hasNext()) {
				Object object = iterator.next();
				// Each object commits in its own transaction. If one fails, the earlier ones stay
				// saved, and only the failing one is rolled back before the exception is rethrown.
				session.beginTransaction();
				// saveOrUpdate lets the list mix new objects, which are inserted, with existing
				// ones, which are updated.
				session.saveOrUpdate(object);
				session.getTransaction().commit();
			}
			return objects;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}
	public boolean delete(Object object) {
		Session session = openSession();
		try {
			session.beginTransaction();
			session.delete(object);
			session.getTransaction().commit();
			// true only means nothing was thrown; failures are rethrown rather than returned as
			// false.
			return true;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}
	public boolean delete(Long id) {
		Session session = openSession();
		try {
			session.beginTransaction();
			// The lookup and the delete share one transaction, so both run against the same
			// session state.
			String idPropertyName = session.getSessionFactory()
					.getClassMetadata(persistenceClass).
					getIdentifierPropertyName();
			Object object = session.createCriteria(persistenceClass)
					.add(Restrictions.eq(idPropertyName, id)).uniqueResult();
			// If no row has this id, nothing is deleted and false is returned.
			if (object != null)
				session.delete(object);
			session.getTransaction().commit();
			return object != null;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}
	
	// Carga los objetos del fichero JSON guardando cada uno en su propia
	// transacción; los objetos que fallan se descartan y se continúa.
	public int JSONBulkLoad(String JSONFile){
		// Counts only objects whose commit succeeded; rejected objects are not counted.
		int count = 0;
		Session session = null;
		JsonParser jp = null;
		Object object = null;
		try {
			JsonFactory f = new MappingJsonFactory();
			jp = f.createJsonParser(new File(JSONFile));
			session = openSession();
			// The loop ends when readValueAs returns null, the parser hits end of file or the JSON is
			// malformed inside an object. Any other per-object error rolls back that object and
			// continues.
			while(true) {
				try {
					// Each readValueAs call maps the next root-level JSON value onto the persisted
					// class.
					object = jp.readValueAs(persistenceClass);
					if (object == null)
						break;
					session.beginTransaction();
					session.save(object);
					session.getTransaction().commit();
					// Prints the index of each saved object, starting at 0, before count is
					// incremented.
					System.out.println(count);
					count++;
				} catch (EOFException e) {
					break;
				} catch (Exception e) {
					// Se deshace el objeto rechazado, que sale de la sesión para que el flush final no falle.
					rollback(session);
					e.printStackTrace();
					// Un JSON mal formado dentro de un objeto no deja seguir leyendo: la carga termina ahí.
					if (e instanceof JsonParseException && !jp.getParsingContext().inRoot())
						break;
					// Del objeto que no encaja con la clase se salta el resto, y la lectura sigue en el siguiente.
					while (!jp.getParsingContext().inRoot() && jp.nextToken() != null);
					// Clearing the current token makes the next readValueAs start from the
					// following value instead of the token the skip loop stopped on.
					jp.clearCurrentToken();
				}
			}		
			// On a normal end the parser and session are closed here rather than in a finally
			// block, which is why both catch blocks below repeat this cleanup.
			jp.close();
			closeSession(session);
			return count;
		} catch (JsonParseException e) {
			if (jp != null)
				try { jp.close();} catch (IOException ioe) { ioe.printStackTrace(); }
			if (session != null)
				closeSession(session);
			e.printStackTrace();
			// Returns 0 even if objects were already committed, for example when skipping past a
			// bad object hits unreadable input.
			return 0;
		} catch (IOException e) {
			if (jp != null)
				try { jp.close();} catch (IOException ioe) { ioe.printStackTrace(); }
			if (session != null)
				closeSession(session);
			e.printStackTrace();
			return 0;
		}
	}
	
	public boolean executeUpdate(String sql) {
		Session session = openSession();
		try {
			session.beginTransaction();
			Query q = session.createQuery(sql);
			// The string must be an HQL update or delete; the affected row count is discarded and
			// true is returned.
			q.executeUpdate();
			session.getTransaction().commit();
			return true;
		} catch (RuntimeException e) {
			rollback(session);
			throw e;
		} finally {
			closeSession(session);
		}
	}	

	// Este método se usa únicamente desde el método getXList pues obtener
	// la cantidad de filas debe hacerse a través de HQL.
	private Long getRowCount(String sql) {
		Session session = openSession();
		try {
			// La cuenta empieza en la primera palabra from, en mayúsculas o minúsculas.
			String countSql = "select count(*) " + sql.replaceFirst("(?is)^.*?\\bfrom\\b", "from");
			System.out.println(countSql);
			// The cast relies on HQL count(*) returning a Long.
			return (Long) session.createQuery(countSql).uniqueResult();
		} finally {
			closeSession(session);
		}
	}
}
