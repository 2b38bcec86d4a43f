package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Clean3D extends MarvinModule implements CallbackIface {

        /**
         * Mutable int holder, used to hand back several indices from one call.
         */
        public static class IntegerBuffer {
                public int value;
        }

        public static class FragmentAtomFuseStore {
                FragmentStore fragmentStore = null;
                FuseCommandSequence commands = null;
                WishList wishList = null;
                int[] firstIndices = null;
                int[] atomMap = null;
                int atomCount = 0;
                int atomCount2;
    myList items = null;
        myList finals = null;

                public void writeFuseHtml(debugPrintout dbg, FragmentAtomFuseItem item, String name, String selection, String infostr, double[] dirs, int[] dims, MolAppletRecorder mapplet) {
            String s2 = null;
            int cols = 1, rows = 1;
            int hsize = 300, vsize = 300;
            int hoffs = 50, voffs = 120;
            int itemcount = 1, vrows = 1;
            // name becomes the JavaScript function name and the page and molfile names, so each
            // page needs its own. A new ID is generated when none is given.
            if (name == null) name = getNewStringID();

                    //write startpage html
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_"+name+"( ){\n");
            // With a single 300x300 cell the popup is 350 wide and 420 high.
            dbg.print("    MyExample=window.open(\""+name+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(cols*hsize+hoffs)+",height="+(vrows*vsize+voffs)+"\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");

                    dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\""+"Show fusing atom"+"\" OnClick=\"NewWindow_"+name+"()\")\">");
            dbg.print("</FORM>");
            debugPrintHTML html = new debugPrintHTML("DEBUG/"+name+".html");

            html.printText("<CENTER>"+infostr+"</CENTER><BR>");
                    // The applet box is the cell grid plus a fixed margin: 322 by 342 for one
                    // cell.
                    html.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(hsize*cols+22)+" HEIGHT="+(vsize*vrows+42)+">\n");

            html.printText("<param NAME=\"rows\" VALUE=\""+(rows)+"\">\n");
            html.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            html.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.printText("<param NAME=\"cols\" VALUE=\""+(cols)+"\">\n");
            html.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");

                    html.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");

                    html.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");

            html.printText("<param NAME=\"param\" VALUE=\":M:"+hsize+":"+vsize+":L:10\">\n");
            for (int cellindex=0;cellindex<itemcount;cellindex++)
                dumpMolecule2("DEBUG/"+name+"_conf.mol", item, dirs, dims);
            for (int cellindex=0;cellindex<itemcount;cellindex++) {
                // The caption is built once, from the first cell, and reused for every cell.
                if (s2 == null)
                    s2 = "D: "+item.dimension +" Mres="+item.d2res+" Ready: "+item.isReady();
                // The recorder receives the same file name and caption as the applet cell
                // parameter below.
                if (mapplet != null) mapplet.addRecord(name+"_conf.mol", selection, s2);
                        html.printText("<param NAME=\"cell"+cellindex+"\" VALUE=\"|"+name+"_conf.mol|"+s2+"\">\n");
                if (selection != null)
                    html.printText("<param NAME=\"selection"+cellindex+"\" VALUE=\""+selection+"\">\n");
            }

                    html.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            html.printText("</applet></CENTER>\n");

            html.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }
                /**
                 * Writes one cell of a final as a full-molecule molfile and returns its coordinate
                 * count, or -1 on any failure.
                 */
                int saveConformerFile(String fname, FragmentAtomFinalItem item, int cell) {
                    int dim = -1;
                    try {
                        Molecule molecule = new Molecule();
                        commands.molecule.molecule.clonecopy(molecule);
                        // drop bonds to atoms that are not part of this fragment
                        for (int i=molecule.getBondCount()-1; i>=0; i--) {
                            // Bonds are visited from the highest index down, so removing one never
                            // shifts a bond not yet visited. A bond is kept only if each end is
                            // the fused atom atomCount2 or has a fragment mapping.
                            int i1 = molecule.indexOf(molecule.getBond(i).getAtom1());
                            int i2 = molecule.indexOf(molecule.getBond(i).getAtom2());
                            if ((i1 != atomCount2 &&  atomMap[i1]==-1) || (i2 != atomCount2 && atomMap[i2]==-1))
                                        molecule.removeEdge(molecule.getBond(i));
                        }
                        // The file is opened in append mode, so each call adds one more molfile to
                        // whatever it already holds.
                        PrintStream p = new PrintStream(new FileOutputStream(fname, true));
                    // write start file with all atoms
                        double[] coords0 = getCoordsAt(item, cell, 0);
                        // Fewer than three coordinates are padded with 0, so a 2-dimensional
                        // result is written flat in z.
                        double x0 = coords0[0];
                        double y0 = coords0.length > 1 ? coords0[1] : 0.;
                        double z0 = coords0.length > 2 ? coords0[2] : 0.;
                        for (int i=0; i<commands.molecule.atomCount; i++) {
                            MolAtom atom = molecule.getAtom(i);
                            // Atoms outside the fragment are kept but stacked on fragment atom 0
                            // of this cell. This keeps atom indices equal to the source
                            // molecule's.
                            if (i != atomCount2 && atomMap[i]==-1) {
                                atom.setX(x0);
                                atom.setY(y0);
                                atom.setZ(z0);
                                continue;
                            } else {
                                // The fused atom has no atomMap entry of its own, so its
                                // coordinates come from getCoords instead of getCoordsAt.
                                double[] coords = (i == atomCount2) ? getCoords(item, cell) : getCoordsAt(item, cell, atomMap[i]);
                                atom.setX(coords[0]);
                                atom.setY(coords.length > 1 ? coords[1] : 0.);
                                atom.setZ(coords.length > 2 ? coords[2] : 0.);
                            }
                        }
                        molecule.setDim(3);
                        p.print(molecule.toFormat("mol"));
                        // dim is set only after a complete write. Any exception makes the method
                        // return -1, which shows as D=-1 in the caption.
                        dim = coordCount(item);
                    } catch (Exception e) { }
                return dim;
            }
                /**
                 * The conformer index a final was built on, read from the item of its target atom.
                 */
                public int getTargetConformer(FragmentAtomFinalItem item) {
                    return getItem(item.targetAtom).atomIndex;
                }
                public void writeFinalsPage(debugPrintout dbg, String name, String selection) {
                    writeFinalsPage(dbg, null, name, selection);
                }
                public void writeFinalsPage(debugPrintout dbg, String name, String selection, String htmltitle) {
            String s2 = null;
            int cols = 1, rows = 1;
            int hsize = 300, vsize = 300;
            int hoffs = 50, voffs = 120;
            int mincols = 3, maxcols = 3, maxrows = 2;
            int itemcount, vrows = 1;
            itemcount = 0;
            for (int i=0; i<finalItemCount(); i++)
                itemcount += getFinal(i).getSelectionCount();
            // Worked layout for itemcount 7: rows = 7/3 + 1 = 3, vrows = min(3, 2) = 2, cols = 3.
            // The popup is then 3*300+50 = 950 wide and 2*300+120 = 720 high. For itemcount 2:
            // rows 1, vrows 1, cols 2.
            if (itemcount % mincols == 0)
                rows = (itemcount / mincols);
            else rows = (itemcount / mincols) + 1;
            vrows = maxrows;
            if (rows < maxrows) vrows = rows;
            cols = maxcols;
            if (itemcount < mincols) cols = itemcount;
            if (name == null) name = getNewStringID();

    //write startpage html
            dbg.print("<script type=\"text/javascript\">\n");
            dbg.print("<!--\n");
            dbg.print("function NewWindow_"+name+"( ){\n");
            dbg.print("    MyExample=window.open(\""+name+".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+(cols*hsize+hoffs)+",height="+(vrows*vsize+voffs)+"\");\n");
            dbg.print("}\n");
            dbg.print("// -->\n");
            dbg.print("</script>\n");
                    dbg.print("<FORM>");
            dbg.print("<input type=\"button\" value=\""+"Show finals"+"\" OnClick=\"NewWindow_"+name+"()\")\">");
            dbg.print("</FORM>");

            debugPrintHTML html = new debugPrintHTML("DEBUG/"+name+".html");
            html.printText("<CENTER>"+htmltitle+"</CENTER><BR>");
                    html.printText("<CENTER><applet CODEBASE=\"../../../..\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" WIDTH="+(hsize*cols+22)+" HEIGHT="+(vsize*vrows+42)+">\n");

            html.printText("<param NAME=\"rows\" VALUE=\""+(rows)+"\">\n");
            html.printText("<param NAME=\"border\" VALUE=\"1\">\n");
            html.printText("<param NAME=\"molbg\" VALUE=\"#000000\">\n");
            html.printText("<param NAME=\"cols\" VALUE=\""+(cols)+"\">\n");
            html.printText("<param NAME=\"visibleRows\" VALUE=\""+vrows+"\">\n");

                    html.printText("<param NAME=\"implicitH\" VALUE=\"off\">\n");

                    html.printText("<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
            html.printText("<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
            html.printText("<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");

            html.printText("<param NAME=\"param\" VALUE=\":M:"+hsize+":"+vsize+":L:10\">\n");
            // sampleid runs on across all finals, so cell indices and file names are consecutive.
            // Finals with 2 and 3 selections give cells 0 to 4, matching the itemcount summed
            // above.
            int sampleid = 0;
            for (int i=0; i<finalItemCount(); i++) {
                FragmentAtomFinalItem item = getFinal(i);
                for (int j=0; j<item.getSelectionCount(); j++) {
                    String fname = name+"_conf"+String.valueOf(sampleid)+".mol";
                    int dim = saveConformerFile("DEBUG/"+fname, item, j);

                    s2 = "Fin#: "+i+ " c: "+j+ " D="+dim + " targ.conf.: "+getTargetConformer(item);
                    html.printText("<param NAME=\"cell"+sampleid+"\" VALUE=\"|"+fname+"|"+s2+"\">\n");
                    if (selection != null)
                        html.printText("<param NAME=\"selection"+sampleid+"\" VALUE=\""+selection+"\">\n");
                    sampleid++;
                }
            }

                    html.printText("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
            html.printText("</applet></CENTER>\n");
            html.printText("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
            html.close();
        }
                FragmentAtomFinalItem newFinal(int targetatom) {
                    // The target item is marked ready before the final is created. The same holds
                    // for the two variants below.
                    getItem(targetatom).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targetatom);
    // now just push to array
                    finals.add(item);
                    return item;
                }
                FragmentAtomFinalItem newFinalWithMetric(int targetatom, multiDim mat, double[] metric, boolean manyconf) {
                    getItem(targetatom).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targetatom, mat, metric, manyconf);
    // now just push to array
                    finals.add(item);
                    return item;
                }
                FragmentAtomFinalItem newFinalFromDims(int targ, multiDim vectors, multiDim dims) {
                    getItem(targ).setReady(true);
                    FragmentAtomFinalItem item = new FragmentAtomFinalItem(targ, vectors, dims);
                    finals.add(item);
                    return item;
                }
        /**
         * Replaces the fragment's conformers with n new ones. Conformer i is built from final
         * targ[i] at choice conf[i]. Its positions come from the old conformer that final was
         * based on, and the placed atom atomCount2 is added.
         */
        void mergeFinals(int n, int[] targ, int[] conf, double[] denergy, debugPrintout debugwindow) {
            if (debugwindow != null) {
                debugwindow.beginSection("Merging finals");
                debugwindow.openTable();
                debugwindow.openRow();
                debugwindow.printBoldColSpanCell(1 + n, "Parameters:");
                    debugwindow.openRow();
                    debugwindow.printBoldCell("New conformer count:");
                    debugwindow.printColSpanCell(n, String.valueOf(n));
                debugwindow.openRow();
                    debugwindow.printBoldCell("Conformer:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printBoldCenteredCell(String.valueOf(i));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Finalized atom:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(targ[i]));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Choice:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(conf[i]));
                    }
                debugwindow.openRow();
                    debugwindow.printBoldCell("Denergy:");
                    for (int i = 0; i < n; i++) {
                        debugwindow.printCell(String.valueOf(denergy == null ? "N/A" : debugPrintout.formatDouble(denergy[i])));
                    }
                debugwindow.closeTable();
            }
            // From here on n never exceeds targ.length or conf.length. denergy, when given, must
            // still hold at least n entries.
            n = Math.min(targ.length, Math.min(conf.length, n));
            if (denergy != null) {
                fragmentStore.energies = new double[n];
                for (int i = 0; i < n; i++)
                    fragmentStore.energies[i] = denergy[i];
            }

            // Snapshot every old conformer's fragment coordinates before the loop below overwrites
            // fragmentStore.coordinates. New conformer i may read old conformer fconf after an
            // earlier iteration has already replaced slot fconf, so reading the live store would
            // mix old and new positions.
            int confcount = fragmentStore.counts[firstIndices[0]];
            multiDim[] lastvects = new multiDim[confcount];
            int[] lastdims = new int[confcount];
            for (int i = 0; i < lastvects.length; i++) {
                lastdims[i] = fragmentStore.coordCounts[i][firstIndices[0]];
                lastvects[i] = new multiDim(firstIndices.length, fragmentStore.coordCounts[i][firstIndices[0]]);
                for (int j = 0; j < firstIndices.length; j++) {
                    lastvects[i].setRow(j, fragmentStore.getCoordinates(i, firstIndices[j]));
                    // A dimension mismatch among fragment atoms is only reported. The merge still
                    // goes on.
                    if (lastdims[i] != fragmentStore.coordCounts[i][firstIndices[j]])
                        System.err.println("CONSISTENCY: merge dimensionality incosistence");
                }
            }
            for (int i = 0; i < n; i++) {
                if (debugwindow != null) {
                    debugwindow.printRule();
                    debugwindow.println("Place new conformer # " + i);
                }
                        // targ[i] indexes the finals list and conf[i] picks one of that final's
                        // conformations. fconf is the old conformer the final was built on, as
                        // returned by getTargetConformer.
                        FragmentAtomFinalItem fin = getFinal(targ[i]);
                        int fconf = getItem(fin.targetAtom).atomIndex;
            // Always take the old position from the snapshot, never from fragmentStore, for the
            // reason given where lastvects is filled.
            multiDim oldpos = lastvects[fconf];
            multiDim newpos = fragmentStore.coordinates[i];
            int oldlen = lastdims[fconf];
            int newlen = coordCount(fin);

            if (debugwindow != null) {
                debugwindow.println("Old target dimensionality "+oldlen);
                debugwindow.println("New dimensionality "+newlen);
                debugwindow.println("Atom under place "+atomCount2);
            }
                        //set new coords
                        newpos.setRow(atomCount2, getCoords(fin, conf[i]));
                        // The placed atom and each fragment atom end up with n conformers, each
                        // holding newlen coordinates.
                        fragmentStore.coordCounts[i][atomCount2] = newlen;
                        fragmentStore.counts[atomCount2] = n;
                        //set new metric
                        double[] finmetric = getWeights(fin);
            if (debugwindow != null) {
                debugwindow.println("Final metric:");
                debugwindow.printVector(finmetric);
                }

            // Only the first newlen metric components are stored, so finmetric must have at least
            // newlen entries.
            for (int j = 0; j < newlen; j++) {
                fragmentStore.setMetric(i, atomCount2, j, finmetric[j]);
            }
            for (int j = 0; j < firstIndices.length; j++) {
                int atn = firstIndices[j];
                // The chosen conformation's coordinates for fragment atom j are derived from the
                // old position matrix and written into new conformer i.
                double[] lastcoords2 = getCoordsInto(fin, conf[i], j, oldpos);
                for (int k = 0; k < newlen; k++) {
                    fragmentStore.coordinates[i].setValue(atn, k, lastcoords2[k]);
                    fragmentStore.setMetric(i, atn, k, finmetric[k]);
                }
                fragmentStore.coordCounts[i][atn] = newlen;
                fragmentStore.counts[atn] = n;
            }
            }
            if (debugwindow != null)
                debugwindow.endSection();
        }
                public static class FinalDescriptorArray {
                        FinalDescriptor[] descriptors = null;
                        int count = -1;

                        /**
                         * A null denergy stores -1 in every descriptor.
                         */
                        public FinalDescriptorArray(int n, int[] targ, int[] conf, int[] denergy) { // denergy can be null
                                descriptors = new FinalDescriptor[n];
                                for (int i = 0; i < n; i++) {
                                        descriptors[i] = new FinalDescriptor(targ[i], conf[i], denergy == null ? -1 : denergy[i]);
                                }
                                count = n;
                        }
                        /**
                         * One descriptor per selection of every final, in order. Finals with 2 and
                         * 1 selections give (0,0), (0,1), (1,0).
                         */
                        public FinalDescriptorArray(FragmentAtomFuseStore fuseStore) {
                                // find all finals
                            int n = 0;
                            for (int i=0; i< fuseStore.finalItemCount(); i++)
                                    n += fuseStore.getFinal(i).getSelectionCount();
                            int j = 0;
                            descriptors = new FinalDescriptor[n];
                            for (int i=0; i< fuseStore.finalItemCount(); i++)
                                for (int k=0; k<fuseStore.getFinal(i).getSelectionCount(); k++)
                                    descriptors[j++] = new FinalDescriptor(i, k, -1);
                            count = j;
                        }

                                /**
                                 * Returns false at the first torsion that differs by more than 20
                                 * degrees between the two coordinate sets.
                                 */
                                boolean checkDihedrals(double[][] coords1, double[][] coords2, int[][] dihedralcandidates, int[][] related2, debugPrintout dbg) {
                                int i1, i2, i_1, i_2;
                                double fi1, fi2, dfi;
                                for (int i = 0; i < dihedralcandidates.length; i++) {
                                        i1 = dihedralcandidates[0][i];
                                        i2 = dihedralcandidates[1][i];
                                        for (int i__1 = 0; i__1 < related2[i1].length; i__1 = i__1 + 1) {
                                                i_1 = related2[i1][i__1];
                                                for (int i__2 = 0; i__2 < related2[i2].length; i__2 = i__2 + 1) {
                                                        i_2 = related2[i2][i__2];
                                                        // A torsion needs four distinct atoms, so a pair of
                                                        // outer neighbours that is the same atom is skipped.
                                                        if (i_1 != i_2) {
                                                                fi1 = WishListItem.torsionOf(coords1[i_1], coords1[i1], coords1[i2], coords1[i_2]);
                                                                fi2 = WishListItem.torsionOf(coords2[i_1], coords2[i1], coords2[i2], coords2[i_2]);
                                                                // Bring the difference into (-180, 180]. fi1 = 170
                                                                // and fi2 = -170 give 340, which becomes -20.
                                                                dfi = (fi1 - fi2);
                                                                while (dfi > 180) dfi -= 360;
                                                                while (dfi < -180) dfi += 360;
                                                                if (dfi > 20.) {
                                                                        if ((dbg != null) && dbg.enabled)
                                                                                dbg.println("Failed dihedral: "+ i_1 +"-"+ i1+"-"+ i2+"-"+i_2+" fi1: "+fi1+" fi2: "+fi2+" dfi "+dfi);
                                                                        return false;
                                                                }
                                                        }
                                                }
                                        }
                                }
                                return true;
                        }
                        /**
                         * The slot is left null until compact() closes the gap.
                         */
                        void removeEntry(int pos) {
                                descriptors[pos] = null;
                        }
                        void compact() {
                                // remove null pointers
                                int j0, j1;
                                // Shift non-null entries down over the gaps, keeping their order.
                                // [A, null, B, null, C] with count 5 becomes [A, B, C] with count
                                // 3.
                                for (j0 = 0, j1 = 0; j1 < count; ) {
                                        while ((j0 < count) && (descriptors[j0] != null))
                                                j0++;
                                        j1 = j0;
                                        while ((j1 < count) && (descriptors[j1] == null))
                                                j1++;
                                        if (j1 < count) {
                                                descriptors[j0] = descriptors[j1];
                                                descriptors[j1] = null;
                                        }
                                }
                                count = j0;
                        }
                        /**
                         * Compares the distance between two points in the new and the old
                         * coordinates. More than 2% relative change fails.
                         */
                        boolean checkDistances2(double[] new1, double[] new2, double[] old1, double[] old2, boolean isAromatic, StringBuffer debugstring) {
                        double x, dnew, dold, dd;
                        double a2;
                        x = new1[0] - new2[0]; a2 = x*x;
                        x = new1[1] - new2[1]; a2 += x*x;
                        x = new1[2] - new2[2]; a2 += x*x;
                        dnew = Math.sqrt(a2);

                        x = old1[0] - old2[0]; a2 = x*x;
                        x = old1[1] - old2[1]; a2 += x*x;
                        x = old1[2] - old2[2]; a2 += x*x;
                        dold = Math.sqrt(a2);

                        // Non-aromatic pairs are always compared. Aromatic pairs are compared only
                        // when either distance is under 4.
                        if (!isAromatic || dnew < 4. || dold < 4.) {
                                // dd is the deviation in parts per thousand of the larger
                                // distance. dnew 2.0 and dold 2.05 give 1000*0.05/2.05 ≈ 24.4,
                                // which exceeds 20 and fails. Two zero distances give NaN, which
                                // never exceeds 20 and so passes.
                                dd = 1000. * Math.abs(dnew - dold) /
                                                               Math.max(dnew, dold) ;
                                // maximum deviation 2%
                                if (dd > 20.) {
                                        if (debugstring != null) {
                                                debugstring.append("da:"+debugPrintout.formatDouble(dnew)+" db:"+debugPrintout.formatDouble(dold)+" dev: "+debugPrintout.formatDouble(dd));
                                        }
                                        return false;
                                }
                            }
                        return true;
                }

                        // returns false if the fourth point lies nearly in the plane of the first three
                        public static boolean selectBasisPoints(double[][] points, IntegerBuffer p1, IntegerBuffer p2, IntegerBuffer p3, IntegerBuffer p4) {
                                // Starting at -1 makes the first pair win even at zero distance,
                                // so p1 and p2 are always set when there are at least two points.
                                double l = -1;
                                int i0 = 0;
                                int i1 = 0;

                                for (int i = 0; i < points.length; i++)
                                        for (int j = i + 1; j < points.length; j++) {
                                                double l2 = (V.sqNorm(V.subtract(points[i], points[j])));
                                                if (l2 > l) {
                                                        l = l2; i0 = i; i1 = j;
                                                }
                                        }
                                p1.value = i0;
                                p2.value = i1;
                                double[] s = V.subtract(points[p2.value], points[p1.value]);
                                // s keeps its length for the cross product below. s1 is its unit
                                // vector.
                                double d = 1 / Math.sqrt(V.sqNorm(s));
                                double[]s1 = V.scale(d, s);
                                // search for p3
                                    l = -1.;
                                int i3 = -1;
                                double[] v3 = null;
                                for (int i = 0; i < points.length; i++)
                                    if (i != p1.value && i != p2.value) {
                                        double[] v1 = V.subtract(points[i], points[p1.value]);
                                          // l2 := norm(v1,2)^2 - (scalar(v1,s1))^2
                                        double l2 = V.sqNorm(v1) - sqr(V.dot(s1, v1));
                                        if (l2 > l) {
                                                l = l2;
                                                i3 = i;
                                                v3 = v1;
                                        }
                                }
                                p3.value = i3;
                                // p3 with maximal distance from line 1-2
                            // normal to plane 1-2-3
                            double[] s2 = V.cross(s, v3);
                            // Unit normal of the plane through p1, p2 and p3, the point farthest
                            // from the line through the first two.
                            d = 1 / Math.sqrt(V.sqNorm(s2)); //normalize it
                            s2 = V.scale(d, s2);
                                    // now select the point whose direction deviates most from this plane
                            int i4 = -1;
                            l = 0.;
                                    for (int i = 0; i < points.length; i++)
                                            if (i != p1.value && i != p2.value && i != p3.value) {
                                                    double[] v1 = V.subtract(points[i], points[p1.value]);
                            // This is the |cosine| between the plane normal and the unit direction
                            // to point i, which is the sine of its elevation out of the plane. The
                            // 0.005 limit is about 0.29 degrees.
                            double d2 = Math.abs(V.dot(s2, V.scale(1 / Math.sqrt(V.sqNorm(v1)), v1)));
                            if ( d2 > l) {
                                l = d2; i4 = i;
                            }
                                            }
                                // With fewer than four points no candidate exists, i4 stays -1, l
                                // stays 0 and the method returns false.
                                p4.value = i4;
                            return l > 0.005;
                        }
        }
        }
}
