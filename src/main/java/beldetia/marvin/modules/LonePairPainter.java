package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Font;
import java.awt.Graphics;

public class LonePairPainter extends MarvinModule {
	private static char chargeSign = getChargeSign();
	
	/**
	 * The argument is an Object[] of eight entries in a fixed order (Graphics, transform, atom,
	 * screen point, bond length, dot-site count, label flag, charge font); a wrong type or order
	 * throws ClassCastException.
	 */
	public Object modfunc(Object inObj) {
		Object inObjs[] = (Object[])inObj;
		paint((Graphics)inObjs[0],(CTransform3D)inObjs[1],
			(MolAtom)inObjs[2],(DPoint3)inObjs[3],
			((Double)inObjs[4]).doubleValue(),
			((Integer)inObjs[5]).intValue(),
			((Boolean)inObjs[6]).booleanValue(),
			(Font)inObjs[7]);
		return null;
	}
	
	/**
	 *  Paints lone pairs for an MolAtom instance.
	 */
	public void paint(Graphics g, CTransform3D ta, MolAtom a, DPoint3 p, double bondLength,
		int minSubstitChoice, boolean finishLabelOut, Font chargeFont) {

		// store bond angles
		int ligandCount = a.getBondCount();
		int[] bonds = new int[ligandCount];
		for (int i = 0; i < ligandCount; i++) {
			bonds[i] = i;
		}
		// Angles are paired with ligand indices in bonds, and both arrays are sorted together so
		// each index keeps its angle.
		double[] angles = getBondAngles(a, bonds, ligandCount, ta, false);
		MolPainter.sortAngles(angles, bonds, null);

		// bond angles incl. preferred label dir
		int[] labelBonds = bonds;
		double[] labelAngles = angles;
		// With the label drawn outside, the label direction gets an extra slot with the
		// pseudo-index ligandCount, so dots avoid the label as they avoid bonds.
		if (finishLabelOut) {
			labelBonds = new int[ligandCount + 1];
			for (int i = 0; i <= ligandCount; i++) {
				labelBonds[i] = i;
			}
			labelAngles = getBondAngles(a, labelBonds, ligandCount + 1, ta, true);
			MolPainter.sortAngles(labelAngles, labelBonds, null);
		}

		// number of lone pairs to paint
		int radical = a.getRadical();
		int radicalCount = a.getRadicalCount();
		// minSubstitChoice becomes the number of dot sites; these radical codes add one to three
		// sites to the caller's count.
		if (radical == 10 || radical == 2) {
			minSubstitChoice += 2;
		} else if (radical == 1 || radical == 6) {
			minSubstitChoice += 1;
		} else if (radical == 3 || radical == 7) {
			minSubstitChoice += 2;
		} else if (radical == 11) {
			minSubstitChoice += 3;
		}

		// paint lone pairs and charge
		boolean octet = false;
		for (int i = 0; i < minSubstitChoice; i++) {
			double rad = computeLonePairAngle(a, ta, bonds, angles, labelBonds, labelAngles,
										finishLabelOut, i, minSubstitChoice);

			// check if one dot or two dots are to be painted
			boolean single = false;
			// The first site is one dot for radical 1 or radicalCount 3. For radical 11 the first
			// three sites are single dots. For codes 10 and 2, either the first site and site 2
			// (site 1 when there are only two) are single, or the last two are.
			if ( !((radical == 1 || radicalCount == 3) && i == 0) ) {
				if ( radical == 11 && i < 3 ) {
					single = true;
				} else if (radical == 10 || radical == 2) {
					if (i == 0) {
						double[] a2D = MolPainter.getLargestBondAngle2D(labelBonds, labelAngles);
						// 4.1887902047863905 is 4π/3 (240°), so this tests a span of at least 180°
						// and under 240°.
						if (a2D[1] >= Math.PI && a2D[1] < 4.1887902047863905) {
							octet = true;
							single = true;
						} else if (minSubstitChoice==2) {
							octet = true;
							single = true;
						}
					} else if (octet) {
						single = ((i==1 && minSubstitChoice==2) || i==2);
					} else if (i == minSubstitChoice - 2 || i == minSubstitChoice - 1) {
						single = true;
					}
				}
			} else {
				single = true;
			}
			if (single) {
				drawDot(g, p.x, p.y, bondLength, rad);
			} else {
				drawTwoDots(g, p.x, p.y, bondLength, rad);
			}
			// Each placed site is appended to both angle sets so the next site is placed around
			// it.
			angles = appendDouble(angles, rad);
			bonds = appendInt(bonds, bonds.length);
			// Without finishLabelOut, labelAngles is the same array as angles was, so the appended
			// array can stand for both.
			if (angles.length == labelAngles.length + 1) { // rad in labelAngles
				labelAngles = angles;
				labelBonds = bonds;
			} else { // rad added on top of label
				labelAngles = appendDouble(labelAngles, rad);
				labelBonds = appendInt(labelBonds, labelBonds.length);
			}
		}

		// draw charge if any
		if (a.getCharge() != 0) {
			drawCharge(g,a,p.x,p.y,bondLength,ta,chargeFont);
		}
	}

