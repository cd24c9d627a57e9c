package com.renreria.lisa.modules.gui.preferences;

import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameter;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Module preference definitions for 
 * the PreferenceModule.
 */
public class PreferenceSetImpl implements PreferenceSet {

    /** Name in hierarchial tree */  
    private String name = "please give me a name"; 
    
    /** Path from root in hierarchial tree */
    private String path = "";              
    
    /** Weight of cell in hierarchical display */
    private int weight;  
    
    /** Icon for this node of the hierarchical tree */
    private Icon icon;    
    
    /** Array of preference sets */ 
    private ArrayList<PreferenceSet> sets = new ArrayList<PreferenceSet>(); 

    /** Icon Name Label of the icon (if the parent is a tabbed pane) */
    private String iconLabel;  
    
    /** Tool tip text for an icon label */
    private String toolTipText = "Need to add a tool tip";
    
    /** Array of GUI parameters associated with this preference set */
    private ArrayList<GuiParameter> parameters = new ArrayList<GuiParameter>();
    
    /** Title text used by the preference GUI */
    private String title;

    /** Parent preference set */
    private PreferenceSet parent = null;
    
    /** Determines if the preference set is a sub set; a sub set does not
     * receive its own card in a tab pane, its values are placed within
     * the parent's card */
    private boolean subSet = true;

    /** Border is visible or not */
    private boolean borderVisible = true;
    
    /**
     * Constructor
     * @throws ApplicationException 
     */
    public PreferenceSetImpl() throws ApplicationException {
    	// Every instance loads system.png next to PreferenceModule as its default icon; if that
    	// resource is missing, construction fails even when setIcon would replace the icon later.
    	URL iconUrl;
        iconUrl = PreferenceModule.class.getResource("system.png");
    	if (iconUrl == null) {
    		throw new ApplicationException("Error 113: Image icon not found: system.png - Error in registering preferences for PreferenceModule");
    	}
        else {
        	setIcon(new ImageIcon(iconUrl));
        }
      
    }

    /**
     * Get the name of PreferenceSet
     * @return the value of PreferenceSet name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of PreferenceSet
     * @param name name of the PreferenceSet
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the path of PreferenceSet
     * @return the path value of PreferenceSet 
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the path of PreferenceSet
     * @param path path of the PreferenceSet
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Get the weight of PreferenceSet
     * @return the weight value of PreferenceSet
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Set the weight of PreferenceSet
     * @param weight weight of the PreferenceSet
     */
    public void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Get the Icon image of PreferenceSet
     * @return the icon image of PreferenceSet
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Set the Icon image of PreferenceSet
     * @param icon the icon view of the PreferenceSet
     */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /**
     * Add Parameter Set to the PreferenceSet tree
     * @param set the Parameter tree of the PreferenceSet
     */
    public void add(PreferenceSet set) {
    	// The child's parent link is set before it is stored. A set later added to another parent
    	// points to the new parent but stays in this list too.
    	set.setParent(this);
        sets.add(set);
    }

    /**
     * Insert the Parameter to the PreferenceSet at a chosen index
     * @param set the Set of the parameter
     * @param index position of the parameter  
     */
    public void insert(PreferenceSet set,
                       int index) {
    	set.setParent(this);
        // index must be from 0 to getSetCount(); otherwise ArrayList throws
        // IndexOutOfBoundsException before the child is stored, though its parent is already
        // changed.
        sets.add(index,set);
    }
    
    /**
     * Get the preference set count
     * @return count the count value to return
     */
    public int getSetCount() {
    	return sets.size();
    }

    /**
     * Get the sub set count
     * @return count sub count value to return
     */
    public int getSubSetCount() {
    	// Counts children still flagged as sub sets. subSet defaults to true, so a child counts
    	// until setSubSet(false) is called.
    	int count= 0;
 	   for(PreferenceSet set: sets) {
 	     if (set.isSubSet())  {
 	       count++;
 	     }
 	   }
    	
    	return count;
    }

    /**
     * Get the Specification PreferenceSet  
     * @param index the preference set index
     * @return 	preference set index
     */
    public PreferenceSet getSet(int index) {
    	return sets.get(index);
    }

    /**
     * Get the index of Specification Set of PreferenceSet
     * @param set Specification set of PreferenceSet
     * @return index of the Specification set
     */
    public int getIndex(PreferenceSet set) {
    	// Matches by equals and returns -1 when the set is not a child.
    	return sets.indexOf(set);
    }

    /**
     * Add Specification Set of PreferenceSet into tree
     * @param set Specification Set of PreferenceSet
     * @throws ApplicationException exception condition
     */
    public void append(PreferenceSet set) 
    throws ApplicationException {
    	// Copies only the other set's parameters, not its child sets, title or icon. Each one goes
    	// through the weight-ordered add, so the copies merge into this set's order instead of
    	// being appended as a block.
    	for(int pardex=0;pardex < set.getParameterCount();pardex++) {
    		add(set.getParameter(pardex));
    	}
    }
    

