/*
 * Builds a ParameterPanel from the settings tags read through the inherited reset/readTag
 * interface, taking item values from a Properties object or from each tag's Value attribute.
 * createParameterPanel points the reader at the stream, runs one pass of buildParameterPanel, then
 * closes the stream and wraps I/O or parse errors in PluginException. During the pass, items
 * collect in itemList until a Group or Tab end tag moves them up a level. Choice tags collect in
 * choiceList until the enclosing selection ends. Anything left outside a tab at the end becomes an
 * untitled root tab.
 */
package beldetia.marvin.plugin.gui;

import beldetia.formats.PositionedInputStream;
import beldetia.marvin.modules.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

public class ParameterPanelCreator extends XmlImport {
	
	public ParameterPanelCreator() {
		
	}
	
	/**
	 * Returns the built panel. When props is null each item takes its Value attribute, otherwise
	 * its value comes from props.
	 */
	public ParameterPanelHandler createParameterPanel(PositionedInputStream settingsfile, Properties props) throws PluginException
	{
		ParameterPanel ret = null;
		try {
			// Points the inherited tag reader at this stream, which has to happen before
			// buildParameterPanel calls readTag.
			reset(settingsfile);
			ret = buildParameterPanel(props);
			settingsfile.close();
		} catch (IOException ex) {
			// The stream is closed on the error path too, and a failure while closing is swallowed
			// so the caller sees the original IOException.
			try {
				settingsfile.close();
			} catch (Exception closeEx) {
				// the parse error is the one reported
			}
			throw new PluginException(ex);
		}
		return ret;
	}
	
