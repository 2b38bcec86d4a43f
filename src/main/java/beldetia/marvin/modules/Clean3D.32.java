package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

public class Clean3D extends MarvinModule implements CallbackIface {

	/**
	 * Geometric wishes
	 */
	public static class WishListItem {

		public static final int BOND_LENGTH_TYPE = 1;
		public static final int BOND_ANGLE_TYPE = 2;
		public static final int TORSION_TYPE = 3;

		/**
		 * Preset codes are negative so that initValues can tell them apart from positive value
		 * counts.
		 */
		public static final int PRESET_0_AND_180 = -1;
		public static final int PRESET_60_AND_180 = -2;
		public static final int PRESET_EVERY_30 = -3;
		public static final int PRESET_0_60_180 = -4;
		public static final int PRESET_0 = -5;
		public static final int PRESET_180 = -6;
		public static final int PRESET_0_15 = -9;
		public static final int PRESET_180_165 = -10;
		public static final int PRESET_30_150_180 = -11;

		public static final int PRESET_0_30_150_180 = -7;
		public static final int PRESET_0_ALT = -8;


		public int type = -1;

		public int priority = 0;
		public int[] atoms = null;

		/**
		 * These placement codes mark each atom as the one being placed, already in the fragment,
		 * or not placed yet.
		 */
		public static final int PLACE_TOPLACE = 1;
		public static final int PLACE_INFRAG = 2;
		public static final int PLACE_NONPLACED = 3;

		public int[] placements = null;

		public double[] values = null;

		/**
		 * atom1 is placed, atom2 is already in the fragment, and the wanted distance is the only
		 * value.
		 */
		public WishListItem(int atom1, int atom2, double bondDistance) {
			type = BOND_LENGTH_TYPE;

			atoms = new int[2];
			atoms[0] = atom1;
			atoms[1] = atom2;

			placements = new int[2];
			placements[0] = PLACE_TOPLACE;
			placements[1] = PLACE_INFRAG;

			values = new double[1];
			values[0] = bondDistance;
		}

		/**
		 * atom1 is placed. atom1Toplace decides whether the middle atom counts as in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, boolean atom1Toplace, double angle) {
			type = BOND_ANGLE_TYPE;
			atoms = new int[3];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			placements = new int[3];
			placements[0] = PLACE_TOPLACE;
			if (atom1Toplace) {
				placements[1] = PLACE_INFRAG;
			} else {
				placements[1] = PLACE_NONPLACED;
			}
			placements[2] = PLACE_INFRAG;
			values = new double[1];
			values[0] = angle;
		}


		/**
		 * In this form the middle atom is the one placed.
		 */
		public WishListItem(int atom1, int atom2, int atom3, double angle) {
			type = BOND_ANGLE_TYPE;
			atoms = new int[3];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			placements = new int[3];
			placements[0] = PLACE_INFRAG;
			placements[1] = PLACE_TOPLACE;
			placements[2] = PLACE_INFRAG;
			values = new double[1];
			values[0] = angle;
		}

		void configure(int atom1, int atom2, int atom3, int atom4, int placement1, int placement2, int placement3, int placement4) {
			type = TORSION_TYPE;
			atoms = new int[4];
			atoms[0] = atom1;
			atoms[1] = atom2;
			atoms[2] = atom3;
			atoms[3] = atom4;
			placements = new int[4];
			placements[0] = placement1;
			placements[1] = placement2;
			placements[2] = placement3;
			placements[3] = placement4;
		}

		/**
		 * Any earlier values, including a preset list, are replaced by this single value.
		 */
		void setValue(double value) {
			values = new double[1];
			values[0] = value;
		}

