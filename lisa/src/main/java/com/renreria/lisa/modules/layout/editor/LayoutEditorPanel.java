/*
 * Swing form that builds the layout editor screen: a column of controls on the east side and a
 * scroll pane for editing that fills the rest. The constructor calls initComponents, which first
 * creates every component and then sets sizes, text and grid constraints and nests the panels. The
 * components are public fields, so other code reads them and changes them directly. The form
 * attaches no listeners to any of its buttons.
 */
package com.renreria.lisa.modules.layout.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Swing form for the layout editor: a control panel on the east side
 * and a scrollable editing area in the center.
 */
@SuppressWarnings("all")
public class LayoutEditorPanel extends JPanel {

	/** Creates new form LayoutEditorPanel */
	public LayoutEditorPanel() {
		// Every component field stays null until this call returns, so code that uses the fields
		// must run after construction.
		initComponents();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		// All components are created before any of them is configured or added, because the later
		// add calls pass these fields and Container.add throws on a null component.
		controlPanel = new JPanel();
		buttonPanelTop = new JPanel();
		undoButton = new JButton();
		expertModeToggleButton = new JToggleButton();
		schematicOuterPanel = new JPanel();
		jLabel1 = new JLabel();
		buttonPanelLayout = new JPanel();
		titleLabel = new JLabel();
		newLayoutButton = new JButton();
		setScchematicButton = new JButton();
		deleteLayoutButton = new JButton();
		loadLayoutButton = new JButton();
		saveButton = new JButton();
		saveAsButton = new JButton();
		buttonPanelPlaceholder = new JPanel();
		addRegionButton = new JButton();
		deleteRegionButton = new JButton();
		editRegionButton = new JButton();
		newPlaceholderButton = new JButton();
		deletePlaceholderButton = new JButton();
		editPlaceholderButton = new JButton();
		enlargePlaceholderButton = new JButton();
		speciesPanel = new JPanel();
		speciesComboBox = new JComboBox<>();
		editScrollPane = new JScrollPane();

		// In BorderLayout the EAST child keeps its preferred width and the CENTER child takes all
		// the space that is left, so the edit scroll pane grows with the window while the controls
		// stay about 400 wide.
		setLayout(new BorderLayout());

		// Each section below is added with gridwidth REMAINDER, so every section gets its own row,
		// stacked top to bottom in the order the add calls run: top buttons, schematic, layout
		// buttons, placeholder buttons, species.
		controlPanel.setLayout(new GridBagLayout());

		controlPanel.setBorder(BorderFactory.createTitledBorder(""));
		controlPanel.setPreferredSize(new Dimension(400, 400));
		undoButton.setText("undo");
		// Buttons are made unfocusable so that clicking one does not take keyboard focus away from
		// the component that had it.
		undoButton.setFocusable(false);
		// buttonPanelTop keeps the default FlowLayout of JPanel, so undo and the expert mode
		// toggle sit side by side in one centered row.
		buttonPanelTop.add(undoButton);

		expertModeToggleButton.setText("expert mode");
		expertModeToggleButton.setFocusable(false);
		buttonPanelTop.add(expertModeToggleButton);

		// One variable is reused, but a new constraints object is made before each add, so
		// settings such as weightx or anchor from the previous child do not carry over.
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// A bottom inset of 5 leaves a five-pixel gap under each section of the control column.
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		controlPanel.add(buttonPanelTop, gridBagConstraints);

		schematicOuterPanel.setLayout(new BorderLayout());

		schematicOuterPanel.setBackground(new Color(0, 153, 153));
		// With equal minimum and preferred sizes, GridBagLayout keeps this area at 360 by 360 even
		// when it falls back to minimum sizes because the column is short of room.
		schematicOuterPanel.setMinimumSize(new Dimension(360, 360));
		schematicOuterPanel.setPreferredSize(new Dimension(360, 360));
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		// The label text marks where the schematic component is to be placed; the label fills the
		// teal panel through BorderLayout.CENTER.
		jLabel1.setText("schematic component goes here");
		schematicOuterPanel.add(jLabel1, BorderLayout.CENTER);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		controlPanel.add(schematicOuterPanel, gridBagConstraints);

		// The layout panel has a title row and then two rows of three buttons: new layout,
		// schematic and del layout, then load, save and save as; REMAINDER on the third button of
		// each row closes that row.
		buttonPanelLayout.setLayout(new GridBagLayout());

		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setText("Layout Title Here");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// weightx 1 together with fill HORIZONTAL stretches the title across the whole width, and
		// its text is centered in that width.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 6, 2);
		buttonPanelLayout.add(titleLabel, gridBagConstraints);

		newLayoutButton.setText("new layout");
		newLayoutButton.setFocusable(false);
		// A one-pixel margin leaves room for the text inside the button; equal minimum, preferred
		// and maximum sizes fix every button at 80 by 80.
		newLayoutButton.setMargin(new Insets(1, 1, 1, 1));
		newLayoutButton.setMaximumSize(new Dimension(80, 80));
		newLayoutButton.setMinimumSize(new Dimension(80, 80));
		newLayoutButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		// In each row, extra width goes only to the first and third cells, which have weightx 1,
		// while the middle cell has weight 0. With the first button anchored EAST and the third
		// WEST, the three buttons stay together in the middle. For example, in a 300-pixel row,
		// three cells of 84 use 252 pixels, and the 48 left over gives 24 pixels to each outer
		// cell.
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(newLayoutButton, gridBagConstraints);

		setScchematicButton.setText("schematic");
		setScchematicButton.setFocusable(false);
		setScchematicButton.setMargin(new Insets(1, 1, 1, 1));
		setScchematicButton.setMaximumSize(new Dimension(80, 80));
		setScchematicButton.setMinimumSize(new Dimension(80, 80));
		setScchematicButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(setScchematicButton, gridBagConstraints);

		deleteLayoutButton.setText("del layout");
		deleteLayoutButton.setFocusable(false);
		deleteLayoutButton.setMargin(new Insets(1, 1, 1, 1));
		deleteLayoutButton.setMaximumSize(new Dimension(80, 80));
		deleteLayoutButton.setMinimumSize(new Dimension(80, 80));
		deleteLayoutButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		// REMAINDER makes del layout the last cell in its row, so the next button, load, starts a
		// new row.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(deleteLayoutButton, gridBagConstraints);

		loadLayoutButton.setText("load");
		loadLayoutButton.setFocusable(false);
		loadLayoutButton.setMargin(new Insets(1, 1, 1, 1));
		loadLayoutButton.setMaximumSize(new Dimension(80, 80));
		loadLayoutButton.setMinimumSize(new Dimension(80, 80));
		loadLayoutButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(loadLayoutButton, gridBagConstraints);

		saveButton.setText("save");
		saveButton.setFocusable(false);
		saveButton.setMargin(new Insets(1, 1, 1, 1));
		saveButton.setMaximumSize(new Dimension(80, 80));
		saveButton.setMinimumSize(new Dimension(80, 80));
		saveButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(saveButton, gridBagConstraints);

		saveAsButton.setText("save as");
		saveAsButton.setFocusable(false);
		saveAsButton.setMargin(new Insets(1, 1, 1, 1));
		saveAsButton.setMaximumSize(new Dimension(80, 80));
		saveAsButton.setMinimumSize(new Dimension(80, 80));
		saveAsButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelLayout.add(saveAsButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// buttonPanelLayout and buttonPanelPlaceholder are the only sections with weighty 1, so
		// they split any extra height of the control column, and the other sections keep their own
		// heights.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		controlPanel.add(buttonPanelLayout, gridBagConstraints);

		// The placeholder panel has a row of three region buttons, ended by editRegion, and then a
		// row of four placeholder buttons, ended by enlarge. None of these cells has a weight, so
		// GridBagLayout centers the whole grid in the panel.
		buttonPanelPlaceholder.setLayout(new GridBagLayout());

		addRegionButton.setText("add region");
		addRegionButton.setFocusable(false);
		addRegionButton.setMargin(new Insets(1, 1, 1, 1));
		addRegionButton.setMaximumSize(new Dimension(80, 80));
		addRegionButton.setMinimumSize(new Dimension(80, 80));
		addRegionButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(addRegionButton, gridBagConstraints);

		deleteRegionButton.setText("del region");
		deleteRegionButton.setFocusable(false);
		deleteRegionButton.setMargin(new Insets(1, 1, 1, 1));
		deleteRegionButton.setMaximumSize(new Dimension(80, 80));
		deleteRegionButton.setMinimumSize(new Dimension(80, 80));
		deleteRegionButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(deleteRegionButton, gridBagConstraints);

		editRegionButton.setText("edit region");
		editRegionButton.setFocusable(false);
		editRegionButton.setMargin(new Insets(1, 1, 1, 1));
		editRegionButton.setMaximumSize(new Dimension(80, 80));
		editRegionButton.setMinimumSize(new Dimension(80, 80));
		editRegionButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the row of region buttons here, so add place starts the second row.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(editRegionButton, gridBagConstraints);

		newPlaceholderButton.setText("add place");
		newPlaceholderButton.setFocusable(false);
		newPlaceholderButton.setMargin(new Insets(1, 1, 1, 1));
		newPlaceholderButton.setMaximumSize(new Dimension(80, 80));
		newPlaceholderButton.setMinimumSize(new Dimension(80, 80));
		newPlaceholderButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(newPlaceholderButton, gridBagConstraints);

		deletePlaceholderButton.setText("del place");
		deletePlaceholderButton.setFocusable(false);
		deletePlaceholderButton.setMargin(new Insets(1, 1, 1, 1));
		deletePlaceholderButton.setMaximumSize(new Dimension(80, 80));
		deletePlaceholderButton.setMinimumSize(new Dimension(80, 80));
		deletePlaceholderButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(deletePlaceholderButton, gridBagConstraints);

		editPlaceholderButton.setText("edit place");
		editPlaceholderButton.setFocusable(false);
		editPlaceholderButton.setMargin(new Insets(1, 1, 1, 1));
		editPlaceholderButton.setMaximumSize(new Dimension(80, 80));
		editPlaceholderButton.setMinimumSize(new Dimension(80, 80));
		editPlaceholderButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(editPlaceholderButton, gridBagConstraints);

		enlargePlaceholderButton.setText("enlarge");
		enlargePlaceholderButton.setFocusable(false);
		enlargePlaceholderButton.setMargin(new Insets(1, 1, 1, 1));
		enlargePlaceholderButton.setMaximumSize(new Dimension(80, 80));
		enlargePlaceholderButton.setMinimumSize(new Dimension(80, 80));
		enlargePlaceholderButton.setPreferredSize(new Dimension(80, 80));
		gridBagConstraints = new GridBagConstraints();
		// enlarge ends the second row, which makes the placeholder row one button longer than the
		// region row above it.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		buttonPanelPlaceholder.add(enlargePlaceholderButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		controlPanel.add(buttonPanelPlaceholder, gridBagConstraints);

		speciesPanel.setLayout(new GridBagLayout());

		// The combo box starts with four fixed entries; because the field is public, other code
		// can replace this model.
		speciesComboBox.setModel(new DefaultComboBoxModel<>(new String[]{ "Item 1", "Item 2", "Item 3", "Item 4" }));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		speciesPanel.add(speciesComboBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		controlPanel.add(speciesPanel, gridBagConstraints);

		add(controlPanel, BorderLayout.EAST);

		// Both scroll bars are always shown, so the edit area does not jump in size when its
		// content grows past the viewport.
		editScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		editScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		editScrollPane.setAutoscrolls(true);
		// With wheel scrolling turned off, the scroll pane does not move its view when the mouse
		// wheel turns over it.
		editScrollPane.setWheelScrollingEnabled(false);
		add(editScrollPane, BorderLayout.CENTER);

	}




	/**
	 * All fields are public and are assigned only in initComponents, so they are non-null only
	 * after the constructor has run.
	 */
	public JButton addRegionButton;
	public JPanel buttonPanelLayout;
	public JPanel buttonPanelPlaceholder;
	public JPanel buttonPanelTop;
	public JPanel controlPanel;
	public JButton deleteLayoutButton;
	public JButton deletePlaceholderButton;
	public JButton deleteRegionButton;
	public JButton editPlaceholderButton;
	public JButton editRegionButton;
	public JScrollPane editScrollPane;
	public JButton enlargePlaceholderButton;
	public JToggleButton expertModeToggleButton;
	public JLabel jLabel1;
	public JButton loadLayoutButton;
	public JButton newLayoutButton;
	public JButton newPlaceholderButton;
	public JButton saveAsButton;
	public JButton saveButton;
	public JPanel schematicOuterPanel;
	public JButton setScchematicButton;
	/**
	 * The field is declared as a raw JComboBox; the class annotation silences the raw-type
	 * warnings this causes.
	 */
	public JComboBox speciesComboBox;
	public JPanel speciesPanel;
	public JLabel titleLabel;
	public JButton undoButton;
}
