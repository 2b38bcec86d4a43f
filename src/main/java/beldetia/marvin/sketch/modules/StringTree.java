package beldetia.marvin.sketch.modules;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Groups strings into a tree whose items are either String leaves or StringTree subnodes; grouping
 * aims to keep each node at or below maxLeaves items.
 */
public class StringTree {
	private String prefix;
	private Vector items;
	private static int maxLeaves=16;
	
	/**
	 * Creates an empty node with the given prefix.
	 * @param prefix
	 */
	public StringTree(String prefix) {
		items=new Vector();
		this.prefix=prefix;
	}
	
	/**
	 * Groups an array of strings alphabetically. The strings with
	 * the same prefixes are grouped together, forming a tree.
	 * @param strings
	 */
	public StringTree(String[] strings) {
		int i,j;
		prefix="";
		items=new Vector();
		// Selection sort in O(n^2): each pass takes the smallest key not yet used. An empty array
		// leaves no items and an empty prefix.
		boolean[] used=new boolean[strings.length];
		for (i=0; i<strings.length; i++) {
			String curString=null,curKey=null;
			int curIndex=-1;
			for (j=0; j<strings.length; j++) if (!used[j]) {
				String str=strings[j],key;
				key=stripLocalePrefix(str);
				int prefixLen=str.length()-key.length();
				key=key.toLowerCase();
				if (prefixLen!=0) {
					// A string like "x-Benzene" gets the key "benzene%%%%x-". It sorts right after
					// plain "benzene" because that key is a prefix of it.
					key=key.concat("%%%%").concat(str.substring(0,prefixLen));
				}
				// Strict comparison: among equal keys the lowest index wins, so duplicates keep
				// their input order.
				if (curKey==null || curKey.compareTo(key)>0) {
					curIndex=j;
					curString=str;
					curKey=key;
				}
			}
			items.addElement(strings[curIndex]);
			used[curIndex]=true;
		}
		group();
		collapse();
	}
	
	/**
	 * Returns the common prefix of all strings in this node.
	 * @return  The common prefix of all strings in this node.
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns the number of strings and nodes in this node.
	 * @return The number of strings and nodes in this node
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Returns the i-th child of this node.
	 * @param index
	 * @return The i-th child of this node. This will either be a String
	 * (a leaf node) or a StringTree
	 */
	public Object get(int index) {
		return items.elementAt(index);
	}
	
	/**
	 * Groups the subnodes of this node to reduce the number of leaves.
	 */
	private void group() {
		int i;
		// Only nodes with more than maxLeaves items are split. At this point every item is still a
		// String, which the cast below relies on.
		if (size()>maxLeaves) {
			Hashtable subNodes=new Hashtable();
			// first pass: group leaves into subnodes
			for (i=size()-1; i>=0; i--) {
				String str=(String)get(i);
				String str2=stripLocalePrefix(str);
				// Strings no longer than the current prefix stay as leaves in this node.
				if (str2.length()>=prefix.length()+1) {
					items.removeElementAt(i);
					// The group key is the prefix plus one character, uppercased, so grouping
					// ignores case.
					str2=str2.substring(0,prefix.length()+1).toUpperCase();
					StringTree subNode=(StringTree)subNodes.get(str2);
					if (subNode==null) {
						subNodes.put(str2,subNode=new StringTree(str2));
						items.insertElementAt(subNode,i);
					}
					// Inserting at 0 while walking backwards keeps each subnode in ascending
					// order.
					subNode.items.insertElementAt(str,0);
				}
			}
			// second pass: group subnodes separately
			for (i=0; i<size(); i++) {
				Object curItem=get(i); 
				if (curItem instanceof StringTree) {
					StringTree curNode=(StringTree) curItem;
					if (curNode.size()>1) {
						curNode.group();
						curNode.collapse();
					}
					// A subnode with a single item is replaced by that item.
					if (curNode.size()==1) expandAt(i);
				}
			}
		}
		// Recomputed even when nothing was grouped, so the root prefix is always the common prefix
		// of its items.
		prefix=commonPrefix();
	}
	