	/**
	 * Returns the angle where the lone pair should be painted (in radian).
	 * Expects sorted angles array.
	 */
	private static double computeLonePairAngle(MolAtom a, CTransform3D ta, int[] bonds, double[] angles,
					int[] labelBonds, double[] labelAngles, boolean finishLabelOut, int lonePairNo, int lonePairCnt) {
		double prefAngle = -1;

		// only given label dir
		if ( finishLabelOut && lonePairNo == 0 && (lonePairCnt & 1) == 1 ) {
			// compute label direction to attachment atom
			prefAngle = getPreferredLabelAngle(a, ta);

			// check preferred label direction
			prefAngle += Math.PI;
			if ( prefAngle > Math.PI) {
				prefAngle -= 2*Math.PI;
			}
			// 0.6283185307179586 is π/5 (36°); the flipped label direction is kept only if no bond
			// lies closer than that. With no bonds the difference is 2π, so it is always kept.
			if ( Math.abs(getMinAngleDifference(angles, prefAngle)) > 0.6283185307179586 ) { // use preferred label angle
				return prefAngle;
			}
		}

		// a2D[0] is used as a start angle and a2D[1] as a span. A site goes at a third of the span
		// in the listed cases, otherwise at its middle. Example: start 0, span 4π/3 with two sites
		// gives 4π/9 (80°).
		double[] a2D = MolPainter.getLargestBondAngle2D(labelBonds, labelAngles);
		if( lonePairCnt == 2 && lonePairNo == 0 && a2D[1] >= 3.7699111843077517 ) {
			prefAngle = a2D[0] + a2D[1]/3.0;
		} else if (lonePairCnt > 2 && lonePairNo == 0 && a2D[1] >= Math.PI && a2D[1] < 4.1887902047863905 ) {
			prefAngle = a2D[0] + a2D[1]/3.0;
		} else {
			prefAngle = a2D[0] + a2D[1]/2.0;
		}

		if( prefAngle > Math.PI ) {
			prefAngle -= Math.PI * 2;
		}
		return prefAngle;
	}

	/**
	 * Draws two dots at distance bondLength from (x, y), 15 degrees on either side of rad.
	 */
	private static void drawTwoDots(Graphics g, double x, double y, double bondLength, double rad) {
		// Dot diameter is 0.2·bondLength rounded, at least 1 pixel; bondLength 20 gives 4.
		double dr = 0.1*bondLength;
		int dcorr = (int)Math.round(Math.max(2*dr, 1));
		double substit_radian_distance = 0.2617993877991494;
		double c = substit_radian_distance;
		double dx = x+bondLength*Math.cos(rad-c);
		// Screen y grows downward, so the sine is subtracted.
		double dy = y-bondLength*Math.sin(rad-c);
		g.fillOval((int)Math.round(dx-dr),(int)Math.round(dy-dr),dcorr,dcorr);
		dx = x+bondLength*Math.cos(rad+c);
		dy = y-bondLength*Math.sin(rad+c);
		g.fillOval((int)Math.round(dx-dr),(int)Math.round(dy-dr),dcorr,dcorr);
	}

	/**
	 * Draws one dot at (x+bondLength*cos(rad), y-bondLength*sin(rad)).
	 */
	private static void drawDot(Graphics g, double x, double y, double bondLength, double rad) {
		double dr = 0.1*bondLength; // radius
		int dcorr = (int)Math.round(Math.max(2*dr, 1));
		// calculates dot position in the origo-centered coordinate system
		double dx = x+bondLength*Math.cos(rad);
		double dy = y-bondLength*Math.sin(rad);
		g.fillOval((int)Math.round(dx-dr),(int)Math.round(dy-dr),dcorr,dcorr);
	}

	/**
	 * Draws the charge label of the atom near (x, y), avoiding the bond directions.
	 */
	private static void drawCharge(Graphics g, MolAtom a, double x, double y, double r, CTransform3D ta, Font font) {
		double PI_4 = Math.PI/4;
		double ARC_TO_DEG = 0.017453292519943295;
		double preferredAngle = PI_4;
		double LEFT_EXCLUDE_ANGLE_LIMIT = -25*ARC_TO_DEG;
		double RIGHT_EXCLUDE_ANGLE_LIMIT = 25*ARC_TO_DEG;

		double offs = getAngleOffset(a, ta, preferredAngle);
		// If the nearest bond is within ±25° of 45°, the label moves so that bond ends up exactly
		// 25° away. Example: bond at 35° gives offs 10°, and the label moves to 60°.
		if ( offs > LEFT_EXCLUDE_ANGLE_LIMIT && offs < RIGHT_EXCLUDE_ANGLE_LIMIT) {
			if (offs <= 0) {
				preferredAngle = preferredAngle + LEFT_EXCLUDE_ANGLE_LIMIT - offs;
			} else {
				preferredAngle = preferredAngle + RIGHT_EXCLUDE_ANGLE_LIMIT - offs;
			}
		}

		double shift = 1.1*r;
		int dx = (int)Math.round(x + shift*Math.cos(preferredAngle));
		int dy = (int)Math.round(y - shift*Math.sin(preferredAngle));

		Font oldFont = g.getFont();
		g.setFont(font);
		g.drawString(formatCharge(a.getCharge()),dx,dy);
		g.setFont(oldFont);
	}

