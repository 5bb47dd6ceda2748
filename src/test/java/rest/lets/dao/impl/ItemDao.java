package rest.lets.dao.impl;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * DAO de prueba para Item, como lo escribiría un llamante.
 */
public class ItemDao extends GenericDaoImpl {
	public ItemDao() {
		super(Item.class, new Class<?>[] { Item.class });
	}

	// Método de criterio que los tests invocan por reflexión.
	public Criterion quantityAbove(Integer quantity) {
		// Strictly greater: with quantities 1, 2, 3 and argument 1 this keeps b and c.
		return Restrictions.gt("quantity", quantity);
	}
}
