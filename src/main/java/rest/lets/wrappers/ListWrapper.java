package rest.lets.wrappers;

import java.util.List;

/**
 * One page of results together with the total count of matches.
 */
public class ListWrapper {
	/**
	 * Total matches before paging, so it can exceed the size of items.
	 */
	private Long count;
	private List<?> items;

	public Long getCount() {
		return count;
	}
	public void setCount(Long count) {
		this.count = count;
	}
	public List<?> getItems() {
		return items;
	}
	public void setItems(List<?> items) {
		this.items = items;
	}
}