		/**
		 * This parameter shadows the type field. A positive count allocates that many zeros. A
		 * negative preset code fills fixed angles. Zero or an unknown code leaves values
		 * unchanged.
		 */
		void initValues(int type) {

			if (type > 0) {
				values = new double[type];
				return;
			}

			switch (type) {
				case PRESET_0_AND_180:
					values = new double[2];
					values[0] = 0;
					values[1] = 180;
					break;
				case PRESET_60_AND_180:
					values = new double[2];
					values[0] = 60;
					values[1] = 180;
					break;
				case PRESET_EVERY_30:
					values = new double[7];
					values[0] = 0;
					values[1] = 30;
					values[2] = 60;
					values[3] = 90;
					values[4] = 120;
					values[5] = 150;
					values[6] = 180;
					break;
				case PRESET_0_60_180:
					values = new double[3];
					values[0] = 0;
					values[1] = 60;
					values[2] = 180;
					break;
				case PRESET_0:
					values = new double[1];
					values[0] = 0;
					break;
				case PRESET_180:
					values = new double[1];
					values[0] = 180;
					break;
				case PRESET_0_ALT:
					values = new double[1];
					values[0] = 0;
					break;
				case PRESET_0_30_150_180:
					values = new double[4];
					values[0] = 0;
					values[1] = 30;
					values[2] = 150;
					values[3] = 180;
					break;
				case PRESET_0_15:
					values = new double[2];
					values[0] = 0;
					values[1] = 15;
					break;
				case PRESET_180_165:
					values = new double[2];
					values[0] = 180;
					values[1] = 165;
					break;
				case PRESET_30_150_180:
					values = new double[3];
					values[0] = 30;
					values[1] = 150;
					values[2] = 180;
					break;
			}
		}

