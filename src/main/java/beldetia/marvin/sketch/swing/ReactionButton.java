/*
 * Button with two roles. As a reactant it shows the React label, one of four reactant icons and a
 * popup arrow; as a product it shows a role label and a product or agent icon, with no menu.
 * getRole and getIndex read which icon-set array is active, so role and index stay consistent only
 * through the setters. A menu choice sets the reactant index and pushes it to the panel as the
 * type of the button's BondSM.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.BondSM;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ReactionButton extends MenuButton {

	private static final long serialVersionUID = 563158119930940699L;

	public static final int REACTANT=0, PRODUCT=1;

	/**
	 * Each set holds one bitmap spec followed by four nulls; the menu draws only element 0, while
	 * setImageSpecs receives the whole array.
	 */
	private static final String[] reactantIconsA = {
		"1000000000000000000300u000F00u3---y-----F0WF00F00E00C000000000000000",
		null,null,null,null
	};

	private static final String[] reactantIconsB = {
		"1000000000000000000000000CC0SW3y--y--F--Fm1E0CC000000000000000000000",
		null,null,null,null
	};
	
	private static final String[] reactantIconsC = {
		"1000000000000000000300u000Fm--3---00u---F--F00F00E00C000000000000000",
		null,null,null,null
	};
	
	private static final String[] reactantIconsD = {
		"1000000000000000000300u000Fm--3---000m--Fy--0F00m100C000000000000000",
		null,null,null,null
	};

	private static final String[] productIconsA = {
		"10000000000W70000W7U0008C0i100C1m-70-F00C30R00W03C00000U000000000000",
		null,null,null,null
	};
	
	private static final String[] productIconsB = {
		"100000000000W70000W7UW00060Cm00-F0+-08m00W10320003C00000U00000000000",
		null,null,null,null
	};
	
	private static final String[] agentIcons = {
		"100000000000y00000ym3000W1W1000m3F00000F000000C00W1u-VW--10W10030000",
		null,null,null,null
	};
		
	private static final String[][] reactantIconSets =
		{reactantIconsA,reactantIconsB,reactantIconsC,reactantIconsD};
	
	/**
	 * Index 2 is the agent set, matching index 2 of ROLE_LABELS; the index given to setProduct
	 * selects both the label and the icon set.
	 */
	private static final String[][] productIconSets =
		{productIconsA,productIconsB,agentIcons};
	
	public static final String REACT_LABEL="React";
	public static final String[] ROLE_LABELS={"Reactant","Product","Agent"};

	private static final Font LABEL_FONT=new Font("SansSerif",Font.BOLD,10);
	
	private String[][] activeIconSets=reactantIconSets;
	
	private int reactantIndex=0;
	private int productIndex=0;
	
	private SketchPanel panel=null;
	
	private JPopupMenu menu;
	
	public ReactionButton(SketchPanel panel, int index) {
		super(" "+REACT_LABEL+" ",2,
				new BondSM(panel.getEditor(),1073741824)
				);
		this.panel=panel; 
		this.menu=buildMenu();
		setFont(LABEL_FONT);
		setReactantIndex(index);
	}
	
	public int getRole() {
		return (activeIconSets==reactantIconSets?REACTANT:PRODUCT);
	}
	
	public int getIndex() {
		return (activeIconSets==reactantIconSets?reactantIndex:productIndex);
	}
	
	public void setProduct(int index) {
		// Nothing changes when the button is already a product with the same index, so repeated
		// calls do not reset labels or kind.
		if (activeIconSets!=productIconSets || productIndex!=index) {
			activeIconSets=productIconSets;
			productIndex=index;
			setLabelAt(0,ROLE_LABELS[productIndex]);
			setLabelAt(1,ROLE_LABELS[productIndex]);
			setImageSpecs(activeIconSets[productIndex]);
			setKind(0);
		}
	}
	
	public void setReactant() {
		// Only a real switch back restores the reactant look; reactantIndex is kept, so the last
		// chosen reactant icon returns.
		if (activeIconSets!=reactantIconSets) {
			activeIconSets=reactantIconSets;
			setReactantIndex(reactantIndex);
		}
	}
	
	public void setReactantIndex(int index) {
		reactantIndex=index;
		setLabelAt(0,REACT_LABEL);
		setLabelAt(1,REACT_LABEL);
		// Expects activeIconSets to be the reactant array, as it is in the constructor, in
		// setReactant and in the menu handler.
		setImageSpecs(activeIconSets[reactantIndex]);
		setKind(2);
	}
	
	public void actionPerformed(ActionEvent ev) {
		super.actionPerformed(ev);
		if (ev.getSource() instanceof JMenuItem) {
			String type = ev.getActionCommand();
			// The action command is the item's position, set as a decimal string in buildMenu, so
			// it parses to 0 through 3.
			setReactantIndex(Integer.parseInt(type));
			BondSM bsm=(BondSM)getMode();
			bsm.setType(reactantIndex);
			setMode(bsm);
			panel.setSketchMode(bsm,false,false,false,false);
			repaint();
		}
	}
	
	protected boolean showsArrow() {
		return (getRole()==REACTANT);
	}
	
	protected JPopupMenu getMenu() {
		return menu;
	}
	
	private JPopupMenu buildMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (int i=0; i<reactantIconSets.length; i++) {
			ImageIcon ii=new ImageIcon(createBitmapImage(reactantIconSets[i][0],0xff000000));
			JMenuItem mi = new JMenuItem();
			mi.setIcon(ii);
			mi.addActionListener(this);
			mi.setActionCommand(""+i);
			menu.add(mi);
		}
		return menu;
	}
}
