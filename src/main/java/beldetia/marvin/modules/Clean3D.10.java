package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Clean3D extends MarvinModule implements CallbackIface
{
    public static class CleanParams implements Cloneable
    {
        int defaultLimit = 50;
        int fragMultiRingBeforeClose = 50;
        int fragMultiRing = 50;
        int fragMultiChain = 20;
        boolean acceptStereoNok = false;

        /**
         * A failed clone yields null rather than an exception. Every field is a primitive, so the
         * copy shares nothing with the source.
         */
        public Object clone()
        {
            try {
                Object ret = super.clone();
                return ret;
            } catch (Exception ex) {
                return null;
            }
        }

        public void dump(debugPrintout out)
        {
            out.printBold("CleanParams:");
            out.println("FRAGMULTI CHAIN: " + fragMultiChain);
            out.println("FRAGMULTI RING: " + fragMultiRing);
            out.println("FRAGMULTI RING before close: " + fragMultiRingBeforeClose);
            out.println("Accept stereo NOK: " + acceptStereoNok);
        }
    }

    /**
     * Unknown commands, and "refillgrinvcc", return null. "getgrinvcc" returns null when no
     * ConformerInfo is stored.
     */
    public Object callback(String command, Object o)
    {
        if (command.equals("calcConformers")) {
            return calcConformers((Molecule) o);
        } else if (command.equals("refillgrinvcc")) {
            Molecule mol = (Molecule) o;
            Object info = mol.getPropertyObject("conformerinfo");
            if (info instanceof ConformerInfo) {
                ConformerInfo cinfo = (ConformerInfo) info;
                cinfo.storeGrinvCC(mol);
            }
        } else if (command.equals("gethelpstring")) {
            return getHelpMessage(new CleanParams());
        } else if (command.equals("getgrinvcc")) {
            Object info = ((Molecule) o).getPropertyObject("conformerinfo");
            if (info instanceof ConformerInfo) {
                ConformerInfo cinfo = (ConformerInfo) info;
                return new Long(cinfo.getGrinvCC());
            }
        }
        return null;
    }

    /**
     * Clears all three conformer properties together, so a later calcConformers finds no cache.
     */
    public static void invalidateConformerInfo(Molecule mol)
    {
        mol.setPropertyObject("conformerinfo", null);
        mol.setPropertyObject("conformerinfoenergy", null);
        mol.setPropertyObject("conformerinfogrinvcc", null);
    }

    public static Molecule[] calcConformers(Molecule mol)
    {
        Object info = mol.getPropertyObject("conformerinfo");
        if (info instanceof ConformerInfo) {
            ConformerInfo cinfo = (ConformerInfo) info;
            // A grinvCC mismatch means the molecule changed since the conformers were stored, so
            // the cache is discarded and the caller gets null, as it does when no cache exists.
            if (mol.getGrinvCC() != cinfo.grinvCC) {
                invalidateConformerInfo(mol);
                return null;
            } else {
                Molecule[] ret = new Molecule[cinfo.conformerCount];
                for (int i = 0; i < cinfo.conformerCount; i++) {
                    MDocument doc = mol.getDocument();
                    // Each conformer clones the whole document when there is one, so the result
                    // keeps its document context. Without a document, the molecule alone is
                    // cloned.
                    Molecule nm = (doc != null) ? (Molecule) ((MDocument) doc.clone()).getMainMoleculeGraph() : (Molecule) mol.clone();
                    // Energies are attached only when the array covers every conformer; otherwise
                    // no conformer gets one.
                    if ((cinfo.energies != null) && (cinfo.energies.length >= cinfo.conformerCount)) nm.setPropertyObject("conformerinfoenergy", new Double(cinfo.energies[i]));
                    // Copies coordinates for the smaller of the stored atom count and the clone's
                    // atom count. For example, 10 stored and 12 present leaves atoms 10 and 11
                    // untouched.
                    for (int j = 0; (j < cinfo.atomCount) && (j < nm.getAtomCount()); j++) {
                        MolAtom a = nm.getAtom(j);
                        a.setX(cinfo.coordinates[i][j][0]);
                        a.setY(cinfo.coordinates[i][j][1]);
                        a.setZ(cinfo.coordinates[i][j][2]);
                    }
                    // Fragment placement runs after the stored coordinates are written, and the
                    // dimension is set to 3 only after that.
                    placeFragments(nm.findFrags(), nm);
                    nm.setDim(3);
                    ret[i] = nm;
                }
                return ret;
            }
        }
        return null;
    }

    /**
	* A tracer is an object that receives events from the
	* Clean3D module, and might print it to a printout.
	*/
    public static class Tracer
    {
        static final int initialCapacity = 20;
        DetailDesc[] descs = null;
        ///< List of currently held details
        int chainPos = -1;
        ///< The index of the current chain element
        int nextDetailId = 0;
        ///< Holds the index of next detail to initialize
        boolean exclusiveMode = false;
        Select newLevelSelector = null;
        Select printoutSelector = null;
        Select visualisationSelector = null;
        debugPrintout printout = null;
        boolean debugFlag = false;

        public debugPrintout getVisiblePrintout()
        {
            // Returns null while the current element is blind or has messages turned off, so
            // callers must check before printing.
            if ((descs[chainPos].blind) || (!descs[chainPos].isMsgShown())) return null; else return printout;
        }

        public Tracer()
        {
            // Preallocates 20 descriptors. Element 0 is a visible root with messages shown, holds
            // serial 0, and leaves nextDetailId at 1.
            descs = new DetailDesc[initialCapacity];
            for (int i = 0; i < descs.length; i++) {
                descs[i] = new DetailDesc(-1);
            }
            chainPos = 0;
            descs[0].reset(nextDetailId++);
            descs[0].title = "Tracer root";
            descs[0].blind = false;
            descs[0].flags = DetailDesc.FLAG_MSG_SHOW;
        }

        public void setPrintout(debugPrintout _printout)
        {
            this.printout = _printout;
        }

        void ensureDetail(int xdepth, int paramId)
        {
            DetailDesc[] ndescs;
            // Grows to xdepth plus 20 slots, for example from 20 to 40 for xdepth 20. Only the
            // slot at xdepth receives a new descriptor.
            if (descs.length <= xdepth) {
                ndescs = new DetailDesc[xdepth + initialCapacity];
                for (int i = 0; i < descs.length; i++) {
                    ndescs[i] = descs[i];
                }
                descs = ndescs;
                descs[xdepth] = new DetailDesc(paramId);
            } else descs[xdepth].reset(paramId);
        }

        /**
         * All three selectors must be set before calling, because they are dereferenced without
         * checks.
         */
        public void dumpState(debugPrintout out)
        {
            if ((out == null) || (!out.enabled)) return;
            out.beginSection("State of tracer");
            out.println("Chainp=" + chainPos);
            out.printRule();
            for (int i = 0; i <= chainPos; i++) {
                out.printBold("Chain element " + i);
                out.println("blind: " + descs[i].blind);
                out.println("ms_show: " + descs[i].flags);
                out.println("getMsgShowState: " + descs[i].isMsgShown());
                out.println("getVisualisationsState: " + descs[i].hasVisualisations());
            }
            out.printRule();
            out.printBold("newLevelOpen selector");
            newLevelSelector.dump(out);
            out.printRule();
            out.printBold("showVisualisations selector");
            visualisationSelector.dump(out);
            out.printRule();
            out.printBold("enablePrintouts selector");
            printoutSelector.dump(out);
            out.endSection();
        }

        public boolean enterDetailWithParam(int detailId, int param)
        {
            boolean doDetail;
            int nextp = chainPos + 1;
            // The new chain element is keyed by a fresh serial from nextDetailId, not by the
            // detailId argument; getDetailId returns this serial and closeDetailsTo matches
            // against it.
            if (nextp >= descs.length) ensureDetail(nextp, nextDetailId++); else descs[nextp].reset(nextDetailId++);
            boolean parentBlind = descs[chainPos].blind;
            // chainPos advances even when this method returns false, so every call must be paired
            // with leaveDetail whatever the result. The parent's blind state is read before the
            // advance because the element just reset is always blind.
            chainPos++;
            // a detail opened inside a blind one stays blind
            if (parentBlind) return false;
            // A rejected level stays blind, and so does everything opened beneath it. Printout
            // must be set whenever a newLevelSelector is installed, because this branch writes to
            // it without a null check.
            if ((newLevelSelector != null) && (!newLevelSelector.allows(descs, chainPos, detailId, param))) {
                String msg = "incDetail";
                if (detailId != -1) {
                    msg += " to ID " + detailId + " ";
                    String name = Tracer.TIDS.nameOf(detailId);
                    if (name != null) msg += "(" + name + ")";
                    if (param != -1) msg += " param: " + param;
                }
                printout.println("<img border=1 width=30 height=15 src=\"../../incDetail-notFollow.gif\" title=\"" + msg + "\"> . . . . . . ");
                return false;
            } else {
                DetailDesc mdesc = descs[chainPos];
                mdesc.unblind();
                // Flags are rebuilt from scratch because reset keeps the previous occupant's
                // flags. Those stale bits are harmless only while the element is blind.
                mdesc.flags = (exclusiveMode ? DetailDesc.FLAG_EXCLUSIVE : 0);
                doDetail = (visualisationSelector == null) || (visualisationSelector.allows(descs, chainPos, detailId, param));
                mdesc.flags |= (doDetail ? DetailDesc.FLAG_VISUALISATION : 0);
                doDetail = (printoutSelector == null) || (printoutSelector.allows(descs, chainPos, detailId, param));
                mdesc.flags |= (doDetail ? DetailDesc.FLAG_MSG_SHOW : 0);
                mdesc.flags |= DetailDesc.FLAG_ACTIVE;
                if ((printout != null) && (printout.enabled)) {
                    String msg = "incDetail";
                    if (detailId != -1) {
                        msg += " to ID " + detailId + " ";
                        String name = Tracer.TIDS.nameOf(detailId);
                        if (name != null) msg += "(" + name + ")";
                        if (param != -1) msg += " param: " + param;
                    }
                    printout.print("<img border=1 width=30 height=15 src=\"../../incDetail.gif\" title=\"" + msg + "\"> ");
                }
            }
            return true;
        }

        public void switchTask(int detailId, int paramId)
        {
            boolean doDetail;
            // Acts only when the current element and its parent are both visible. The root has no
            // parent to check.
            if (((chainPos == 0) || (!descs[chainPos - 1].blind)) && (!descs[chainPos].blind)) {
                DetailDesc mdesc = descs[chainPos];
                doDetail = (visualisationSelector == null) || (visualisationSelector.allows(descs, chainPos, detailId, paramId));
                boolean newVisualisations = doDetail;
                doDetail = (printoutSelector == null) || (printoutSelector.allows(descs, chainPos, detailId, paramId));
                boolean newMsgShow = doDetail;
                mdesc.flags = (exclusiveMode ? DetailDesc.FLAG_EXCLUSIVE : 0);
                mdesc.flags |= newVisualisations ? DetailDesc.FLAG_VISUALISATION : 0;
                mdesc.flags |= newMsgShow ? DetailDesc.FLAG_MSG_SHOW : 0;
                mdesc.flags |= DetailDesc.FLAG_ACTIVE;
                if ((printout != null) && (printout.enabled)) {
                    String msg = "change task";
                    if (detailId != -1) {
                        msg += " to ID " + detailId + " ";
                        String name = Tracer.TIDS.nameOf(detailId);
                        if (name != null) msg += "(" + name + ")";
                        if (paramId != -1) msg += " param: " + paramId;
                    }
                    printout.println("<img border=1 width=30 height=15 src=\"../../switchTask.gif\" title=\"" + msg + "\"> ");
                }
            }
        }

        public void switchTaskId(int newId)
        {
            switchTask(newId, -1);
        }

        /**
         * With an id, pops elements until the one with that serial is on top, stopping with an
         * error at the root. With -1, pops exactly one element. onEnter runs on the element being
         * popped and onLeave on the element that becomes the top.
         */
        public void closeDetailsTo(int detailId)
        {
            if (detailId != -1) {
                while (chainPos >= 0) {
                    if (descs[chainPos].detailId == detailId) break;
                    if (chainPos == 0) {
                        reportError(0, "Tried to close top level");
                        break;
                    }
                    descs[chainPos--].onEnter();
                    descs[chainPos].onLeave();
                }
            } else if (chainPos <= 0) {
                reportError(0, "Tried to close top level");
            } else if (!descs[chainPos - 1].blind) {
                {
                    descs[chainPos--].onEnter();
                    descs[chainPos].onLeave();
                }
            } else {
                // Under a blind parent the hooks are skipped and the element is simply dropped.
                chainPos--;
            }
        }

        public boolean enterDetail()
        {
            return enterDetailWithParam(-1, -1);
        }

        public boolean enterDetailId(int detailId)
        {
            return enterDetailWithParam(detailId, -1);
        }

        public void leaveDetail()
        {
            closeDetailsTo(-1);
        }

        public int getDetailId()
        {
            return descs[chainPos].detailId;
        }

        public debugPrintout selectPrintout(debugPrintout preferred, debugPrintout alternative)
        {
            // Picks preferred only when the current element is visible and shows messages.
            if (isMsgShown()) return preferred; else return alternative;
        }

        public boolean isBlind()
        {
            return descs[chainPos].blind;
        }

        public boolean hasVisualisations()
        {
            return descs[chainPos].hasVisualisations();
        }

        public boolean isMsgShown()
        {
            return descs[chainPos].isMsgShown();
        }

        public void setTitle(String title)
        {
            // Titles are ignored while the current element is blind.
            if (!descs[chainPos].blind) descs[chainPos].title = title;
        }

        public void setDescription(String description)
        {
            descs[chainPos].setDescription(description);
        }

        public void reportError(int severity, String message)
        {
            // Always goes to System.err. The HTML copy appears only when a visible, enabled
            // printout exists.
            System.err.println("Error message: " + message);
            debugPrintout out = getVisiblePrintout();
            if ((out != null) && (out.enabled)) {
                String msg = "<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n" + "  <TR><TD><img border=1 width=30 height=15 src=\"../../reportError.gif\" title=\"" + "Error reported: " + message + " Severity=" + severity + "\">" + "</TD>\n" + "  <TD width=100%>(" + severity + ") " + message + "</TD></TR>\n" + "</TABLE>";
                out.print(msg);
            }
        }

        public static class TIDS
        {
            public static final int modFunc = 1;
            public static final int startClean = 2;
            public static final int makeCoord = 3;
            public static final int makeCoordDone = 4;
            public static final int fuseStep = 5;
            public static final int startPlacement = 6;
            public static final int startSelection = 7;

            /**
             * Returns null for ids it does not know, and callers append that text as is.
             */
            public static String nameOf(int detailId)
            {
                switch(detailId) {
                    case modFunc:
                        return "modfunc()";
                    case startClean:
                        return "startClean()";
                    case makeCoord:
                        return "makeCoord()";
                    case makeCoordDone:
                        return "inside makeCoord() step done";
                    case fuseStep:
                        return "fuse step";
                    case startPlacement:
                        return "start placement";
                    case startSelection:
                        return "start selection";
                    default:
                        return null;
                }
            }
        }

        public static class Select
        {
            public int maxDepth = 0;
            public int[] ids = null;
            public int[] params = null;
            public int count = 0;

            public Select(int n)
            {
                ids = new int[n];
                params = new int[n];
            }

            void ensureCapacity(int i)
            {
                int[] nids;
                int[] nparams;
                if (ids.length <= i) {
                    // Doubles the requested index, for example index 4 on length 4 gives length 8,
                    // and copies the old entries across.
                    nids = new int[i * 2];
                    nparams = new int[i * 2];
                    for (int j = 0; j < ids.length; j++) {
                        nids[j] = ids[j];
                        nparams[j] = params[j];
                    }
                    ids = nids;
                    params = nparams;
                }
            }

            public void addEntry(int detailId, int param)
            {
                ensureCapacity(count);
                ids[count] = detailId;
                params[count] = param;
                count++;
            }

            public void addId(int detailId)
            {
                addEntry(detailId, -1);
            }

            public void dump(debugPrintout out)
            {
                out.println("Max depth: " + maxDepth);
                out.println("Allowed id count: " + this.count);
                for (int i = 0; i < count; i++) {
                    String msg = "ID" + i + " " + ids[i] + " (" + Tracer.TIDS.nameOf(ids[i]) + ")";
                    // Entries are printed only when params is non-null.
                    if (params != null) out.println(msg + " param: " + params[i]);
                }
            }

            boolean allows(DetailDesc[] descs, int xdepth, int detailId, int paramId)
            {
                // Allows only depths below maxDepth, so the default maxDepth of 0 rejects
                // everything.
                if (maxDepth <= xdepth) return false;
                // An empty id list allows any id. A param of -1 in an entry matches any param.
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        if (ids[i] != detailId) continue;
                        if ((params == null) || (params[i] == -1) || (params[i] == paramId)) return true;
                    }
                    return false;
                }
                return true;
            }
        }

        public static class DetailDesc
        {
            public int parentId = -1;
            public int detailId = -1;
            public int paramId = -1;
            /**
             * A blind descriptor reports no visualisations and no messages, whatever its flags
             * say.
             */
            boolean blind = true;
            public static final int FLAG_MSG_SHOW = 1;
            public static final int FLAG_EXCLUSIVE = 2;
            public static final int FLAG_ACTIVE = 4;
            public static final int FLAG_VISUALISATION = 8;
            public int flags = 0;
            public String title = null;

            public DetailDesc(int detailId)
            {
                blind = true;
                this.detailId = detailId;
            }

            /**
             * Marks the descriptor blind again but keeps its flags and title.
             */
            public void reset(int detailId)
            {
                blind = true;
                this.detailId = detailId;
            }

            public void unblind()
            {
                blind = false;
            }

            public void addFlags(int flags)
            {
                this.flags |= flags;
            }

            public void onEnter()
            {
            }

            public void onLeave()
            {
            }

            public boolean hasVisualisations()
            {
                if (!blind) return (flags & FLAG_VISUALISATION) != 0; else return false;
            }

            public boolean isMsgShown()
            {
                if (!blind) return (flags & FLAG_MSG_SHOW) != 0; else return false;
            }

            public void setDescription(String description)
            {
            }
        }
    }
}
