/*
 * Holds the display options for molecule sketching and viewing as typed fields, and mirrors each
 * change into a Properties table keyed by option name. That table is what gets loaded from and
 * saved to the dotfile "marvin.properties" through DotfileUtil. Most setters write the field and
 * its key in one step, and many also fire a PropertyChangeEvent through one shared
 * PropertyChangeSupport. loadSettings and saveSettings record the file's last-modified time.
 * mergeChanges later rereads the file, compares it with collectSettings' snapshot of the fields
 * and, when that time differs, lists the changed keys sorted by ranks the static initializer
 * builds from the class's resource bundle. That initializer must find the bundle and its "order"
 * key, or the process exits.
 */
package beldetia.marvin.common;

import beldetia.marvin.util.DispOptConstants;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class stores and manages user settings (display options).
 */
public class UserSettings implements Serializable, DispOptConstants {

    private static final long serialVersionUID = 845433654876173303L;

    // Listeners

    private Vector listeners = new Vector();

    // Settings

    // color schemes and backgrounds
    private String sketchColorScheme = atomColorSchemeNames[1];
    private String viewColorScheme = atomColorSchemeNames[1];
    /**
     * Left null until setSketchMolbg is called; both that setter and collectSettings allow for the
     * null.
     */
    private Color sketchMolbg;
    private Color viewMolbg2d = Color.white;
    private Color viewMolbg3d = Color.black;

    private boolean bondDraggedAlong = true;
    private boolean valenceErrorVisible = true;
    private boolean reactionErrorVisible = true;

    // hydrogens
    private String sketchImplicitH = "heteroterm";
    private String viewImplicitH = "heteroterm";
    private boolean viewExplicitH = true; // {off | on}

    private String viewAnyBond = anyBondStyleNames[0];
    private String sketchAnyBond = anyBondStyleNames[0];

    private String downWedge = "mdl";

    // rendering
    private String sketchRendering = "wireframe";
    private String viewRendering2d = "wireframe";
    private String viewRendering3d = "ballstick";

    // navigation mode
    private String viewNavmode2d = "rotZ";
    private String viewNavmode3d = "rot3d";

    // clean 2d/3d
    private String clean2dOpts = "O1";
    private String clean3dOpts = "S{fine}";

    // 2D options
    private Font atomFont = MolPainterCommon.stdFont;
    private double atomSize = 0.4;

    // 3D options
    private double wireThickness = 0.064;
    private double stickThickness = 0.100;
    private double ballRadius    = 0.500;

    // sketch arrows
    private double sketchArrowHeadLength = 0.6;
    private double sketchArrowHeadWidth = 0.4;
    private double sketchArrowTailLength = 0.6;
    private double sketchArrowTailWidth = 0.4;

    // Internal data

    private Properties properties = new Properties();
    /**
     * Events carry this object as their source; setters fire only on a real change, and
     * PropertyChangeSupport itself also drops events whose old and new values are equal and
     * non-null.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Registers a new settings listener.
     */
    public synchronized void addListener(PropertyChangeListener l) {
        // Registers in both places: the Vector feeds listenerCount and changeSupport delivers the
        // events; a listener added twice is held twice in the Vector.
        listeners.addElement(l);
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * Deregisters a settings listener.
     */
    public synchronized void removeListener(PropertyChangeListener l) {
        // removeElement drops only the first matching entry from the Vector.
        listeners.removeElement(l);
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * Returns the number of registered property listeners.
     */
    public int listenerCount() {
        // Counts only addListener registrations, not listeners added through
        // addPropertyChangeListener.
        return listeners.size();
    }

    public synchronized void setProperty(String key, String value) {
        // Writes straight to the table without touching any typed field or firing an event; for
        // keys that collectSettings overrides, the field's value replaces this one when
        // mergeChanges compares. A null key or value makes the Hashtable put throw
        // NullPointerException.
        properties.put(key, value);
    }

    public synchronized String getProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * Copies the properties to the given properties object.
     */
    public synchronized void copyPropertiesTo(Properties to) {
        // Entries already in "to" under the same key are overwritten; its other entries are kept.
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
            String prop = (String)e.nextElement();
            to.put(prop, properties.getProperty(prop));
        }
    }

    /**
     * Copies the properties to the given properties object, and
     * converts the keys to lower case.
     */
    public synchronized void copyPropertiesLowerCase(Properties to) {
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
            String prop = (String)e.nextElement();
            // Keys that differ only in case collapse into one entry, and which value survives
            // depends on the enumeration order.
            to.put(prop.toLowerCase(), properties.getProperty(prop));
        }
    }

