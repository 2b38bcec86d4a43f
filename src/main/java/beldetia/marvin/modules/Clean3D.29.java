package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.SelectionMolecule;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.BitSet;

/**
 * Marvin module whose nested helpers build the atom placement order for 3D coordinate generation
 * and write HTML debug output.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    /**
     * Holds the per-atom sequencing arrays for one molecule. stepToNode and nodeToStep are both
     * sized atomCount, with -1 meaning "no step yet".
     */
    public class coordGen {

        //members for molecule model
        /** the molecule on which we want the new conformation */
        public SelectionMolecule mol;
        /** the distance matrix from mol */
        public double dist[][];
        /** the number of atoms in the mol we can count it on the go */
        public int atomCount;
        // when stepToNode[st]=n means at the step st the atom n will be
        // the action due to the sequential order at this step
        public int[] stepToNode;
        // when nodeToStep[n]=st means atom n will wait until step st to come to the action
        public int[] nodeToStep;
        // mark which one is placeable. after the placehierarchy it should be true
        public boolean[] partialFlags;


        //matrix flag contants
        /** none flag */
        static final int FLAG_NONE = 0;
        /** 4 directional flag, tetra hedron */
        static final int FLAG_FOUR = 4;


        //members for the coordinate engine
        /** the vector space */
        public subSpace space;

        /**
         * Chain atoms are given steps from the top of the sequence downward, one round per layer
         * of chain ends. Ring atoms are given steps from 0 upward, starting at the atom in the
         * most rings.
         */
        void generateSequence() {
            // If allocation fails the arrays are left untouched and no sequence is produced.
            if(!allocate()) return;

            int [][] btab = this.mol.getBtab();
            int [][] ctab = this.mol.getCtab();

            debug.beginSection("Generate placement sequence");
            debug.beginSection("Bond table");
            debug.printIntMatrix(btab);
            debug.endSection();
            debug.beginSection("Connection table");
            debug.printIntMatrix(ctab);
            debug.endSection();

            // initialize the variables to default values
            for (int i = 0; i< atomCount; i++)
            {
                // The counting loops below treat -1 as "not yet sequenced", so every slot must
                // start at -1.
                stepToNode[i] = -1;
                nodeToStep[i] = -1;
                partialFlags[i] = false;
            }

            //=======================
            // first we must clipping the free atoms
            //
            debug.beginSection("Clipping chain atoms");
            boolean more=true;
            int stepPointer = atomCount-1;
            int sp=atomCount;
            boolean []possibleNew = new boolean [atomCount];

            // Each round removes the current chain ends. The loop stops after a round that clips
            // nothing.
            while (more) {
                more = false;
                if (stepPointer >= 0) {
                    // Flags the highest still-free slot, the top of the block this round fills.
                    partialFlags[stepPointer] = true;
                }
                int clipCount=0;

                //degree of connection counting
                for (int ai=0; ai<atomCount; ai++){
                    int connectedCount = 0;
                    // Already sequenced atoms keep a count of 0 and never become candidates. An
                    // unsequenced atom with no unsequenced neighbour also scores 0 and is not
                    // clipped.
                    if (nodeToStep[ai]==-1) {
                        for (int j=0; j< ctab[ai].length; j++) {
                            if ( nodeToStep[ctab[ai][j]] == -1)
                                connectedCount++;
                        }
                    }
                    // Exactly one unsequenced neighbour marks a chain end.
                    if(connectedCount==1){
                        possibleNew[ai] = true;
                        clipCount++;
                    }
                    else {
                        possibleNew[ai] = false;
                    }
                }
                int tc = clipCount;
                while ( tc > 0) {
                    int p=-1;
                    int p_dc=-1;
                    int p_deg=-1;
                    for (int j=0; j< atomCount; j++){
                        if( possibleNew[j] ){
                            int tp_dc= 0 ;
                            int tp = 0 ;

                            for (int l=0; l< atomCount; l++){
                                if( nodeToStep[l]==-1 &&
                                    dist[j][l]!= 0){
                                    tp_dc++;
                                }
                                if( dist[j][l] != 0 ) {
                                    tp++;
                                }
                            }

                            // The first candidate is always taken. After that, the candidate wins
                            // if it has more unsequenced atoms at nonzero distance, with ties
                            // going to more nonzero distances overall.
                            if ( p_dc==-1 || p_dc < tp_dc ||
                                 ( p_dc==tp_dc && p_deg < tp )  ){
                                p_dc=tp_dc;
                                p=j;
                                p_deg=tp;
                            }
                        }
                    }
                    debug.println("sp "+stepPointer+" tc "+tc);
                    // As tc counts down, the slots stepPointer-clipCount+1 up to stepPointer are
                    // filled in order. For example, stepPointer 9 with 3 clipped fills slots 7, 8
                    // and 9.
                    stepToNode[stepPointer-tc+1] = p;
                    nodeToStep[stepToNode[stepPointer-tc+1]] = p;
                    // Clearing the flag keeps the same atom from being picked again in this round.
                    possibleNew[p] = false;
                    tc--;

                    more = true;
                    debug.println("Clipped node: " +
                                  p + "stepPointer: " + (stepPointer-tc+1));
                }
                // The next round fills the block directly below this one.
                stepPointer -= clipCount;
                //end while, there is no more clipper than remark the steps of clipping
                // in the order. the endpoints are in the first:
                // for example: stepHierarchy is : 0,1,2,*,4,3,5,*,6
                // * means end of the cip. at stepNumber 3 there is no cip like that
                // but where there is cip they are in inverse order. the 0
                // is the end of the first chain
                debug.beginSection("Sequence");
                debug.println("Node to step");
                debug.printIntVector(nodeToStep);
                debug.println("Step to Node");
                debug.printIntVector(stepToNode);
                debug.endSection();
                // we need to make new steppointer cause it's not 1+1
                // between the chains.
                int nextStepPointer = stepPointer + 1;
                debug.printRule();
            }
            debug.endSection();

            //part 2: placing the rings
            //label the atoms in the cycles by face (ring) number

            if(stepPointer >= 0){ //we have cycles to place
                debug.beginSection("Generate sequence for ring set.");
                debug.beginSection("Ranging ring atoms");
                //all the ringset will be here. we put the first one
                //at zero and go counting. so there will be many zeroes, and only in seldom cases
                //there will filled atoms on higher levels. example: lots of small rings and namely
                //one big
                int[] ringRangs = new int[atomCount];
                // Each row is one ring and holds the atom indices of that ring.
                int[][] sssrAtoms = this.mol.getSSSR(); // i,j i pointing to the ring,j pointing to its atom
                for(int i=0;i<sssrAtoms.length;i++){
                    for(int j=0;j<sssrAtoms[i].length;j++){
                        int actRef=sssrAtoms[i][j];
                        // Indices outside the atom range are reported and not counted.
                        if (actRef < atomCount) {
                            ringRangs[actRef]++;
                        }
                        else {
                            // *** not valid situation, error I would say
                            debug.error("sssrAtoms[i][j] >= nodes");
                        }
                    }
                }
                debug.println("Ring rangs:");
                debug.printIntVector(ringRangs);
                debug.endSection();
                //we have now the ringranges: how many rings each atom belongs to
                //the centrum is the one which belongs to the most rings
                debug.println("Looking for centrum node");
                int centrumNum=-1;
                int centrumRing=0;
                int centrumDegree=0;
                for (int i=0;i<atomCount;i++){
                    int ti=ctab[i].length;
                    // Because of <=, a later atom with the same ring count replaces an earlier
                    // one, so the last atom with the highest count is chosen. Since counts are
                    // never negative, atom 0 always matches when atomCount > 0.
                    if(centrumRing<=ringRangs[i]||( centrumRing==ringRangs[i] && ti>centrumDegree)){
                        centrumNum=i;
                        centrumRing=ringRangs[i];
                        centrumDegree=ti;
                    }
                }
                if (centrumNum == -1) {
                    debug.error("Not found a centrum.");
                }
                //we have the centrumNumber of center
                debug.println("Centrum node: "+centrumNum);
                //building a fix point where the addServe can point.
                int hsStep=0;
                // The centrum takes step 0, at the opposite end from the clipped chains.
                stepToNode[hsStep]=centrumNum;
                nodeToStep[stepToNode[hsStep]]=hsStep; //fix point is only one atom at the beginning
                hsStep++;
                debug.println("Generate sequence for the ringset");

                boolean again=true;
                while(again){
                    debug.println("Placement round start.");
                    again=false;
                    int overallMaximum=-1;
                    //first finding what is the ring number where we want to start
                    for (int i=0;i<atomCount;i++){
                        if(nodeToStep[i]==-1){
                            boolean cat=false;
                            for(int j=0;j<ctab[i].length && !cat;j++){
                                if(nodeToStep[ctab[i][j]]<hsStep && nodeToStep[ctab[i][j]]>=0)
                                    cat=true;
                            }
                            if (cat && ringRangs[i] > overallMaximum){
                                overallMaximum=ringRangs[i];
                            }
                        }
                    }
                    //placing out atoms. (we need to search for neareast neighbours
                    if(overallMaximum > -1){
                        debug.println("Placing atoms with ringnumber: " +
                                      overallMaximum);
                        int tcOldCount = hsStep;
                        int addServe=-1;
                        int actCatCount=-1;
                        int actDistCount=-1;

                        for (int i=0;i<atomCount;i++){
                            if(nodeToStep[i]==-1 && ringRangs[i]==overallMaximum){
                                int catCount= 0 ;
                                //may be not so ineffective
                                boolean cat=false;
                                // The loop stops at the first sequenced neighbour, so catCount is
                                // at most 1. The choice between candidates therefore rests on
                                // distanceCount.
                                for(int j=0;j<ctab[i].length && !cat;j++){
                                    if(nodeToStep[ctab[i][j]]<hsStep && nodeToStep[ctab[i][j]]>=0){
                                        cat=true;
                                        catCount++;
                                    }
                                }
                                if(cat){
                                    int distanceCount=0;
                                    for(int j=0; j<hsStep; j++) {
                                        if (nodeToStep[j]>=0) {
                                            if (dist[i][j] != 0) {
                                                distanceCount++;
                                            }
                                        }
                                    }
                                    if(addServe==-1 || actCatCount<catCount || ((actCatCount==catCount) && actDistCount < distanceCount)){
                                        addServe=i;
                                        actCatCount=catCount;
                                        actDistCount=distanceCount;
                                    }
                                }
                            }
                        }
                        // At most one atom is added per round. A round that adds one triggers
                        // another round.
                        if (addServe >= 0) {
                            again = true;
                            debug.println("Place #"+addServe+" rn:"+ringRangs[addServe]);
                            stepToNode[hsStep++]=addServe;
                        }
                        for (int y=tcOldCount;y<hsStep;y++){
                            nodeToStep[stepToNode[y]]=y;
                        }
                        // Marks the last filled step after every round.
                        partialFlags[hsStep-1] = true;

                        debug.beginSection("Sequence");
                        debug.println("Node to step");
                        debug.printIntVector(nodeToStep);
                        debug.println("Step to Node");
                        debug.printIntVector(stepToNode);
                        debug.endSection();
                        tcOldCount = hsStep;
                        debug.printRule();
                    }
                }
                debug.endSection();//cycle generation
                debug.endSection(); //placement sequence

            }
            debug.endSection();
        }

        /**
         * The placement sequence computed from the tails of the molecule to the centrum of the molecule.
         */
        void computeHierarchy(BitSet[] tails) {
            // stepToNode is first used as a per-atom counter and is only rebuilt as step-to-atom
            // at the end.
            if(!allocate()) return;

            //initialize the variables, we need a few defaults

            int[][] distMatrix = mol.getBtab();
            int[][] ctab = mol.getCtab();
            debug.beginSection("Generate placement sequence");
            debug.beginSection("Bond table");
            debug.printIntMatrix(distMatrix);
            debug.endSection();

            for (int i = 0; i < atomCount; i++) {
                partialFlags[i] = true;
                stepToNode[i] = 0;
                // -2 means not yet reached. It becomes -1 once the atom is reachable and
                // unnumbered, and then a step number.
                nodeToStep[i] = -2;
            }

            //-----------------
            //finding atom which has the most bounds. it will be the start atom
            int maxNeighCount = 0, stepCount = 0;
            int startingAtom = 0;
            // The first atom with the highest degree is chosen. If every degree is 0, atom 0 is
            // used.
            for (int i = 0; i < atomCount; i++) {
                int cDeg = ctab[i].length;
                if (cDeg > maxNeighCount) {
                    maxNeighCount = cDeg;
                    startingAtom = i;
                }
            }
            //starting point
            nodeToStep[startingAtom] = stepCount;
            stepToNode[startingAtom] = stepCount;
            stepCount++;
            //collect the step numbers into nodes away from the starting point
            for (int j = stepCount ; j < atomCount ; j++) {
                for (int i = 0; i < atomCount; i++) {
                    //extended tail cut for algorithm accelerating
                    if ( tails[startingAtom].get(i)) {
                        // Counts how many rounds atom i lies in the current atom's tail set.
                        stepToNode[i]++;
                    }
                    //extended recursivity of breadth-first building
                    if ( distMatrix[startingAtom][i] != -1 && nodeToStep[i]==-2) {
                        nodeToStep[i]++;
                    }
                }
                //find the most paths away (biggest number) atom which
                //has not yet numbered
                int mostAway = -1 , axID = -1;
                for (int k = 0; k < atomCount; k++){
                    // Among reachable, unnumbered atoms, the highest counter wins. Ties go to the
                    // lowest index.
                    if ( stepToNode[k] > mostAway && nodeToStep[k]==-1) {
                        mostAway = stepToNode[k];
                        axID = k;
                    }
                }
                startingAtom = axID;
                if (axID == -1) {
                    debug.println("ERROR! placement sequence cannot generated. " +
                                  "exiting.");
                    // This ends the whole JVM, not just this computation.
                    System.exit(1);
                }
                //finaly swithc the node to the step
                nodeToStep[startingAtom] = j;
            }

            debug.beginSection("Atom hierarchy");
            debug.printIntVector(nodeToStep);
            debug.endSection();

            //having the placement sequence for the all atoms from terminal to the centrum
            for (int i = 0; i < atomCount; i++) {
                // This assumes nodeToStep holds each step 0..atomCount-1 exactly once.
                stepToNode[nodeToStep[i]] = i;
            }
            debug.beginSection("Placement sequence");
            debug.printIntVector(stepToNode);
            debug.endSection();
            debug.endSection(); //placement sequence
        }
    }

    /**
     * Writes a simple HTML log. Text passed to the print methods is inserted as-is, so it must
     * already be valid HTML.
     */
    public static class debugPrintHTML {
        PrintWriter htfile;
        int open=0;
        /**
         * If the file cannot be opened, output goes to standard error, so later calls still have a
         * writer.
         */
        public debugPrintHTML(String filename) {
            try{
                FileWriter fw = new FileWriter(filename);
                // Autoflush applies only to println, so printText output waits for the next
                // println or flush.
                htfile = new PrintWriter( fw,true);
            }
            catch (Exception e) {
                htfile = new PrintWriter(System.err );
                htfile.println("ERROR! exception: " + e.getMessage());
            }
            htfile.println(
                    "<HTML><HEAD><TITLE>Automatically generated HTML document</TITLE></HEAD>" +
                    "<BODY>");
            htfile.flush();
            open = 1;
        }

        public void printLineBr(String str) { // print with BR tag
            htfile.print(str);
            htfile.println("<BR>");
        }

        public void printRule(){
            htfile.println("<HR>");
        }
        public void printText(String str) {
            htfile.print(str);
        }

        public void printLink(String href,String name) {
            // href and name are inserted without escaping.
            htfile.println("<A HREF=\""+href+"\">" + name + "</A><BR>");
        }

        public void printLinkTarget(String href,String target, String name) {
            htfile.println("<A HREF=\"" + href + "\" target =\"" + target +
                           "\">" + name + "</A><BR>");
        }

        public void close() {
            // open guards against writing the closing tags twice. A second call does nothing.
            if ( open >= 1 ) {
                htfile.println("</BODY></HTML>");
                htfile.println("<!-- file generation closed -->");
                htfile.flush();
                htfile.close();
                open = 0;
            }
        }
    }
}
