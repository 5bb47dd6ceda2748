/*
 * A minimal entity for the DAO and handler tests: a generated id, a required name and a quantity.
 */
package rest.lets.dao.impl;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * Entidad de prueba: la parte del llamante.
 */
@Entity
public class Item {
	/**
	 * Null until Hibernate saves the object and fills in the generated key.
	 */
	@Id
	@GeneratedValue
	private Long id;
	/**
	 * A null name is refused when Hibernate flushes, and the tests use this to force failures.
	 */
	@Column(nullable = false)
	private String name;
	/**
	 * A primitive, so an Item whose quantity is never set holds 0.
	 */
	private int quantity;

	public Item() {
	}
	public Item(String name, int quantity) {
		this.name = name;
		this.quantity = quantity;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
