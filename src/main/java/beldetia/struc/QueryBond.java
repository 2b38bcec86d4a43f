/*
 * A bond that can carry a query string alongside the ordinary bond data. Copying and cloning keep
 * the string, and equality checks compare it after the inherited bond properties. Because the
 * field is transient, the custom writeObject and readObject methods store it with a version byte
 * and a presence flag.
 */
package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A bond carrying an optional query string.
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = -5025485107616067648L;
    private transient String querystr = null;

    public QueryBond(MolAtom atom1, MolAtom atom2) {
        this(atom1, atom2, null);
    }

    public QueryBond(MolAtom atom1, MolAtom atom2, String queryStr) {
        super(atom1, atom2, 0);
        querystr = queryStr;
    }

    public QueryBond(QueryBond oldBond) {
        super(oldBond);
        querystr = oldBond.querystr;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String querystr) {
        // An empty string is stored as null, so "" and null count as the same query in
        // haveEqualProperties.
        this.querystr = querystr!=null && querystr.length()!=0 ? querystr : null;
    }

    public boolean haveEqualProperties(CEdge edge) {
        if (!(edge instanceof QueryBond) || !super.haveEqualProperties(edge)) {
            return false;
        }

        QueryBond b2 = (QueryBond)edge;
        // Equal only if both strings are null, or both are non-null and equal by content.
        return querystr == null && b2.querystr == null || querystr != null && b2.querystr != null && querystr.equals(b2.querystr);
    }

    public Object clone() {
        return new QueryBond(this);
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
	// The version byte written here is 0, and readObject rejects anything above 0.
	s.writeByte(0);
	int flags = 0;
	if(querystr != null)
	    flags |= 1;
        s.writeByte(flags);

        // Bit 1 of the flags marks that a query string follows; when the bit is clear nothing more
        // is written.
        if( (flags & 1) != 0 ) {
	    s.writeObject(querystr);
	}
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException{
	byte version = s.readByte();
	// A stream whose version is above 0 fails here instead of being read in a format this code
	// does not know.
	if(version > 0)
	    throw new IOException("Cannot deserialize QueryBond with future version ("+version+")");

        int flags = s.readByte();
	if( (flags & 1) != 0 ) {
	    querystr = (String)s.readObject();
	}
    }
}