    /**
     * Last-modified time of marvin.properties seen at the latest load or save; 0 until one of
     * those runs, and mergeChanges compares it with the file's current time.
     */
    private long fileTimestamp = 0;

    public boolean loadSettingsInto(Properties into) {
        try {
            // The time is read before opening, so it is recorded even when the open or read then
            // fails and false is returned; loaded keys overwrite same keys in "into" and leave the
            // others.
            fileTimestamp = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.openInput("marvin.properties");
            try {
                into.load(is);
            } finally {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException se) {
            return false;
        }
    }

    public boolean loadSettings() {
        try {
            // Same steps as loadSettingsInto but into this object's own table; no typed field is
            // read back from it here.
            fileTimestamp = DotfileUtil.lastModified("marvin.properties");
            InputStream is = DotfileUtil.openInput("marvin.properties");
            try {
                properties.load(is);
            } finally {
                is.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException se) {
            return false;
        }
    }

    /**
     * Saves the properties.
     */
    public void saveToFile(String fileName) throws IOException {
        // The name ends up only as the header comment of the written file, as described at
        // saveSettings.
        saveSettings(fileName, false);
    }

    /**
     * Output always goes to marvin.properties; fileName is passed to Properties.store or save as
     * its comments argument, so it is written as a header comment line and not used as a path.
     */
    public void saveSettings(String fileName, boolean preserveTemplates) throws IOException {
        Properties templateProperties = null;
        // With preserveTemplates the file's current content is written back rather than the
        // in-memory table, except for the single key tmpls128 (built from TEMPLATE_COUNT) taken
        // from memory; if the file can't be read, the false from loadSettingsInto is ignored and
        // the table starts empty.
        if (preserveTemplates) {
            templateProperties = new Properties();
            loadSettingsInto(templateProperties); // settings stored in the file
            // take the current template set over the stored one
            String warnKey = "tmpls" + TEMPLATE_COUNT;
            templateProperties.put(warnKey, properties.getProperty(warnKey));
        }

        OutputStream os = DotfileUtil.openOutput("marvin.properties");
        // Use properties.store() if available, else properties.save()
        Class[] params = new Class[]{
            outputStreamClass == null ? (outputStreamClass = classForName("java.io.OutputStream")) : outputStreamClass,
            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
        // Once a method has been invoked successfully the loop returns, so save is never called
        // after store has run.
        String[] methodNames = new String[]{"store", "save"};
        // The same stream goes to whichever method runs; it is closed on success, on a wrapped
        // IOException, or after both names fail.
        Object[] args = new Object[]{os, fileName};

        // Every reflective failure is swallowed and the next name is tried. An IOException raised
        // inside store arrives wrapped in InvocationTargetException and is rethrown to the caller.
        for (int i = 0; i < methodNames.length; i++) {
            try {
                Method method = (propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass)
                        .getMethod(methodNames[i], params);

                if (preserveTemplates) {
                    method.invoke(templateProperties, args);
                } else {
                    method.invoke(properties, args);
                }
                os.close();
                // the panel's own write is not taken for an external change by mergeChanges
                fileTimestamp = DotfileUtil.lastModified("marvin.properties");
                return;
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (IllegalArgumentException iae) {
            } catch (InvocationTargetException ite) {
                if (ite.getTargetException() instanceof IOException) {
                    os.close();
                    throw (IOException)ite.getTargetException();
                }
            }
        }
        // Reached only if neither method could be invoked; the stream is closed with nothing
        // written by this method and fileTimestamp left as it was.
        os.close();
    }

    /**
     * Adds a PropertyChangeListener.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        // Registers with changeSupport only, so this listener receives events but is not counted
        // by listenerCount.
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a PropertyChangeListener.
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    public String getViewColorScheme() {
        return viewColorScheme;
    }

    public synchronized void setViewColorScheme(String s) {
        // Updates field and table only when the name differs; no event is fired for this setting.
        if (viewColorScheme == null || !viewColorScheme.equals(s)) {
            viewColorScheme = s;
            properties.put("viewColorScheme", s);
        }
    }

    public String getSketchColorScheme() {
        return sketchColorScheme;
    }

    public synchronized void setSketchColorScheme(String s) {
        if (sketchColorScheme == null || !sketchColorScheme.equals(s)) {
            sketchColorScheme = s;
            properties.put("sketchColorScheme", s);
        }
    }

    public Color getSketchMolbg() {
        return sketchMolbg;
    }

    public synchronized void setSketchMolbg(Color c) {
        // sketchMolbg starts null, so the first call always stores; the color is kept as "#rrggbb"
        // text through colorToHex, which drops alpha.
        if (sketchMolbg == null || !sketchMolbg.equals(c)) {
            sketchMolbg = c;
            properties.put("sketchMolbg", colorToHex(c));
        }
    }

    public Color getViewMolbg2d() {
        return viewMolbg2d;
    }

    public synchronized void setViewMolbg2d(Color c) {
        if (viewMolbg2d == null || !viewMolbg2d.equals(c)) {
            viewMolbg2d = c;
            properties.put("viewMolbg2d", colorToHex(c));
        }
    }

    public Color getViewMolbg3d() {
        return viewMolbg3d;
    }

    public synchronized void setViewMolbg3d(Color c) {
        if (viewMolbg3d == null || !viewMolbg3d.equals(c)) {
            viewMolbg3d = c;
            properties.put("viewMolbg3d", colorToHex(c));
        }
    }

    public String getSketchImplicitH() {
        return sketchImplicitH;
    }

    public synchronized void setSketchImplicitH(String s) {
        // The returned index is discarded, and the call runs before anything changes, so whatever
        // it throws for s leaves field and table as they were.
        MolPainterCommon.implicitHydrogenModeIndex(s);
        if (sketchImplicitH == null || !sketchImplicitH.equals(s)) {
            sketchImplicitH = s;
            properties.put("sketchImplicitH", s);
        }
    }

    public String getViewImplicitH() {
        return viewImplicitH;
    }

    public synchronized void setViewImplicitH(String s) {
        // Same check as in setSketchImplicitH.
        MolPainterCommon.implicitHydrogenModeIndex(s);
        if (viewImplicitH == null || !viewImplicitH.equals(s)) {
            viewImplicitH = s;
            properties.put("viewImplicitH", s);
        }
    }

    public boolean isViewExplicitH() {
        return viewExplicitH;
    }

    public synchronized void setViewExplicitH(boolean explicitH) {
        if (viewExplicitH != explicitH) {
            viewExplicitH = explicitH;
            // Stored as "on"/"off", unlike the other booleans here, which use "true"/"false".
            properties.put("viewExplicitH", explicitH ? "on" : "off");
        }
    }

    public String getViewAnyBond() {
        return viewAnyBond;
    }

    public synchronized void setViewAnyBond(String s) {
        // anyBondStyleBits packs the line style index at bit 21 and up, so the shift gives an
        // anyBondStyleNames index (bits 2 << 21 give index 2). The stored name comes from that
        // table, not the caller's spelling. Any bit set above the style field would push the index
        // out of range.
        if (!viewAnyBond.equals(s)) {
            // ensure that property is correct
            int i = MolPainterCommon.anyBondStyleBits(s);
            i = i >> 21;
            s = anyBondStyleNames[i];

            viewAnyBond = s;
            properties.put("viewAnyBond", s);
        }
    }

    public String getSketchAnyBond() {
        return sketchAnyBond;
    }

    public synchronized void setSketchAnyBond(String s) {
        if (!sketchAnyBond.equals(s)) {
            // ensure that property is correct
            int i = MolPainterCommon.anyBondStyleBits(s);
            i = i >> 21;
            s = anyBondStyleNames[i];

            sketchAnyBond = s;
            properties.put("sketchAnyBond", s);
        }
    }

    public String getDownWedge() {
        return downWedge;
    }

    public synchronized void setDownWedge(String s) {
        String old = downWedge;
        if (!s.equals(old)) {
            downWedge = s;
            properties.put("downWedge", s);
            // The event fires after both field and table are updated, so a listener that calls the
            // getter sees the new value.
            changeSupport.firePropertyChange("downWedge", old, s);
        }
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public synchronized void setBondDraggedAlong(boolean b) {
        boolean old = bondDraggedAlong;
        if (old != b) {
            bondDraggedAlong = b;
            properties.put("bondDraggedAlong", String.valueOf(b));
            // Booleans are boxed for the event; the table gets "true" or "false".
            changeSupport.firePropertyChange("bondDraggedAlong", new Boolean(old), new Boolean(b));
        }
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public synchronized void setValenceErrorVisible(boolean b) {
        boolean old = valenceErrorVisible;
        if (old != b) {
            valenceErrorVisible = b;
            properties.put("valenceErrorVisible", String.valueOf(b));
            changeSupport.firePropertyChange("valenceErrorVisible", new Boolean(old), new Boolean(b));
        }
    }

    public boolean isReactionErrorVisible() {
        return reactionErrorVisible;
    }

    public synchronized void setReactionErrorVisible(boolean b) {
        boolean old = reactionErrorVisible;
        if (old != b) {
            reactionErrorVisible = b;
            properties.put("reactionErrorVisible", String.valueOf(b));
            changeSupport.firePropertyChange("reactionErrorVisible", new Boolean(old), new Boolean(b));
        }
    }

    public String getSketchRendering() {
        return sketchRendering;
    }

    public synchronized void setSketchRendering(String s) {
        // ensure that mode is correct
        MolPainterCommon.renderingModeBits(s);

        // renderingModeBits ran before this with its result discarded, so whatever it throws for s
        // leaves the mode unchanged.
        String old = sketchRendering;
        if (!s.equals(old)) {
            sketchRendering = s;
            properties.put("sketchRendering", s);
            changeSupport.firePropertyChange("sketchRendering", old, s);
        }
    }

    public String getViewRendering2d() {
        return viewRendering2d;
    }

    public synchronized void setViewRendering2d(String s) {
        // ensure that mode is correct
        MolPainterCommon.renderingModeBits(s);

        String old = viewRendering2d;
        if (!s.equals(old)) {
            viewRendering2d = s;
            properties.put("viewRendering2d", s);
            changeSupport.firePropertyChange("viewRendering2d", old, s);
        }
    }

    public String getViewRendering3d() {
        return viewRendering3d;
    }

    public synchronized void setViewRendering3d(String s) {
        // ensure that mode is correct
        MolPainterCommon.renderingModeBits(s);

        String old = viewRendering3d;
        if (!s.equals(old)) {
            viewRendering3d = s;
            properties.put("viewRendering3d", s);
            changeSupport.firePropertyChange("viewRendering3d", old, s);
        }
    }

    public String getViewNavmode2d() {
        return viewNavmode2d;
    }

    public synchronized void setViewNavmode2d(String s) {
        // No check is made on the mode name; any non-null string is stored.
        String old = viewNavmode2d;
        if (!s.equals(old)) {
            viewNavmode2d = s;
            properties.put("viewNavmode2d", s);
            changeSupport.firePropertyChange("viewNavmode2d", old, s);
        }
    }

    public String getViewNavmode3d() {
        return viewNavmode3d;
    }

    public synchronized void setViewNavmode3d(String s) {
        String old = viewNavmode3d;
        if (!s.equals(old)) {
            viewNavmode3d = s;
            properties.put("viewNavmode3d", s);
            changeSupport.firePropertyChange("viewNavmode3d", old, s);
        }
    }

    public String getClean2dOpts() {
        return clean2dOpts;
    }

    public synchronized void setClean2dOpts(String s) {
        // A null argument is ignored. The value is not written to properties and collectSettings
        // leaves it out, so saveSettings and mergeChanges never carry it.
        if (s != null && !s.equals(clean2dOpts)) {
            String old = clean2dOpts;
            clean2dOpts = s;
            changeSupport.firePropertyChange("clean2dOpts", old, s);
        }
    }

    public String getClean3dOpts() {
        return clean3dOpts;
    }

    public synchronized void setClean3dOpts(String s) {
        // O0 and OD are translated to the S{...} form before comparing, so setClean3dOpts("OD")
        // while clean3dOpts is "S{fine}" changes nothing and fires no event.
        if (s != null && s.equals("O0")) {
            s = "S{fast}";
        } else if (s != null && s.equals("OD")) {
            s = "S{fine}";
        }
        // Like clean2dOpts, kept only in the field and never in the table.
        if (s != null && !s.equals(clean3dOpts)) {
            String old = clean3dOpts;
            clean3dOpts = s;
            changeSupport.firePropertyChange("clean3dOpts", old, s);
        }
    }

    public Font getAtomFont() {
        return atomFont;
    }

    public void setAtomFont(Font f) {
        Font old = atomFont;
        // Not synchronized, unlike the setters above; the table keeps only the font family, so
        // style and size are not saved.
        if (!f.equals(old)) {
            atomFont = f;
            properties.put("atomFont", GraphicsUtil.getFontFamily(f));
            changeSupport.firePropertyChange("atomFont", old, f);
        }
    }

    public double getAtomSize() {
        return atomSize;
    }

    public void setAtomSize(double d) {
        Double oldD = new Double(atomSize);
        // The != test treats 0.0 and -0.0 as equal and NaN as always changed, so
        // setAtomSize(Double.NaN) rewrites the table on every call, while the event is dropped by
        // PropertyChangeSupport because Double.equals counts two NaNs as equal.
        if (d != atomSize) {
            atomSize = d;
            // The key is the lower-case "atomsize", which collectSettings uses as well.
            properties.put("atomsize", String.valueOf(d));
            changeSupport.firePropertyChange("atomsize", oldD, new Double(d));
        }
    }

    // 3D options

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double d) {
        // Same pattern as setAtomSize: the old value is boxed before the field changes so the
        // event carries both.
        Double oldD = new Double(wireThickness);
        if (d != wireThickness) {
            wireThickness = d;
            properties.put("wireThickness", String.valueOf(d));
            changeSupport.firePropertyChange("wireThickness", oldD, new Double(d));
        }
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double d) {
        Double oldD = new Double(stickThickness);
        if (d != stickThickness) {
            stickThickness = d;
            properties.put("stickThickness", String.valueOf(d));
            changeSupport.firePropertyChange("stickThickness", oldD, new Double(d));
        }
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double d) {
        Double oldD = new Double(ballRadius);
        if (d != ballRadius) {
            ballRadius = d;
            properties.put("ballRadius", String.valueOf(d));
            changeSupport.firePropertyChange("ballRadius", oldD, new Double(d));
        }
    }

    // arrows

    public double getSketchArrowHeadLength() {
        return sketchArrowHeadLength;
    }

    public void setSketchArrowHeadLength(double d) {
        Double oldD = new Double(sketchArrowHeadLength);
        if (d != sketchArrowHeadLength) {
            sketchArrowHeadLength = d;
            properties.put("sketchArrowHeadLength", String.valueOf(d));
            changeSupport.firePropertyChange("sketchArrowHeadLength", oldD, new Double(d));
        }
    }

    public double getSketchArrowHeadWidth() {
        return sketchArrowHeadWidth;
    }

    public void setSketchArrowHeadWidth(double d) {
        Double oldD = new Double(sketchArrowHeadWidth);
        if (d != sketchArrowHeadWidth) {
            sketchArrowHeadWidth = d;
            properties.put("sketchArrowHeadWidth", String.valueOf(d));
            changeSupport.firePropertyChange("sketchArrowHeadWidth", oldD, new Double(d));
        }
    }

    public double getSketchArrowTailLength() {
        return sketchArrowTailLength;
    }

    public void setSketchArrowTailLength(double d) {
        Double oldD = new Double(sketchArrowTailLength);
        if (d != sketchArrowTailLength) {
            sketchArrowTailLength = d;
            properties.put("sketchArrowTailLength", String.valueOf(d));
            changeSupport.firePropertyChange("sketchArrowTailLength", oldD, new Double(d));
        }
    }

    public double getSketchArrowTailWidth() {
        return sketchArrowTailWidth;
    }

    public void setSketchArrowTailWidth(double d) {
        Double oldD = new Double(sketchArrowTailWidth);
        if (d != sketchArrowTailWidth) {
            sketchArrowTailWidth = d;
            properties.put("sketchArrowTailWidth", String.valueOf(d));
            changeSupport.firePropertyChange("sketchArrowTailWidth", oldD, new Double(d));
        }
    }

    /////////////////////////////////////////////////////////////////////////

    /**
     * Converts a color to a "#rrggbb" string.
     */
    public static String colorToHex(Color c) {
        // Packs the three channels into 24 bits and ignores alpha. Example: Color(0, 0, 10) gives
        // i = 10, hex "a", padded to "000000a", and the last six characters give "#00000a"; digits
        // come out lower case.
        int i = c.getRed() << 16 | c.getGreen() << 8 | c.getBlue();
        String s = "000000" + Integer.toString(i, 16);
        return "#" + s.substring(s.length() - 6, s.length());
    }

    /**
     * Starts from a clone so the overrides below leave the stored properties untouched. The typed
     * fields win over same-named keys. Keys with no override here (sketchAnyBond, arrow sizes)
     * keep whatever value properties holds. sketchMolbg starts null and is overridden only once
     * it has been set.
     */
    private Properties collectSettings() {
        Properties newTmplSet = (Properties)properties.clone();

        newTmplSet.put("sketchColorScheme", sketchColorScheme);
        newTmplSet.put("viewColorScheme", viewColorScheme);
        if (sketchMolbg != null) {
            newTmplSet.put("sketchMolbg", colorToHex(sketchMolbg));
        }
        newTmplSet.put("viewMolbg2d", colorToHex(viewMolbg2d));
        newTmplSet.put("viewMolbg3d", colorToHex(viewMolbg3d));

        newTmplSet.put("bondDraggedAlong", String.valueOf(bondDraggedAlong));
        newTmplSet.put("valenceErrorVisible", String.valueOf(valenceErrorVisible));
        newTmplSet.put("reactionErrorVisible", String.valueOf(reactionErrorVisible));

        newTmplSet.put("sketchImplicitH", sketchImplicitH);
        newTmplSet.put("viewImplicitH", viewImplicitH);
        newTmplSet.put("viewExplicitH", viewExplicitH ? "on" : "off");
        newTmplSet.put("viewAnyBond", viewAnyBond);

        newTmplSet.put("downWedge", downWedge);

        newTmplSet.put("sketchRendering", sketchRendering);
        newTmplSet.put("viewRendering2d", viewRendering2d);
        newTmplSet.put("viewRendering3d", viewRendering3d);

        // Only the family is put here, matching what setAtomFont stores, so the comparison ignores
        // style and size.
        newTmplSet.put("atomFont", GraphicsUtil.getFontFamily(atomFont));
        newTmplSet.put("atomsize", String.valueOf(atomSize));
        newTmplSet.put("wireThickness", String.valueOf(wireThickness));
        newTmplSet.put("stickThickness", String.valueOf(stickThickness));
        newTmplSet.put("ballRadius", String.valueOf(ballRadius));
        return newTmplSet;
    }

    /**
     * Compares the current settings with the settings stored in the file.
     *
     * @param newProperties receives the settings read from the file
     * @param changes       receives the keys changed in the file, in display order
     * @return              true if the settings should be saved
     */
    public boolean mergeChanges(Properties newProperties, Vector changes) {
        // Read before the file is opened; compared with fileTimestamp further down.
        long newFileTimestamp = DotfileUtil.lastModified("marvin.properties");

        try {
            InputStream is = DotfileUtil.openInput("marvin.properties");
            try {
                // load adds to whatever newProperties already holds, so entries the caller passed
                // in take part in the comparisons below.
                newProperties.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // settings file is not found, so we should store the properties
            return true;
        } catch (SecurityException e) {
            // Access denied while reading the file: report that nothing needs saving.
            return false;
        }

        if (newProperties == null) {
            // store properties
            return true;
        }

        // Despite its name, theSame becomes true at the first collected key that is missing from
        // the file or holds a different string there, and that is what makes the method return
        // true; keys present only in the file do not count in this loop.
        boolean theSame = false;
        Properties newTmplSet = collectSettings();
        for (Enumeration e = newTmplSet.keys(); e.hasMoreElements(); ) {
            String keyOld = (String)e.nextElement();

            String oldProp = newTmplSet.getProperty(keyOld);
            String newProp = newProperties.getProperty(keyOld);

            if (newProp == null || !oldProp.equals(newProp)) {
                theSame = true;
                break;
            }
        }

        if (!theSame) {
            return false; // no changes - don't store properties
        }

        // Changed keys are listed only when the file's time differs from the one seen at the last
        // load or save; right after this object's own save the times match, so changes stays empty
        // even though true is still returned.
        if (newFileTimestamp != fileTimestamp) {
            for (Enumeration e = newProperties.keys(); e.hasMoreElements(); ) {
                String keyOld = (String)e.nextElement();

                String oldProp = newTmplSet.getProperty(keyOld);
                String newProp = newProperties.getProperty(keyOld);

                // Here the file's keys drive the loop, so keys the current settings lack are
                // reported too. Example: the file holds atomsize=0.5 while atomSize is 0.4, the
                // strings differ, and "atomsize" is inserted into changes by rank.
                if (oldProp == null || !oldProp.equals(newProp)) {
                    insertByOrder(changes, keyOld);
                }
            }
        }

        return true;
    }

    /**
     * Insertion in ascending order.
     */
    private static void insertByOrder(Vector changes, String p) {
        // Keys absent from orderIndex rank last with Integer.MAX_VALUE.
        Integer io = (Integer)orderIndex.get(p);
        int order = io == null ? Integer.MAX_VALUE : io.intValue();

        for (int i = 0; i < changes.size(); ++i) {
            io = (Integer)orderIndex.get((String)changes.elementAt(i));
            int other = io == null ? Integer.MAX_VALUE : io.intValue();

            // Strict < keeps equal ranks in arrival order. Example with order "a, b, c": inserting
            // b into [a, c] passes a (1 < 0 is false), stops at c (1 < 2) and gives [a, b, c];
            // unranked keys always append at the end.
            if (order < other) {
                changes.insertElementAt(p, i);
                return;
            }
        }
        changes.addElement(p);
    }

    /////////////////////////////////////////////////////////////////////////

    public static final double DEFAULT_SCALE_LARGE = 0.6;
    public static final double DEFAULT_SCALE_SMALL = 0.4;

    /**
     * Maps each option key to its position in the bundle's order list; filled once by the static
     * initializer and only read afterwards.
     */
    private static Hashtable orderIndex = new Hashtable();

    /**
     * Loaded once under the class's own name with an empty locale; getLocalizedString reads from
     * it.
     */
    private static ResourceBundle bundle;
    /**
     * Forms the key tmpls128 that saveSettings carries over from memory when preserving templates.
     */
    public static final int TEMPLATE_COUNT = 128;

    /**
     * Lazily filled caches for classForName; each is set on first use and reused after that.
     */
    static Class userSettingsClass, outputStreamClass, stringClass, propertiesClass;

    static {
        try {
            // The base name is this class's full name, so the bundle is looked up as
            // UserSettings.properties in this package; a missing bundle or missing order key ends
            // the whole process through System.exit(1).
            bundle = ResourceBundle.getBundle((userSettingsClass == null ? (userSettingsClass = classForName("beldetia.marvin.common.UserSettings")) : userSettingsClass).getName(), new Locale("", ""));

            // initialize order index
            String order = bundle.getString("order");
            int i = 0;
            // Tokens are split on commas and spaces and numbered from 0 in list order; a repeated
            // token keeps its last position.
            for (StringTokenizer st = new StringTokenizer(order, ", "); st.hasMoreTokens();) {
                String token = st.nextToken();
                orderIndex.put(token, new Integer(i++));
            }
        } catch (MissingResourceException e) {
            System.err.println("UserSettings.properties not found");
            System.exit(1);
        }
    }

    /**
     * Localize a String using its ResourceBundle.
     */
    public static String getLocalizedString(String s, String language) {
        String v = null;
        if (language != null) {
            try {
                // The language-specific key comes first, then the plain key, then s itself.
                // Example: getLocalizedString("atomsize", "de") looks up "atomsize.de", then
                // "atomsize", and returns "atomsize" if neither exists.
                v = bundle.getString(s + "." + language);
            } catch (MissingResourceException e) {
            }
        }
        if (v == null) {
            try {
                v = bundle.getString(s);
            } catch (MissingResourceException e) {
            }
        }
        return v != null ? v : s;
    }


    // loads a class by name, turning a missing class into an error
    static Class classForName(String s) {
        try {
            // The checked ClassNotFoundException becomes an Error, so the field expressions and
            // static initializer that call this need no try block.
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
