package beldetia.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

/**
 * Assigns enhanced stereo groups to the stereo centers that do not
 * belong to any stereo group yet.
 */
public class EnhStereoConverter implements StereoConstants{
	
	/**
	 * Converts the molecule and, for R-group molecules, the root and all
	 * R-group members, using increasing stereo group numbers.
	 * @param mol molecule in which the conversion is to be done.
	 * @param defaultStereoTAG if true and no stereo group is defined in the
	 * molecule, the ungrouped stereo centers get the absolute group type
	 * (as they do for a molecule flagged as absolute).
	 */
	public static void convert(Molecule mol, boolean defaultStereoTAG){
		if(mol instanceof RgMolecule){
			RgMolecule rgmol = (RgMolecule) mol;
			int grpNr = 0;
			//convert root, set the group numbers
			grpNr = Math.max(grpNr, convert(rgmol.getRoot(), defaultStereoTAG, grpNr));
			//convert rgroup members, set group nr's for them
			for(int rg=0; rg<rgmol.getRgroupCount(); rg++){
				for(int m=0; m<rgmol.getRgroupMemberCount(rg); m++){
					grpNr = Math.max(grpNr, convert(rgmol.getRgroupMember(rg, m), defaultStereoTAG, grpNr));
				}
			}
		}else{
			convert(mol, defaultStereoTAG, 0);
		}
	}
	
	/**
	 * @param startGrpNr starting stereo group number in the molecule. The
	 * conversion will assign a stereo group number above startGrpNr and
	 * above the existing AND group numbers, unless the absolute type is set.
	 * @return the assigned group number, or -1 if none was assigned
	 */
	public static int convert(Molecule mol, boolean defaultStereoTAG, int startGrpNr){
		boolean hasStereoGroup = false;
		boolean hasStereo = false;
		int grpNr = startGrpNr;
		// A negative start is clamped to 0, so a new group number is always at least 1.
		grpNr = Math.max(0,grpNr);
		int assignedGrpNr = -1;
		//find if there is already ste groups defined
		for(int i=0; i<mol.getAtomCount(); i++){
			MolAtom atom = mol.getAtom(i);
			int tag = atom.getStereoGroupType();
			int parity = mol.getLocalParity(i);

			//has group type (0: none)
			if(tag != 0){
				hasStereoGroup = true;
				int nr = atom.getStereoGroupNumber();
				//3: AND group
				if(tag == 3 && grpNr<nr){
					grpNr = nr;
				}
			}
			//has visible stereo on the atom (parity 16 or 32)
			else if( (parity == 16) || ( parity == 32) ){
				hasStereo = true;
			}
		}
		//no ungrouped stereo center: nothing to do
		if(!hasStereo){
			return -1;
		}else{
			int tagToSet;
			// The absolute type is used only when the molecule has no group at all. In that case
			// no group number is set and -1 is returned, even though atoms were changed.
			if(hasStereoGroup || !(defaultStereoTAG || mol.isAbsStereo())){
				//AND group type with a new group number
				tagToSet = 3;
				assignedGrpNr = grpNr+1;
			}else{
				//no groups, and abs conversion requested, or the molecule is abs:
				// absolute group type
				tagToSet = 1;
			}
			//set a group to the ungrouped stereo centers
			for(int i=0; i<mol.getAtomCount(); i++){
				MolAtom atom = mol.getAtom(i);
				int tag = atom.getStereoGroupType();
				int parity = mol.getLocalParity(i);
				// Atoms that already have a group keep it, and only ungrouped centers with parity
				// 16 or 32 are changed.
				if(tag == 0 && (parity == 16 || parity == 32)){
					atom.setStereoGroupType(tagToSet);
					//has group number
					if(assignedGrpNr != -1){
						atom.setStereoGroupNumber(assignedGrpNr);
					}
				}
			}
			return assignedGrpNr;
		}
	}
	
}