	/**
	 * Collapses the smallest subnodes of this node to increase
	 * leaf count, while keeping the number of leaves within a
	 * reasonable limit.
	 */
	private void collapse() {
		int j;
		int minChildSize;
		// Stops when no subnodes are left.
		while ((minChildSize=minChildSize())<Integer.MAX_VALUE) {
			// determine leaf count
			int minNodes=0;
			for (j=0; j<size(); j++) {
				Object curChild=get(j);
				if (curChild instanceof StringTree) {
					StringTree curNode=(StringTree)curChild;
					if (curNode.size()==minChildSize) minNodes++;
				}
			}
			// Expanding a child of size m replaces one item with m. For example, 10 items plus two
			// children of size 4 gives 10+3*2=16, which is still allowed.
			int leaves=size()+(minChildSize-1)*minNodes;
			if (leaves>maxLeaves) return;
			// collapse children
			for (j=size()-1; j>=0; j--) {
				Object curChild=get(j);
				if (curChild instanceof StringTree) {
					StringTree curNode=(StringTree)curChild;
					if (curNode.size()==minChildSize) {
						expandAt(j);
					}
					else {
						curNode.collapse();
					}
				}
			}
		}
	}
	
	/**
	 * Expands the i-th child of this node. This method has no effect
	 * if the i-th child is not a node.
	 * @param index Index of the subtree
	 */
	private void expandAt(int index) {
		int j;
		Object curItem=get(index);
		if (curItem instanceof StringTree) {
			StringTree subTree=(StringTree)curItem;
			items.removeElementAt(index);
			// Inserting in reverse at the same index keeps the child's order.
			for (j=subTree.size()-1; j>=0; j--) {
				items.insertElementAt(subTree.get(j),index);
			}
		}
		if (size()==1)
			expandAt(0);
	}
	
	/**
	 * Finds the maximal common prefix of the strings in this node.
	 * @return The maximal common prefix of the strings in this node.
	 */
	private String commonPrefix() {
		String prefix=null;
		for (int j=0; j<size(); j++) {
			Object curItem=get(j);
			String str=null;
			if (curItem instanceof StringTree) {
				StringTree curChild=(StringTree)curItem;
				str=curChild.prefix;
			}
			else {
				str=(String)curItem;
				str=stripLocalePrefix(str);
			}
			if (prefix==null) prefix=str;
			// Case-insensitive. The result keeps the case of the first item. It ends at "" at
			// worst, so the loop always terminates.
			while (!str.toLowerCase().startsWith(prefix.toLowerCase())) {
				prefix=prefix.substring(0,prefix.length()-1);
			}
		}
		if (prefix==null) prefix="";
		return prefix;
	}
	
	/**
	 * Strips a leading lowercase letter and dash (such as x-) when
	 * they are followed by an uppercase letter.
	 * @param str	The input string
	 * @return	The string without the prefix
	 */
	public static String stripLocalePrefix(String str) {
		// "x-Benzene" becomes "Benzene". "x-benzene" and strings of length 2 or less are returned
		// unchanged.
		if (str.length()>2 && str.charAt(1)=='-' &&
				str.charAt(2)>='A' && str.charAt(2)<='Z' &&
				str.charAt(0)>='a' && str.charAt(0)<='z') {
			return str.substring(2);
		}
		else {
			return str;
		}
	}
	
	/**
	 * Returns the size of the smallest subnode of this node.
	 * @return The size of the smallest subnode. If there are
	 * no subnodes, Integer.MAX_VALUE is returned.
	 */
	private int minChildSize() {
		int minChildSize=Integer.MAX_VALUE;
		for (int j=0; j<size(); j++) {
			Object curItem=get(j);
			if (curItem instanceof StringTree) {
				StringTree curChild=(StringTree)curItem;
				if (curChild.size()<minChildSize)
					minChildSize=curChild.size();
			}
		}
		return minChildSize;
	}
}
