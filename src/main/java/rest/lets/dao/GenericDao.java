/*
 * Declares the data-access operations for one persisted type. It covers list reads by Criterion,
 * by a reflected criterion method or by query string, each with an optional limit and offset. It
 * also covers paged reads that carry a total count, single-row reads, writes, HQL updates and a
 * bulk load from a JSON file.
 */
package rest.lets.dao;

import java.lang.reflect.Method;
import java.util.List;

import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;

import rest.lets.wrappers.ListWrapper;

public interface GenericDao {
	public List<?> getList();
	/**
	 * The implementation applies limit and offset only when positive, so zero for either means
	 * that bound is not set.
	 */
	public List<?> getList(int limit, int offset);
	public List<?> getList(Criterion restrictions);
	public List<?> getList(Criterion restrictions, int limit, int offset);
	/**
	 * The method is invoked on the DAO itself with args, and the Criterion it returns filters the
	 * list.
	 */
	public List<?> getList(Method criterionMethod, int limit, int offset, Object... args);
	public List<?> getList(String sql);
	public List<?> getList(String sql, int limit, int offset);
	/**
	 * The returned results stay bound to an open session that this call does not close; closing
	 * the results closes it.
	 */
	public ScrollableResults getScrollableResults(String sql, int limit, int offset);
	/**
	 * The X variants return the requested page together with the total number of rows matching the
	 * same filter.
	 */
	public ListWrapper getXList();
	public ListWrapper getXList(int limit, int offset);
	public ListWrapper getXList(Criterion restrictions);
	public ListWrapper getXList(Criterion restrictions, int limit, int offset);
	public ListWrapper getXList(Method criterionMethod, int limit, int offset, Object... args);
	public ListWrapper getXList(String sql, int limit, int offset);
	public Object get(Long id);
	public Object get(String sql);
	public Object create(Object object);
	public Object update(Object object);
	public Object updateList(List<?> list);
	public boolean delete(Object object);
	public boolean delete(Long id);
	public int JSONBulkLoad(String JSONFile);
	public boolean executeUpdate(String sql);
}