	/**
	 * Calculates bond angles.
	 * @param a MolAtom we search bond angles for.
	 * @param bonds int array of bond indices.
	 * @param bondCount size of <i>bonds</i> array.
	 * @param ta a CTransform3D 3D transform matrix.
	 * @param showPrefAngle is <i>true</i> if
	 * preferred label dir is to be added on top of bond angles.
	 * @return array of bond angles (order corresponds to <i>bonds</i>).
	 */
	private static double[] getBondAngles(MolAtom a, int[] bonds, int bondCount, 
							CTransform3D ta, boolean showPrefAngle) {
		double[] angles = new double[bondCount];
		DPoint3 c1 = a.getLocation();
		ta.transform(c1);
		double angle;

		for(int i=0; i<bondCount; i++) {
			// The last slot holds the label direction instead of a ligand, so bonds[i] there is
			// not read.
			if (showPrefAngle && i==bondCount-1) {
				// base angle
				angle = getPreferredLabelAngle(a, ta);
			} else {
				MolAtom a1 = (MolAtom)a.getLigand(bonds[i]);
				DPoint3 c2 = a1.getLocation();
				ta.transform(c2);
				angle = c1.angle2D(c2.x,c2.y);
			}
			angles[i] = angle;
		}
		return angles;
	}

	private static double getPreferredLabelAngle(MolAtom a, CTransform3D ta) {
		double angle;
		int labelDir = a.getPreferredLabelDir(ta, a.getImplicitHcount());
		// Label direction codes map 0→0, 2→π/2, 1→π, anything else→3π/2.
		if (labelDir == 0) {
			angle = 0;
		} else if (labelDir == 2) {
			angle = Math.PI/2;
		} else if (labelDir == 1) {
			angle = Math.PI;
		} else {
			angle = Math.PI*3/2;
		}
		return angle;
	}

	private static char getChargeSign() {
		String javaVer = System.getProperty("java.version");
		String osName = System.getProperty("os.name");
		// An ASCII hyphen is used only on Windows with a Java version starting "1.3.1"; otherwise
		// the sign is U+2013.
		if (osName.startsWith("Windows") && javaVer.startsWith("1.3.1")) {
			return '-';
		}
		return '\u2013';
	}

	private static String formatCharge(int charge) {
		boolean positive = charge > 0;
		// Only -1 uses chargeSign. +1 gives "+", +2 gives "++", +3 gives "3+", -2 gives "--".
		char sign = positive ? '+' :
					(charge == -1) ? chargeSign : '-';
		charge = positive ? charge : -charge;
		StringBuffer sb = new StringBuffer();
		if (charge <= 2) {
			sb.append(sign);
			if (charge == 2) {
				 sb.append(sign);
			}
		} else {
			sb.append(charge).append(sign);
		}
		return sb.toString();
	}

	private static double getAngleOffset(MolAtom a, CTransform3D t, double preferredAngle) {
		int ligandCount = a.getBondCount();
		int[] bonds = new int[ligandCount];
		for (int i = 0; i < bonds.length; i++) {
			bonds[i] = i;
		}
		double[] angles = getBondAngles(a, bonds, ligandCount, t, false);
		return getMinAngleDifference(angles, preferredAngle);
	}

	private static double getMinAngleDifference(double[] angles, double preferredAngle) {
		// Differences are wrapped into (-π, π], and the signed one of smallest magnitude is
		// returned. An empty array returns 2π.
		double minDif = 2*Math.PI;
		for (int i = 0; i < angles.length; i++) {
			double dif = preferredAngle - angles[i];
			if (dif <= -Math.PI) {
				dif += 2*Math.PI;
			} else if (dif > Math.PI) {
				dif -= 2*Math.PI;
			}
			if (Math.abs(dif) < Math.abs(minDif)) {
				minDif = dif;
			}
		}
		return minDif;
	}

	private static double[] appendDouble(double[] arr, double item) {
		double[] ret = new double[arr.length + 1];
		System.arraycopy(arr, 0, ret, 0, arr.length);
		ret[arr.length] = item;
		return ret;

	}

	private static int[] appendInt(int[] arr, int item) {
		int[] ret = new int[arr.length + 1];
		System.arraycopy(arr, 0, ret, 0, arr.length);
		ret[arr.length] = item;
		return ret;
	}
}