    /**
     * Get the icon Label
     * @return the icon label
     */
    public String getIconLabel() {
        return iconLabel;
    }

    /**
     * Set the icon Label
     * @param iconLabel the iconLabel to set
     */
    public void setIconLabel(String iconLabel) {
        this.iconLabel = iconLabel;
    }

    /**
     * Get the PreferenceSet ToolTip 
     * @return string tip view of preference
     */
    public String getToolTipText() {
        return toolTipText;
    }

    /**
     * Set the PreferenceSet ToolTip 
     * @param toolTipText string tip view to set
     */
    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    /**
     * Add the gui parameter to the PreferenceSets gui panel
     * @param parameter the GUI parameter added to the panel
     * @throws ApplicationException exception condition 
     */

    public void add(GuiParameter parameter) 
    throws ApplicationException {
    	// Keeps parameters sorted by ascending weight. A new parameter goes before the first one
    	// with a strictly greater weight, so equal weights keep their insertion order. Example:
    	// weights [1,3,3,5] plus a new 3 gives [1,3,3,3,5], inserted at index 3.
    	int index = 0;
    	for(index=0;index < parameters.size();index++) {
    		if(parameters.get(index).getWeight() > parameter.getWeight())  {
    			parameters.add(index,parameter);
    			break;
    		}
    	} /* for(index=0;index < parameters.size();index++) */

    	// Without a break the loop ends with index equal to the size, so the parameter is
    	// appended. After an insert the list has grown by one, so index is below the size and the
    	// parameter is not added twice.
    	if (index >= parameters.size()) {
    		parameters.add(parameter);
    	}
    } 
    
    /**
     * Add GuiParameterData to the PreferenceSet
     * @param data  the gui parameter data to the set
     * @throws ApplicationException  exception condition
     */
    
    public void add(GuiParameterData data) 
    throws ApplicationException {
    	// Goes through the same weight-ordered insert. The cast requires data to be a GuiParameter
    	// at runtime.
    	add((GuiParameter)data);
    }
    
    /**
     * get the GUI parameter parameter of the Panel
     * @param index the parameter index
     * @return the gui parameter of the index selected
     */

    public GuiParameter getParameter(int index) {
    	return parameters.get(index);
    }
    
    /**
     * Get the gui parameter count of the Panel 
     * @return count the number of parameters parameter
     */
    public int getParameterCount() {
    	return parameters.size();
    }
    
    /**
     * Get the GUI panel 
     * @return panel the panel view of the GUI 
     * @throws ApplicationException exception condition 
     */

    public JPanel createGui() 
    throws ApplicationException {
    	// Builds one vertical column: this set's parameters in weight order, then panels for child
    	// sets not flagged as sub sets, built recursively. Each entry is followed by a 10 pixel
    	// gap, and children flagged as sub sets are not drawn here.
    	JPanel panel = new JPanel();      
    	panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
    	JPanel parameterPanel = null;
       	
    	for(GuiParameter parameter : parameters) {
    		parameterPanel = parameter.getJPanel();
    		
    		// BoxLayout along Y lines children up by their X alignment. Mixed alignments would
    		// shift panels sideways, so every child is left aligned.
    		parameterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    		panel.add(parameterPanel);
    		panel.add(Box.createVerticalStrut(10));
    	}
    	
 	   for(PreferenceSet set: sets) {
 	    if (!set.isSubSet()) {
    		JPanel subPanel = set.createGui();

    		subPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    		panel.add(subPanel);
    		panel.add(Box.createVerticalStrut(10));
 	    }
 	   }

       	panel.setToolTipText(toolTipText);
       	// With the border hidden, an empty border replaces the titled one, so the title is not
       	// shown.
       	if (borderVisible) 
       		panel.setBorder(BorderFactory.createTitledBorder(title));
       	else 
           	panel.setBorder(BorderFactory.createEmptyBorder());

       	panel.setVisible(true);
       	return panel;
    }

    /**
     * Get the tile of preference set
     * @return the title value 
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the title of PreferenceSet 
     * @param title the preference title 
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get the parent PreferenceSet of preference set
     * @return the parent preference set
     */
	public PreferenceSet getParent() {
		return parent;
	}

    /**
     * Set the parent PreferenceSet of preference set
     * @param parent the parent preference set
     */
	public void setParent(PreferenceSet parent) {
		this.parent = parent;
	}

	/** Get the visual state of sub set value
     * @return subSet  
	 */
	public boolean isSubSet() {
		return subSet;
	}

	/**
     * Set the visual state of sub set value
     * @param 	subSet
	 */
	public void setSubSet(boolean subSet) {
		this.subSet = subSet;
	}

	/**  Set border visibility */
	public void setBorderVisible (boolean borderVisible) {
		this.borderVisible = borderVisible;
	}
	
	/**  Get border visibility */
	public boolean isBorderVisible()  {
		return borderVisible;
	}

} /* public class PreferenceSetImpl implements PreferenceSet */