		public static double angleOf(double[] cc1, double[] cc2, double[] cc3) {
			double l12 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc1, cc2))));
			double l23 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc2, cc3))));
			double l13 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(V.subtract(cc1, cc3))));
			// Law of cosines. For example, l12=1, l23=1 and l13=√2 give cos 0, so the angle is 90.
			// The result is in degrees.
			double cosvalue = (sqr(l12) + sqr(l23) - sqr(l13)) / (2 * l12 * l23);
			double result = (java.lang.Math.acos(cosvalue)) * 180 / java.lang.Math.PI;
			return result;
		}

		public static double torsionOf(double[] cc1, double[] cc2, double[] cc3, double[] cc4) {


			double[] v1 = V.subtract(cc2, cc1);
			double[] v2 = V.subtract(cc3, cc2);
			double[] v3 = V.subtract(cc4, cc3);
			double[] plane1 = V.cross(v1, v2);
			double norm1 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(plane1)));
			double[] plane2 = V.cross(v2, v3);
			double norm2 = java.lang.Math.sqrt(java.lang.Math.abs(V.sqNorm(plane2)));

			double multnorm = norm1 * norm2;

			double cosval = V.dot(plane1, plane2) / multnorm;

			// Rounding can push cosval slightly past ±1, and acos would then return NaN. The clamp
			// prevents that.
			double angle = (java.lang.Math.acos(java.lang.Math.max(-1, java.lang.Math.min(1, cosval)))) * 180 / java.lang.Math.PI;

			double auxval = V.dot(v2, V.cross(plane1, plane2));

			// The sign comes from which way plane1 × plane2 points along the central bond, so the
			// result lies in [-180, 180].
			if (auxval > 0) {
				angle *= -1;
			}


			return angle;
		}

		/**
		 * Dot product of (a-o)×(b-o) with (c-o). Its sign tells on which side of the plane through
		 * o, a and b the point c lies.
		 */
		public static double tripleProduct(double[] o, double[] a, double[] b, double[] c) {
			double[] oa = V.subtract(a, o);
			double[] ob = V.subtract(b, o);
			double[] oc = V.subtract(c, o);
			return V.dot(V.cross(oa, ob), oc);
		}


		/**
		 * Distance between the first and fourth atom of a chain, from bond lengths r1, r2, r3,
		 * angles a1, a2 and torsion t in degrees. Bond r2 lies on the x axis and the torsion turns
		 * the fourth atom around it. With all r equal to 1 and both angles 90, t=0 gives 1 and
		 * t=180 gives the square root of 5.
		 */
		public static double distanceFromInternals(double r1, double r2, double r3, double a1, double a2, double t) {

			double rr1 = sqr(r1);
			double rr2 = sqr(r2);
			double rr3 = sqr(r3);

			double subr1 = sqr(r1) + sqr(r2) - 2 * r1 * r2 * java.lang.Math.cos(deg2rad(a1));
			double subr2 = sqr(r2) + sqr(r3) - 2 * r2 * r3 * java.lang.Math.cos(deg2rad(a2));

			// (subr1 - r1² - r2²) / (2·r2) reduces to -r1·cos(a1), the projection of the first
			// bond onto the axis. subsind1 is then r1·sin(a1).
			double subcosd1 = (subr1 - rr1 - rr2) / (2 * r2);
			double subcosd2 = (subr2 - rr3 - rr2) / (2 * r2);
			double subsind1 = java.lang.Math.sqrt(rr1 - sqr(subcosd1));
			double subsind2 = java.lang.Math.sqrt(rr3 - sqr(subcosd2));

			double x = subcosd1 + r2 + subcosd2;
			double y = subsind2 * java.lang.Math.sin(deg2rad(t));
			double z = subsind2 * java.lang.Math.cos(deg2rad(t)) - subsind1;

			double r = java.lang.Math.sqrt(sqr(x) + sqr(y) + sqr(z));

			return r;
		}

		/**
		 * Squared distance between the first and the last atom of the wish,
		 * as implied by its valueno-th value.
		 */
		public double evaluateError(int valueno, multiDim metrid, double[] place, myMolecule mol, double[] weights, final int[] placedAtoms) {
			debugPrintout dbgp = null;
			if (cltracer != null && cltracer.debugFlag) {
				dbgp = cltracer.getVisiblePrintout();
			}

			// valueno is clamped into [0, values.length - 1], so out-of-range indices pick the
			// nearest stored value.
			if (valueno < 0) {
				valueno = 0;
			}
			if (valueno >= values.length) {
				valueno = values.length - 1;
			}

			StereoCriteriaList.coordinateQuery cquery = null;
			if (placedAtoms != null && metrid != null) {
				// An atom counts as present when its placedAtoms entry is not -1. Without both
				// placedAtoms and metrid, bondAngle receives a null query.
				cquery = new StereoCriteriaList.coordinateQuery() {
					public boolean isPresent(int atom) {
						return (placedAtoms[atom] != -1);
					}

					public double[] getCoordinates(int atom) {
						if (isPresent(atom)) {
							return metrid.getRow(atom);
						} else {
							return null;
						}
					}
				};
			}

			// A bond-length wish ignores the coordinates and returns the square of the wanted
			// distance.
			if (type == BOND_LENGTH_TYPE) {
				return sqr(values[valueno]);
			} else {
				if (type == BOND_ANGLE_TYPE) {

					double bl1 = 1.54;

					// With no candidate position, the first length comes from mol. Otherwise it is
					// the weighted distance measured from place.
					if (place == null) {
						bl1 = mol.getValue(atoms[0], atoms[1]);
					} else {
						double[] c1 = null;
						double[] c2 = null;
						if (placements[0] == PLACE_TOPLACE) {
							c1 = place;
						}
						if (placements[0] == PLACE_INFRAG) {
							c1 = metrid.getRow(atoms[0]);
						}

						if (placements[1] == PLACE_TOPLACE) {
							c2 = place;
						}
						if (placements[1] == PLACE_INFRAG) {
							c2 = metrid.getRow(atoms[1]);
						}
						double dv12 = V.weightedSqNorm(V.subtract(c1, c2), weights);
						if (dv12 < 0) {
							System.err.println("Negative metrid error in wish->metrid conversion!");
						}
						bl1 = java.lang.Math.sqrt(dv12);
					}

					double bl2 = 1.54;
					if (place == null) {
						if (placements[1] == PLACE_INFRAG) {
							double dv12 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[2])), weights);
							if (dv12 < 0) {
								System.err.println("Negative metrid error in wish->metrid conversion!");
							}
							bl2 = java.lang.Math.sqrt(dv12);
						} else {
							bl2 = mol.getValue(atoms[1], atoms[2]);
						}
					} else {
						double[] c1 = null;
						double[] c2 = null;
						if (placements[1] == PLACE_TOPLACE) {
							c1 = place;
						}
						if (placements[1] == PLACE_INFRAG) {
							c1 = metrid.getRow(atoms[0]);
						}

						if (placements[2] == PLACE_TOPLACE) {
							c2 = place;
						}
						if (placements[2] == PLACE_INFRAG) {
							c2 = metrid.getRow(atoms[1]);
						}
						double dv12 = V.weightedSqNorm(V.subtract(c1, c2), weights);
						if (dv12 < 0) {
							System.err.println("Negative metrid error in wish->metrid conversion!");
						}
						bl2 = java.lang.Math.sqrt(dv12);
					}
					double fi = mol.bondAngle(atoms[0], atoms[1], atoms[2], cquery);

					if (dbgp != null) {
						dbgp.println("Bond angle");
						dbgp.println("bl1=" + bl1);
						dbgp.println("bl2=" + bl2);
						dbgp.println("fi=" + fi);
					}

					// The squared distance from atoms[0] to atoms[2] follows from the two lengths
					// and the angle at atoms[1].
					return sqr(bl1) + sqr(bl2) - 2 * bl1 * bl2 * java.lang.Math.cos(deg2rad(fi));
				} else {

					if (type == TORSION_TYPE) {
						double bl1 = mol.getValue(atoms[0], atoms[1]);
						double bl12 = sqr(bl1);

						double bl2 = 1.54;
						double bl22 = sqr(bl2);
						if (placements[1] == PLACE_INFRAG && placements[2] == PLACE_INFRAG) {
							bl22 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[2])), weights);
							bl2 = java.lang.Math.sqrt(bl22);
						} else {
							bl2 = mol.getValue(atoms[1], atoms[2]);
							bl22 = sqr(bl2);
						}

						double bl3 = 1.54;
						double bl32 = sqr(bl3);
						if (placements[2] == PLACE_INFRAG) {
							bl32 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[2]), metrid.getRow(atoms[3])), weights);
							bl3 = java.lang.Math.sqrt(bl32);
						} else {
							bl3 = mol.getValue(atoms[2], atoms[3]);
							bl32 = sqr(bl3);
						}

						double fi1 = mol.getValueAt(atoms[0], atoms[1], atoms[2]);
						double r1312 = sqr(bl1) + sqr(bl2) - 2 * bl1 * bl2 * java.lang.Math.cos(deg2rad(fi1));

						double fi2;
						if (placements[1] == PLACE_INFRAG) {
							fi2 = V.weightedSqNorm(V.subtract(metrid.getRow(atoms[1]), metrid.getRow(atoms[3])), weights);
						} else {
							fi2 = bl22 + bl32 - 2 * bl2 * bl3 * java.lang.Math.cos(deg2rad(mol.getValueAt(atoms[1], atoms[2], atoms[3])));
						}

						// This uses the same construction as distanceFromInternals, with
						// values[valueno] as the torsion. The result stays squared, without the
						// square root. fi2 holds a squared 1-3 distance here, not an angle.
						double subcosd1 = (r1312 - bl12 - bl22) / (2 * bl2);
						double subcosd2 = (fi2 - bl32 - bl22) / (2 * bl2);
						double subsind1 = java.lang.Math.sqrt(bl12 - sqr(subcosd1));
						double subsind2 = java.lang.Math.sqrt(bl32 - sqr(subcosd2));

						double a = subcosd1 + bl2 + subcosd2;
						double b = subsind2 * java.lang.Math.sin(deg2rad(values[valueno]));
						double c = subsind2 * java.lang.Math.cos(deg2rad(values[valueno])) - subsind1;

						return sqr(a) + sqr(b) + sqr(c);
					}
				}
			}

			// An unknown type contributes zero.
			return 0.0;
		}

		/**
		 * Returns -1 when no atoms are set or the array is empty.
		 */
		public int getLastAtom() {
			if (atoms != null) {
				if (atoms.length != 0) {
					return atoms[atoms.length - 1];
				}
			}
			return -1;
		}

		public int getSecondAtom() {
			return atoms[1];
		}

		/**
		 * values must already be set, or this throws.
		 */
		public int getValueCount() {
			return values.length;
		}

		/**
		 * In this form the second torsion atom is placed and the other three are in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, int atom4, double value) {
			configure(atom1, atom2, atom3, atom4, PLACE_INFRAG, PLACE_TOPLACE, PLACE_INFRAG, PLACE_INFRAG);
			setValue(value);
		}

		public WishListItem(int atom1, int atom2, int atom3, int atom4, int preset) {
			configure(atom1, atom2, atom3, atom4, PLACE_INFRAG, PLACE_TOPLACE, PLACE_INFRAG, PLACE_INFRAG);
			initValues(preset);
		}

		/**
		 * In this form the first torsion atom is placed. The flags decide whether the two middle
		 * atoms are in the fragment.
		 */
		public WishListItem(int atom1, int atom2, int atom3, int atom4, boolean atom1place, boolean atom2place, double value) {
			configure(atom1, atom2, atom3, atom4, PLACE_TOPLACE,
					atom1place ? PLACE_INFRAG : PLACE_NONPLACED,
					atom2place ? PLACE_INFRAG : PLACE_NONPLACED,
					PLACE_INFRAG);
			setValue(value);
		}

		public WishListItem(int atom1, int atom2, int atom3, int atom4, boolean atom1place, boolean atom2place, int preset) {
			configure(atom1, atom2, atom3, atom4, PLACE_TOPLACE,
					atom1place ? PLACE_INFRAG : PLACE_NONPLACED,
					atom2place ? PLACE_INFRAG : PLACE_NONPLACED,
					PLACE_INFRAG);
			initValues(preset);
		}

		public String getTypeName() {
			if (type == BOND_LENGTH_TYPE) {
				return "Bond length";
			}
			if (type == BOND_ANGLE_TYPE) {
				return "Bond angle";
			}
			if (type == TORSION_TYPE) {
				return "Torsion";
			}
			return "UNKNOWN or UNDEFINED";
		}

		public void printDebug(debugPrintout dpr) {
			dpr.println("Priotity: " + priority);
			dpr.printText("<TABLE BORDER = 1 ><TR><TD><B>Type:</B></TD><TD colspan=2>");
			dpr.printText(getTypeName());
			dpr.printText("</TD></TR>");

			// atoms and placements have equal length from every constructor, so one table row is
			// printed per atom.
			dpr.printText("<TR><TD rowspan=" + atoms.length + "><B>Atoms:</B></TD><TD>");
			for (int i = 0; i < atoms.length; i++) {
				if (i != 0) {
					dpr.printText("<TR><TD>");
				}
				dpr.printText(atoms[i] + "</TD><TD>");

				if (placements[i] == PLACE_INFRAG) {
					dpr.printText("INFRAG");
				}
				if (placements[i] == PLACE_NONPLACED) {
					dpr.printText("NONPLACED");
				}
				if (placements[i] == PLACE_TOPLACE) {
					dpr.printText("TOPLACE");
				}

				dpr.printText("</TD></TR>");
			}
			dpr.printText("</TD></TR>");

			dpr.printText("<TR><TD><B>Data(s):</B></TD><TD colspan=2>");
			for (int i = 0; i < values.length; i++) {
				dpr.printText(values[i] + " ");
			}
			dpr.printText("</TD></TR></TABLE>");
			dpr.newLine();
		}


	}

	/**
	 * Shared by all instances. When non-null with debugFlag set, evaluateError writes its
	 * bond-angle intermediates to the visible printout.
	 */
	public static Tracer cltracer = null;
}
