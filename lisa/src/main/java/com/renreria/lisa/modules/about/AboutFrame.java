/*
 * Builds an about window. The logo sits in the top-left cell. A panel of five stacked text labels
 * sits beside it, with an acknowledgement label below that panel. An OK button spans both columns
 * at the bottom. The constructor does all layout and packing, and every label starts with fixed
 * initial text. The components are public fields, so a caller can replace text, hide labels or
 * attach listeners after construction. main shows the frame on its own on the event dispatch
 * thread.
 */
package com.renreria.lisa.modules.about;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutFrame extends javax.swing.JFrame {

    /**
     * Creates new form AboutFrame
     */
    public AboutFrame() {
        // initComponents must finish before any public field is used: until it runs, every label,
        // the panel and the button are null.
        initComponents();		
	
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
 	// <editor-fold defaultstate="collapsed" desc="Generated Code">                          
	private void initComponents() {

		// Every component is created up front, so the later steps can configure and place them in
		// any order.
		LogoLable = new javax.swing.JLabel();
		VersionPanel = new javax.swing.JPanel();
		TitleLabel = new javax.swing.JLabel();
		VersionLabel = new javax.swing.JLabel();
		BuildLabel = new javax.swing.JLabel();
		copyRightLabel = new javax.swing.JLabel();
		TechSuppotLabel = new javax.swing.JLabel();
		DolceVitaLabel = new javax.swing.JLabel();
		OKButton = new javax.swing.JButton();

		// DISPOSE_ON_CLOSE releases this window only, unlike EXIT_ON_CLOSE, which would call
		// System.exit and end the whole program.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Because the frame's preferred size is set explicitly, pack() sizes the window to 600x500
		// whatever its children ask for.
		setPreferredSize(new java.awt.Dimension(600, 500));
		getContentPane().setLayout(new java.awt.GridBagLayout());

		LogoLable.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		// The image must be on the classpath at this absolute path. A null URL makes the ImageIcon
		// constructor throw, so the frame could not be built.
		LogoLable.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/renreria/lisa/core/ImageWorksLogo.png")));
		LogoLable.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		LogoLable.setMaximumSize(new java.awt.Dimension(350, 350));
		LogoLable.setMinimumSize(new java.awt.Dimension(100, 100));
		// GridBagLayout uses the preferred and minimum sizes but ignores the 350x350 maximum set
		// above.
		LogoLable.setPreferredSize(new java.awt.Dimension(125, 125));
		// Content pane grid: column 0, row 0 holds the logo, anchored NORTH so it stays at the top
		// when the panel beside it is taller. Column 1 holds the panel in row 0 and the
		// acknowledgement label in row 1.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(LogoLable, gridBagConstraints);

		VersionPanel.setFont(VersionPanel.getFont());
		VersionPanel.setMinimumSize(new java.awt.Dimension(250, 300));
		VersionPanel.setName(""); // NOI18N
		VersionPanel.setPreferredSize(new java.awt.Dimension(350, 300));
		// Inside the panel the five labels stack in column 0, rows 0 to 4. Each fills its cell,
		// anchors WEST and has 5px insets above and below but none at the sides, so their left
		// edges line up.
		VersionPanel.setLayout(new java.awt.GridBagLayout());

		// OR-ing BOLD into the current style keeps any existing style bits while adding bold. For
		// example, a 12pt plain font becomes 19pt bold.
		TitleLabel.setFont(TitleLabel.getFont().deriveFont(TitleLabel.getFont().getStyle() | java.awt.Font.BOLD, TitleLabel.getFont().getSize()+7));
		TitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		TitleLabel.setText("ViewAll");
		java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
		gridBagConstraints_1.gridx = 0;
		gridBagConstraints_1.gridy = 0;
		gridBagConstraints_1.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_1.insets = new java.awt.Insets(5, 0, 5, 0);
		VersionPanel.add(TitleLabel, gridBagConstraints_1);

		// The float argument matters: deriveFont(float) changes only the size (12pt becomes 13pt),
		// while deriveFont(int) would set the style instead.
		VersionLabel.setFont(VersionLabel.getFont().deriveFont(VersionLabel.getFont().getSize()+1f));
		VersionLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		VersionLabel.setText("Version 1.0");
		java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
		gridBagConstraints_2.gridx = 0;
		gridBagConstraints_2.gridy = 1;
		gridBagConstraints_2.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_2.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_2.insets = new java.awt.Insets(5, 0, 5, 0);
		VersionPanel.add(VersionLabel, gridBagConstraints_2);

		BuildLabel.setFont(BuildLabel.getFont().deriveFont(BuildLabel.getFont().getSize()+1f));
		BuildLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		BuildLabel.setText("build...");
		// Constraint names are numbered out of row order. The gridy value, not the name, decides
		// where each label lands.
		java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
		gridBagConstraints_8.gridx = 0;
		gridBagConstraints_8.gridy = 2;
		gridBagConstraints_8.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_8.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_8.insets = new java.awt.Insets(5, 0, 5, 0);
		VersionPanel.add(BuildLabel, gridBagConstraints_8);

		copyRightLabel.setFont(copyRightLabel.getFont().deriveFont(copyRightLabel.getFont().getSize()+1f));
		copyRightLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		copyRightLabel.setText("copyright");
		java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
		gridBagConstraints_3.gridx = 0;
		gridBagConstraints_3.gridy = 3;
		gridBagConstraints_3.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_3.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_3.insets = new java.awt.Insets(5, 0, 5, 0);
		VersionPanel.add(copyRightLabel, gridBagConstraints_3);

		TechSuppotLabel.setFont(TechSuppotLabel.getFont().deriveFont(TechSuppotLabel.getFont().getSize()+1f));
		TechSuppotLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		TechSuppotLabel.setText("tech support");
		// The fixed 250x150 minimum and preferred size reserve room for several lines of text, and
		// the width matches the panel's 250 minimum.
		TechSuppotLabel.setMaximumSize(new java.awt.Dimension(1000, 1000));
		TechSuppotLabel.setMinimumSize(new java.awt.Dimension(250, 150));
		TechSuppotLabel.setName(""); // NOI18N
		TechSuppotLabel.setPreferredSize(new java.awt.Dimension(250, 150));
		java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
		gridBagConstraints_7.gridx = 0;
		gridBagConstraints_7.gridy = 4;
		gridBagConstraints_7.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_7.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_7.insets = new java.awt.Insets(5, 0, 5, 0);
		VersionPanel.add(TechSuppotLabel, gridBagConstraints_7);

		// gridx 1, row 0 places the panel to the right of the logo.
		java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
		gridBagConstraints_6.gridx = 1;
		gridBagConstraints_6.gridy = 0;
		gridBagConstraints_6.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_6.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(VersionPanel, gridBagConstraints_6);

		DolceVitaLabel.setFont(DolceVitaLabel.getFont().deriveFont(DolceVitaLabel.getFont().getSize()+1f));
		DolceVitaLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		// JLabel renders text starting with the html tag as HTML, so the break tag splits this
		// text onto two lines.
		DolceVitaLabel.setText("<html> Thank you to Sample Kennels www.sample-kennels.example <br /> for their picture of Steed, displayed in the Dog Template.<html>");
		java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
		gridBagConstraints_4.gridx = 1;
		gridBagConstraints_4.gridy = 1;
		gridBagConstraints_4.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints_4.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints_4.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(DolceVitaLabel, gridBagConstraints_4);

		OKButton.setText("OK");
		OKButton.setOpaque(false);
		// This listener only forwards to OKButtonActionPerformed. Other listeners added to the
		// public OKButton field run on the same click.
		OKButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				OKButtonActionPerformed(evt);
			}
		});
		// gridwidth 2 in row 2 with the default CENTER anchor centres the button under both
		// columns.
		java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
		gridBagConstraints_5.gridx = 0;
		gridBagConstraints_5.gridy = 2;
		gridBagConstraints_5.gridwidth = 2;
		gridBagConstraints_5.insets = new java.awt.Insets(5, 5, 5, 5);
		getContentPane().add(OKButton, gridBagConstraints_5);

		getAccessibleContext().setAccessibleParent(this);

		// pack lays out the grid and makes the frame displayable, but it stays hidden until a
		// caller calls setVisible(true).
		pack();
	}


   private void OKButtonActionPerformed(java.awt.event.ActionEvent evt) {                                         
    }// </editor-fold>                        

 
    /**
     * invokeLater builds and shows the frame on the event dispatch thread, where Swing components
     * must be created and changed.
     */
    public static void main(String args[]) {
		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				new AboutFrame().setVisible(true);
			}
		});
    }
    /**
     * These fields are assigned only in initComponents and are public so that code outside the
     * frame can set their text, visibility and listeners.
     */
    public JLabel BuildLabel;
    public JLabel DolceVitaLabel;
    public JLabel LogoLable;
    public JButton OKButton;
    public JLabel TechSuppotLabel;
    public JLabel TitleLabel;
    public JLabel VersionLabel;
    public JPanel VersionPanel;
    public JLabel copyRightLabel;
                 
}
