/*
 * Stand-in for the report viewer SDK's Java layer (not served by any registry): a Hashtable whose
 * keys and elements enumerate in insertion order (exported streams keep their document order).
 */
package oz.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

public class LinkedHashtable extends Hashtable {

	private final ArrayList<Object> m_order = new ArrayList<Object>();

	@Override
	public synchronized Object put(Object key, Object value) {
		if (!containsKey(key)) {
			m_order.add(key);
		}
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		m_order.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		m_order.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration keys() {
		return Collections.enumeration(new ArrayList<Object>(m_order));
	}

	@Override
	public synchronized Enumeration elements() {
		ArrayList<Object> values = new ArrayList<Object>();
		for (Object key : m_order) {
			values.add(get(key));
		}
		return Collections.enumeration(values);
	}
}
