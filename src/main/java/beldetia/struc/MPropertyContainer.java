package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is a helper bean to hold compound properties.<p> The order of key insertion is preserved.
 * Methods use case insensitive keys. A key can be removed by setting its value to null.
 * <p> Arbitrary objects can be stored as properties with a specified property key.
 * The value of the property can be retrieved later by getObject(propertyKey) or as a String
 * representation (using the toString method) by getString(propertyKey). Replacing the String
 * with the Object value (or vice versa) is possible.
 */
public class MPropertyContainer implements Cloneable, Serializable {
	private static final long serialVersionUID = -2575268570438177098L;

	/**
	 * Property keys in the order of insertion.
	 */
	private transient Vector keys = null;

	/**
	 * The properties are actually in this hashtable. Case
	 * insensitive lowercased keys are used in hashtable.
	 */
	private transient Hashtable values = null;

	/**
	 * Both fields stay null until the first setObject. Every reader treats a null field as an
	 * empty container.
	 */
	MPropertyContainer() {
	}

	MPropertyContainer(MPropertyContainer x) {
		Vector tempKeys = x.keys;
		Hashtable tempValues = x.values;
		// Vector.clone and Hashtable.clone are shallow. Key strings and values are shared with x,
		// but adding or removing keys on one container does not affect the other.
		keys = tempKeys != null ? (Vector)tempKeys.clone() : null;
		values = tempValues != null ? (Hashtable)tempValues.clone() : null;
	}

	/**
	 * Removes all properties from the container.
	 */
	public void clear() {
		// Help GC:
		Vector tempKeys = keys;
		if (tempKeys != null) {
			tempKeys.removeAllElements();
			keys = null; // Leave out this line if you plan to reuse 'keys' vector.
		}
		// Leaves both fields null, the same state as a new container. setObject recreates them on
		// demand.
		values = null;
	}
	
	/**
	 * Retrieves the number of properties in the container.
	 */
	public int size() {
		return keys != null ? keys.size() : 0;
	}

	/**
	 * Returns the string representation of the value of specified key. The string representation
	 * is the one returned by toString() method.
	 *
	 * @param key key whose value is retrieved
	 * @return string representation of the value, or null if the key is not present
	 */
	public String getString(String key) {
		Hashtable tempValues = values;
		if (tempValues != null) {
			// Lookup uses the lowercased key, so "Name" and "NAME" read the same value. A null key
			// throws NullPointerException.
			Object obj = tempValues.get(key.toLowerCase());
			if (obj != null) {
				return obj.toString();
			}
		}
		return null;
	}

	/**
	 * Returns the value of specified key as an Object.
	 *
	 * @param key key whose value is retrieved
	 * @return value of specified key, or null if the key is not present
	 */
	public Object getObject(String key) {
		Hashtable tempValues = values;
		return tempValues != null ? tempValues.get(key.toLowerCase()) : null;
	}

	/**
	 * Sets a new String representation of the specified key. A null value
	 * removes the key.
	 *
	 * @param key key a new String representation is assigned to
	 * @param newString new String representation for the specified key
	 */
	public void setString(String key, String newString) {
		setObject(key, newString);
	}

	/**
	 * Adds an object to the container with specified key. The object can be got by the getObject method.
	 * The method keeps the order of key insertion if the key was not in the container.
	 * An object can be deleted from the container by specifying null for object. Null key
	 * forces nullpointer exception.
	 *
	 * @param key key associated with object
	 * @param obj object is associated to the key
	 */
	public void setObject(String key, Object obj) {
		String ikey = key.toLowerCase();
		Hashtable tempValues = values;
		if (obj != null) { // add key-object pair
			if (tempValues == null) {
				values = tempValues = new Hashtable();
			}
			// Comparing sizes tells whether put added a new key or replaced a value. A replaced
			// value keeps the key's first spelling and its position in keys.
			int oldsize = tempValues.size();
			tempValues.put(ikey, obj);
			if (tempValues.size() != oldsize) { // key is new in the table
				// The case-insensitive search stops keys from getting a second spelling of a key
				// that is already listed.
				if (indexOfKey(key) < 0) {
					Vector tempKeys = keys;
					if (tempKeys == null) {
						this.keys = tempKeys = new Vector();
					}
					// The spelling as given is stored, not the lowercased one, so getKey returns
					// the case first used.
					tempKeys.addElement(key);
				}
			}
		} else { // remove key-value pair
			if (tempValues != null) {
				int oldsize = tempValues.size();
				tempValues.remove(ikey);
				if (tempValues.size() != oldsize) {
					int index = indexOfKey(key);
					if (index >= 0 && keys != null) { // remove from keys
						keys.removeElementAt(index);
					}
				}
				// Dropping the emptied table brings back the null-means-empty state. keys may stay
				// as an empty vector, and size still reports 0.
				if (tempValues.size() == 0) {
					values = null;
				}
			}
		}
	}

	/* ************************* Key handling ********************** */

	/**
	 * Returns the enumeration of property keys.
	 *
	 * @return enumeration of the property keys
	 */
	public Enumeration getKeys() {
		 return keys != null ? keys.elements() : (new Vector()).elements();
	}

	/**
	 * Returns the key of the property specified by the order of key insertion.
	 *
	 * @param index specifies the position of the key
	 * @return key of the property specified by index
	 */
	public String getKey(int index) {
		 // The index follows insertion order. It must lie in 0..size()-1 while keys exists; with
		 // no keys, any index returns null.
		 return keys != null ? (String)keys.elementAt(index) : null;
	}


	public Object clone() {
		return new MPropertyContainer(this);
	}

	public void readExternal(ObjectInput ois) throws IOException, ClassNotFoundException {
		// Stream layout, the same as writeExternal: an int count, then that many key/value object
		// pairs in insertion order. A count of 0 leaves the fields as they were.
		int n = ois.readInt();
		if (n != 0) {
			keys = new Vector();
			values = new Hashtable();
		}
		for (int i = 0; i < n; ++i) {
			String key = (String)ois.readObject();
			Object obj = ois.readObject();
			keys.addElement(key);
			values.put(key.toLowerCase(), obj);
		}
	}

	public void writeExternal(ObjectOutput oos) throws IOException {
		int n = size();
		oos.writeInt(n);
		for (int i = 0; i < n; ++i) {
			// Keys are written with their stored spelling. readExternal lowercases them again for
			// the table.
			String key = getKey(i);
			Object obj = getObject(key);
			oos.writeObject(key);
			oos.writeObject(obj);
		}
	}


	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeExternal(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		readExternal(in);
	}

	/* ************************* Private util ****************************** */

	/**
	 * If the container has the specified key, then
	 * retrieves its index. Returns -1 if not found.
	 * Uses case insensitive comparison.
	 */
	private int indexOfKey(String key) {
		if (keys != null) {
			// Scans from the newest key backwards and returns the first case-insensitive match.
			for (int i = keys.size() - 1; i >= 0; --i) {
				if (((String)keys.elementAt(i)).equalsIgnoreCase(key)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}
}
