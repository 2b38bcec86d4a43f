/*
 * Holds a named data field attached to a structure group: field name, type, units, query code and
 * operator, display limits, a list of text lines and a label offset. The lines live in a Vector;
 * setData splits a string at '\n', getData joins them back, and getLineOnScreen and getSubscript
 * render them with truncation and prefixes. The label offset is measured either from the
 * coordinate origin or from the mean position of the member atoms, as absolutePlacement decides,
 * and getAbsoluteXY and setAbsoluteXY convert between the two. Every instance field except
 * lineBuffer is transient and is carried by hand through writeObject and readObject behind a
 * leading version byte.
 */
package beldetia.struc.sgroup;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class DataSgroup extends Sgroup {

    private static final long serialVersionUID = -3132191586564122343L;

    /**
     * Data type for the field, not formatted. This is the default.
     */
    public static final int DT_UNSPEC = 0;
    /**
     * Data type for the field, formatted parameter. It should be a
     * valid format descriptor.
     */
    public static final int DT_FORMATTED = 1;
    /**
     * Data type for the field, numeric.
     */
    public static final int DT_NUMERIC = 2;
    /**
     * Data type for the field, character.
     */
    public static final int DT_TEXT = 3;

    /**
     * Default serialization skips these transient fields, so a field added here must also be
     * written in writeObject and read back in readObject at the same position.
     */
    private transient String fieldName;
    private transient int fieldType;
    private transient String units;
    private transient String queryCode;
    private transient String queryOp;
    private transient double offsetX;
    private transient double offsetY;
    private transient boolean dataDetached = true;
    private transient boolean unitDisplayed = false;
    private transient boolean absolutePlacement = true;
    private transient int displayedChars;
    private transient int displayedLines;
    /**
     * A space means no tag, and getLineOnScreen adds the "tag=" prefix only when the tag is not a
     * space.
     */
    private transient char tag = ' ';
    private transient int pos;
    /**
     * Holds String lines. It is null right after deserialization until readObject rebuilds it
     * through setData.
     */
    private transient Vector dataLines;
    /**
     * Scratch buffer reused by getLineOnScreen and created on first use there. It is cleared on
     * each call, and the caller receives a String built from it.
     */
    private StringBuffer lineBuffer;


    public DataSgroup(Molecule parent) {
        super(parent, 10);
        // Starts empty, so getData returns "" and getSubscript shows "n/a" until data is set.
        dataLines = new Vector();
    }

    public DataSgroup(DataSgroup source, Molecule parent, Sgroup parentsgroup) {
        super(source, parent, parentsgroup);
        fieldName = source.fieldName;
        fieldType = source.fieldType;
        units = source.units;
        queryCode = source.queryCode;
        queryOp = source.queryOp;

        offsetX = source.offsetX;
        offsetY = source.offsetY;

        dataDetached = source.dataDetached;
        unitDisplayed = source.unitDisplayed;
        absolutePlacement = source.absolutePlacement;
        displayedChars = source.displayedChars;
        displayedLines = source.displayedLines;

        tag = source.tag;
        pos = source.pos;

        // The copy gets its own Vector holding the same line strings. Line edits or setData through
        // either object do not show in the other.
        dataLines = new Vector(source.dataLines);
    }

    public Sgroup cloneSgroup(Molecule newparent, Sgroup newparentsgroup) {
        return new DataSgroup(this, newparent, newparentsgroup);
    }

    /**
     * returns the field name of the data sgroup
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * sets the field name of the data sgroup to fieldName
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * returns the field type of the data sgroup
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * sets the field type of the data sgroup to fieldType
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * sets the field type of the data sgroup from its one-letter code
     */
    public void setFieldType(String fType) {
        // A null or unrecognised code, including any code meant for DT_UNSPEC, leaves fieldType
        // unchanged.
        if (fType != null) {
            if (fType.equals("F")) {
                setFieldType(DT_FORMATTED);
            } else if (fType.equals("T")) {
                setFieldType(DT_TEXT);
            } else if (fType.equals("N")) {
                setFieldType(DT_NUMERIC);
            }
        }
    }

    /**
     * returns the dimension of the field data
     */
    public String getUnits() {
        return units;
    }

    /**
     * sets the dimension of the field data to units
     */
    public void setUnits(String units) {
        this.units = units;
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String queryCode) {
        this.queryCode = queryCode;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String queryOp) {
        this.queryOp = queryOp;
    }

    public double getX() {
        return offsetX;
    }

    public void setX(double x) {
        offsetX = x;
    }

    public double getY() {
        return offsetY;
    }

    public void setY(double y) {
        offsetY = y;
    }

    /**
     * Sets data position independently of the object's location.
     */
    public void setAbsoluteXY(DPoint3 p) {
        setAbsoluteXY(p.x, p.y);
    }

    /**
     * Sets data position independently of the object's location.
     */
    public void setAbsoluteXY(double x, double y) {
        // Any absolute placement marks the data as detached. In relative mode the atoms' mean is
        // subtracted: with a mean of (2,3) and a point of (5,5) the offset becomes (3,2), and
        // getAbsoluteXY adds the mean back to give (5,5).
        dataDetached = true;
        if (absolutePlacement) {
            offsetX = x;
            offsetY = y;
        } else {
            DPoint3 xy = new DPoint3();
            getPlacementOrigin(xy);
            offsetX = x - xy.x;
            offsetY = y - xy.y;
        }
    }

    /**
     * Returns the datafields absolute location.
     */
    public DPoint3 getAbsoluteXY() {
        DPoint3 output = new DPoint3();
        getPlacementOrigin(output);

        output.x += offsetX;
        output.y += offsetY;
        return output;
    }

    /**
     * Fills output with the point that offsetX/offsetY are measured from, which is (0,0,0) in
     * absolute mode and the atoms' mean otherwise.
     */
    public void getPlacementOrigin(DPoint3 output) {
        if (isAbsolutePlacement()) {
            // the placement is relative to the origin
            output.z = 0;
            output.y = 0;
            output.x = 0;
        } else {
            // the placement is relative to the sgroup position
            getObjectsMiddle(output);
        }
    }

    public void getObjectsMiddle(DPoint3 output) {
        output.z = 0;
        output.y = 0;
        output.x = 0;

        // Averages x and y over the member atoms; for atoms at (0,0) and (2,4) the result is
        // (1,2). With no atoms the division is skipped and the result stays (0,0,0); z is always
        // 0.
        int ap = getAtomCount();
        for (int i = 0; i < ap; ++i) {
            MolAtom ma = getAtom(i);
            output.x += ma.getX();
            output.y += ma.getY();
        }
        if (ap != 0) {
            output.x /= ap;
            output.y /= ap;
        }
        return;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    public void setDisplayedChars(int x) {
        displayedChars = x;
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(int x) {
        displayedLines = x;
    }

    /**
     * returns the tag of the data sgroup
     */
    public char getTag() {
        return tag;
    }

    /**
     * sets the tag of the data sgroup to tag
     */
    public void setTag(char tag) {
        this.tag = tag;
    }

    /**
     * returns the position of the data sgroup
     */
    public int getPos() {
        return pos;
    }

    /**
     * sets the position of the data sgroup to the specified value
     */
    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Returns the data lines joined into one single string.
     */
    public String getData() {
        return joinLines(dataLines);
    }

    /**
     * A single line is returned as is; with two or more, each line is followed by '\n' and the
     * last one is removed, so ["a","b"] gives "a\nb". The capacity of 50 characters per line only
     * sizes the buffer.
     */
    private String joinLines(Vector xx) {
        if (xx.size() == 0)
            return "";
        else if (xx.size() == 1)
            return (String) xx.elementAt(0);
        else {
            StringBuffer buftmp = new StringBuffer(xx.size() * 50);
            for (int i = 0; i < xx.size(); ++i) {
                buftmp.append((String) xx.elementAt(i));
                buftmp.append('\n');
            }
            buftmp.setLength(buftmp.length() - 1);
            return buftmp.toString();
        }
    }

    /**
     * Sets the data from one single string, split into lines at '\n'.
     */
    public void setData(String data) {
        parseData(data);
    }

    /**
     * Data must not be null, and the old lines are cleared before it is read. The text after the
     * last '\n' is always added, so the result has one more line than there are newlines: "a\nb"
     * gives ["a","b"], "a\n" gives ["a",""], and "" gives one empty line.
     */
    private void parseData(String data) {
        // Needed because readObject calls setData while the transient Vector is still null.
        if (dataLines == null)
            dataLines = new Vector();
        else
            dataLines.removeAllElements();

        int pos0 = 0;
        int pos = data.indexOf('\n', pos0);

        while (pos != -1) {
            dataLines.addElement(data.substring(pos0, pos));
            pos0 = pos + 1;
            pos = data.indexOf('\n', pos0);
        }
        int sl = data.length();
        dataLines.addElement(data.substring(pos0, sl));
        return;
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    /**
     * An index outside 0..getDataLineCount()-1 throws from the Vector; setDataLine cannot append,
     * so addDataLine must be used for that.
     */
    public String getDataLine(int lineIndex) {
        return (String) dataLines.elementAt(lineIndex);
    }

    public void setDataLine(int lineIndex, String data) {
        dataLines.setElementAt(data, lineIndex);
    }

    public void addDataLine(String data) {
        dataLines.addElement(data);
    }

    /**
     * Returns the line after the process set by setDisplayedLines(int) and
     * setDisplayedChars(int) methods.
     */
    public String getLineOnScreen(int lineIndex) {
        if (lineBuffer == null) {
            lineBuffer = new StringBuffer(300);
        }

        int lc = getDataLineCount();
        int dpl = getDisplayedLines();
        boolean truncatedX = false;
        boolean truncatedY = false;

        lineBuffer.setLength(0);

        // An index past the last line gives an empty string rather than an exception.
        if (getDataLineCount() <= lineIndex) {
            return lineBuffer.toString();
        }
        lineBuffer.append(getDataLine(lineIndex));

        // A displayedLines of 0 means no limit. Lines past the limit are still returned, and the
        // limit only picks which line receives the trailing "...".
        if (dpl != 0 && lc > dpl) {
            lc = dpl;
            truncatedY = true;
        }

        // A displayedChars of 0 means no width limit. The cut applies to the raw line before any
        // prefix or unit is added, so those do not count toward the width.
        if (getDisplayedChars() != 0 && lineBuffer.length() > getDisplayedChars()) {
            lineBuffer.setLength(getDisplayedChars());
            lineBuffer.append("...");
            truncatedX = true;
        }

        if (lineIndex == 0) { // put additional info
            char tagtmp = getTag();
            if (tagtmp != ' ') {
                lineBuffer.insert(0, '=');
                lineBuffer.insert(0, tagtmp);
            }
            String query_op = getQueryOp();
            if (query_op != null) {
                lineBuffer.insert(0, ' ');
                lineBuffer.insert(0, query_op);
            }
            String units = getUnits();
            if (isUnitDisplayed() && units != null) {
                lineBuffer.append(' ');
                lineBuffer.append(units);
            }
        }
        if (lineIndex == (lc - 1)) {
            // A width-truncated last line already ends in "..." and does not get a second one.
            if (truncatedY && !truncatedX) {
                lineBuffer.append("...");
            }
        }
        return lineBuffer.toString();
    }

    public boolean hasBrackets() {
        return true;
    }

    /**
     * With field "pH" and lines ["7","8"] this gives "pH = 7..."; with operator ">" and the single
     * line "7" it gives "pH > 7". A null fieldName is appended by StringBuffer as "null".
     */
    public String getSubscript() {
        String data;

        if (dataLines.size() == 0) {
            data = "n/a";
        } else if (dataLines.size() == 1) {
            data = (String) dataLines.elementAt(0);
        } else {
            data = new StringBuffer().append(dataLines.elementAt(0)).append("...").toString();
        }
        if (queryOp != null) {
            return new StringBuffer().append(fieldName).append(" ").append(queryOp).
                    append(" ").append(data).toString();
        } else {
            return new StringBuffer().append(fieldName).append(" = ").append(data).toString();
        }
    }

    /**
     * the transformation affects the sgroup offset
     */
    protected void transformByParent(CTransform3D ct, boolean onlyChemicalChanges) {
        // Only the label offset is passed through the transform, as a point with z set to 0; the
        // resulting z is discarded.
        DPoint3 xyz = new DPoint3();

        xyz.x = getX();
        xyz.y = getY();
        xyz.z = 0;
        ct.transform(xyz);

        setX(xyz.x);
        setY(xyz.y);
    }

    // ---------------------------- Serialization ----------------------------

    private void writeObject(ObjectOutputStream _s) throws IOException {
        // The version byte is 0, and readObject rejects any larger value. The fields must be read
        // back in exactly this order. The lines travel as one joined string, so an empty line list
        // returns as a single empty line.
        _s.writeByte(0);
        _s.writeBoolean(absolutePlacement);
        _s.writeObject(getData());
        _s.writeBoolean(dataDetached);
        _s.writeInt(displayedChars);
        _s.writeInt(displayedLines);
        _s.writeObject(fieldName);
        _s.writeInt(fieldType);
        _s.writeInt(pos);
        _s.writeObject(queryCode);
        _s.writeObject(queryOp);
        _s.writeChar(tag);
        _s.writeBoolean(unitDisplayed);
        _s.writeObject(units);
        _s.writeDouble(offsetX);
        _s.writeDouble(offsetY);
    }

    private void readObject(ObjectInputStream _s) throws ClassNotFoundException, IOException {
        int _v = _s.readByte();
        if (_v > 0) {
            throw new IOException("Cannot deserialize data Sgroup with future version (" + _v + ")");
        }

        absolutePlacement = _s.readBoolean();
        // Goes through setData so that the lines are split again and the null Vector is created.
        setData((String) _s.readObject());
        dataDetached = _s.readBoolean();
        displayedChars = _s.readInt();
        displayedLines = _s.readInt();
        fieldName = (String) _s.readObject();
        fieldType = _s.readInt();
        pos = _s.readInt();
        queryCode = (String) _s.readObject();
        queryOp = (String) _s.readObject();
        tag = _s.readChar();
        unitDisplayed = _s.readBoolean();
        units = (String) _s.readObject();
        offsetX = _s.readDouble();
        offsetY = _s.readDouble();
    }

}