	/**
	 * Works in a single pass over the tags. item holds the element currently open, so nested Item
	 * tags can attach dependencies to it, and selection or msel holds the open selection that
	 * Choice tags feed. Each list is cleared when its contents move up a level, so a group gets
	 * only the items read since the previous group or tab end.
	 */
	private ParameterPanel buildParameterPanel(Properties props) throws IOException {
		ArrayList tabList = new ArrayList();
		ArrayList groupList = new ArrayList();
		ArrayList itemList = new ArrayList();
		ArrayList choiceList = new ArrayList();
		ParameterTab leftOverRoot = null;
		ParameterTab tab = null;
		ParameterGroup group = null;
		ParameterItem item = null;
		SingleSelectionItem selection = null;
		MultipleSelectionItem msel = null;
		Choice choice = null;
		String tag = null;
		while ((tag = readTag()) != null) {
			if (tag.equals("Tab")) {
				// Runs for a start tag and also when isOpen() holds. When isClosing() is true as
				// well, the tab is created and finished in the same pass.
				if (!isClosing() || isOpen()) {
					String title = getDecodedAttribute("Title");
	                tab = new ParameterTab(title);
				}
				if (isClosing()) {
					// Items that sit directly in the tab after its last group are wrapped in an
					// untitled group, which is placed after any titled groups.
					if (!itemList.isEmpty()) {
						group = new ParameterGroup(null);
						group.items = new ParameterItem[itemList.size()];
						itemList.toArray(group.items);
						itemList.clear();
						groupList.add(group);
					}
					tab.groups = new ParameterGroup[groupList.size()];
					groupList.toArray(tab.groups);
					groupList.clear();
					tabList.add(tab);
					tab = null;
				}
			} else if (tag.equals("Group")) {
				if (!isClosing() || isOpen()) {
					String title = getDecodedAttribute("Title");
					group = new ParameterGroup(title);
				}
				if (isClosing()) {
					group.items = new ParameterItem[itemList.size()];
					itemList.toArray(group.items);
					itemList.clear();
					groupList.add(group);
					group = null;
				}
			} else if (tag.equals("Text")) {
				// Follows the same pattern as Tab: the item is built on the start tag and added to
				// itemList on the end tag.
				if (!isClosing() || isOpen()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
					// The value comes from props under the item's key, and the Value attribute is
					// used only when props is null.
					String value = getPropertyOrDefault(key, props, getDecodedAttribute("Value"));
	                item = new TextItem(key, label, value);
				}
				if (isClosing()) {
					itemList.add(item);
					item = null;
				}
			} else if (tag.equals("Boolean")) {
				if (!isClosing() || isOpen()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
					// Only the text "true", in any case, gives true; a missing value or any other
					// text gives false.
					boolean value = getBooleanProperty(key, props, getDecodedAttribute("Value"));
	                item = new BooleanItem(key, label, value);
				}
				if (isClosing()) {
					itemList.add(item);
					item = null;
				}
			} else if (tag.equals("Number")) {
				if (!isClosing() || isOpen()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
					// Type "int" or "Integer" gives an integer item, while anything else,
					// including no Type at all, gives a real item.
					int type = ("int".equalsIgnoreCase(getDecodedAttribute("Type")) || "integer".equalsIgnoreCase(getDecodedAttribute("Type"))) ? NumberItem.TYPE_INTEGER : NumberItem.TYPE_REAL;
					String range = getDecodedAttribute("Range");
					String value = getPropertyOrDefault(key, props, getDecodedAttribute("Value"));
	                item = new NumberItem(key, type, label, value, range);
				}
				if (isClosing()) {
					itemList.add(item);
					item = null;
				}
			} else if (tag.equals("Precision")) {
				if (!isClosing() || isOpen()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
					String value = getPropertyOrDefault(key, props, getDecodedAttribute("Value"));
	                item = new PrecisionItem(key, label, value);
				}
				if (isClosing()) {
					itemList.add(item);
					item = null;
				}
			} else if (tag.equals("SingleSelection")) {
				// A selection for which isOpen() holds is rejected, because its choices are
				// gathered from Choice tags between its start and end tags.
				if (isOpen()) {
					throw new IOException("Selection element should have Item subnodes: " + tag);
				}
	            if (!isClosing()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
	                // Also stored in item so that Item dependency tags inside the selection attach
	                // to it.
	                item = selection = new SingleSelectionItem(key,label);
	            } else {
					// The end tag hands over the choices gathered since the start tag and clears
					// the list for the next selection.
					Choice[] choices = new Choice[choiceList.size()];
	                choiceList.toArray(choices);
	                selection.setChoices(choices);
	                choiceList.clear();
	                itemList.add(selection);
	                selection = null;
				}
	        } else if (tag.equals("MultipleSelection")) {
				if (isOpen()) {
					throw new IOException("Selection element should have Item subnodes: " + tag);
				}
				if (!isClosing()) {
					String key = getDecodedAttribute("Key");
					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + tag);
					}
					String label = getDecodedAttribute("Label");
	                item = msel = new MultipleSelectionItem(key, label);
	                // Only an explicit Verify="false" turns off the required flag; any other value
	                // leaves it unchanged.
	                if ("false".equalsIgnoreCase(getDecodedAttribute("Verify"))) {
	                	msel.setRequired(false);
	                }
				} else {
					Choice[] choices = new Choice[choiceList.size()];
	                choiceList.toArray(choices);
	                msel.setChoices(choices);
	                choiceList.clear();
	                itemList.add(msel);
	                msel = null;
				}
	        } else if (tag.equals("Choice")) {
				// A Choice must satisfy isOpen(). Its attributes are read at once and no end tag
				// is awaited.
				if (!isOpen()) {
					throw new IOException("Item element should not have subnodes: " + tag);
				}
	            String value = getDecodedAttribute("Value");
	            if (value == null) {
					throw new IOException("Value attribute is mandatory for element: " + tag);
	            }
	            String text = getDecodedAttribute("Text");
	            if (text == null) {
					throw new IOException("Text attribute is mandatory for element: " + tag);
	            }
	            // The choice belongs to the open single selection if there is one, otherwise to
	            // the multiple selection, so a Choice must appear inside one of them.
	            String sname = (selection != null)?selection.name:msel.name;
	            // Selected="true" makes the choice's own value the default, but when props is
	            // given it decides instead; see isValueSelected.
	            boolean selected = isValueSelected(sname,value,props,"true".equalsIgnoreCase(getDecodedAttribute("Selected"))?value:null);
	            choiceList.add(new Choice(value,text,selected));
	        } else if (tag.equals("LICENSE")) {// license does not have a value in PP files
				if (!isOpen()) {
					throw new IOException("LICENSE element should not have subnodes: " + tag);
				}
				String label = getDecodedAttribute("Label");
	            // A license item has only a label and goes straight into the current item list.
	            itemList.add(new LicenseItem(label));
			} else if (tag.equals("Dependencies")) {
	        	// DO NOTHING
	        } else if (tag.equals("Item")) {
	        	if (!isOpen()) {
					throw new IOException("Item element should not have subnodes: " + tag);
	        	}
	        	String key = getDecodedAttribute("Key");
				if (key == null) {
					throw new IOException("Key attribute is mandatory for element: " + tag);
				}
	        	String range = getDecodedAttribute("Range");
				if (range == null) {
					throw new IOException("Range attribute is mandatory for element: " + tag);
				}
				// Text, Boolean, Number and Precision clear item at their end tag, so an Item that
				// comes right after one of those ends is rejected.
				if (item == null) {
					throw new IOException("Dependency items should be subnodes of item elements: " + tag);
				}
				item.addDependency(key, range);
	        }
		}
		// handle leftover items
		if (!itemList.isEmpty()) {
			group = new ParameterGroup(null);
			group.items = new ParameterItem[itemList.size()];
			itemList.toArray(group.items);
			groupList.add(group);
		}
		if (!groupList.isEmpty()) {
			leftOverRoot =new ParameterTab(null);
			leftOverRoot.groups = new ParameterGroup[groupList.size()];
			groupList.toArray(leftOverRoot.groups);
		}
		// tabs stays null, rather than becoming an empty array, when the input has no Tab
		// elements.
		ParameterTab[] tabs = null;
		if (!tabList.isEmpty()) {
			tabs = new ParameterTab[tabList.size()];
			tabList.toArray(tabs);
		}
		return new ParameterPanel(leftOverRoot, tabs);
	}
	/**
	 * When props is non-null, its entry for key replaces the default even if that entry is
	 * missing, so the result can be null. The default is returned only when props is null.
	 */
	private static String getPropertyOrDefault(String key,Properties props, String value) {
		if (props != null) {
			value = props.getProperty(key);
		}
		return value;
	}
	
	private static boolean getBooleanProperty(String key,Properties props, String value) {
		value = getPropertyOrDefault(key,props,value);
		return "true".equalsIgnoreCase(value);
	}
	
	/**
	 * Returns true when the stored value equals value or, read as a comma-separated list, contains
	 * it. For example, stored "a,b,c" becomes ",a,b,c,", which contains ",b," for value "b" but
	 * not ",bc," for value "bc".
	 */
	private static boolean isValueSelected(String key, String value, Properties props, String dval) {
		String sv = getPropertyOrDefault(key, props, dval);
		if (sv == null) {
			return false;
		}
		if (sv.equals(value)) {
			return true;
		}
		sv = ',' + sv + ',';
		return sv.indexOf(',' + value + ',') != -1;
	}
}
