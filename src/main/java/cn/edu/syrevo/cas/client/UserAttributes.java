package cn.edu.syrevo.cas.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A signed-in user's attributes from the CAS validation answer, keyed by element name as written
 * there ("cas:user", "cas:ou", "cas:proxy", ...).
 */
public class UserAttributes {
	private Map attributes = new HashMap();

	/**
	 * Values under one name keep the order they were added, and repeats are kept, so a name given
	 * twice has two values.
	 */
	void addAttribute(String name, String value) {
		List values = (List) attributes.get(name);
		if (values == null) {
			values = new ArrayList();
			attributes.put(name, values);
		}
		values.add(value);
	}

	/**
	 * Every value under the name in order, or an empty array when there is none.
	 */
	public String[] getAttributes(String name) {
		List values = (List) attributes.get(name);
		if (values == null) {
			return new String[0];
		}
		return (String[]) values.toArray(new String[values.size()]);
	}
}
