/*
 * Builds a window with a name label at the top, a scrolling single-column panel for study rows in
 * the middle, and Merge and Cancel buttons along the bottom. The constructor lays everything out
 * once through initComponents. All components are public fields, so other code reaches them
 * directly to fill the study panel or attach actions. No listeners are attached here. main opens
 * an empty instance on its own.
 */
package com.renreria.lisa.modules.patient.gui;

import java.awt.EventQueue;
import java.awt.GridLayout;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

public class MergeStudyJFrame extends JFrame {

	/**
	 * Public so outside code can attach actions and fill the panel; until then both buttons do
	 * nothing when clicked.
	 */
	public JButton MergeButton;
	public JButton cancelButton;
	public JLabel patNameLabel;
	
	
	/**
	 * Rows added here stack vertically, one per grid row, and the scroll pane around it scrolls
	 * once they outgrow the view.
	 */
	public JPanel studyPanel;
	public JScrollPane studyScrollPane;
	

    public MergeStudyJFrame() {
        initComponents();
    }

	                          
    private void initComponents() {
    	this.patNameLabel = new JLabel();
        this.MergeButton = new JButton();
        this.cancelButton = new JButton();
        this.studyScrollPane = new JScrollPane();
        this.studyPanel = new JPanel();

        // Closing this window exits the whole JVM, not just the frame, because EXIT_ON_CLOSE calls
        // System.exit.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        this.patNameLabel.setText("Patient Name");

        this.MergeButton.setText("Merge");

        this.cancelButton.setText("Cancel");
     
                
        // Zero rows with one column means any number of rows: each added component gets a
        // full-width row, and all rows share one height, so three components split the panel
        // height in thirds.
        this.studyPanel.setLayout(new GridLayout(0,1));
        this.studyScrollPane.setViewportView(this.studyPanel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The three rows sit in one parallel group so their left edges line up. The gap between
        // Merge and Cancel is at least 252 and grows with the window, which keeps Cancel at the
        // right edge. The label is fixed at 380 wide, while the scroll pane starts at 380 and
        // stretches.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(MergeButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 252, Short.MAX_VALUE)
                        .addComponent(cancelButton))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(patNameLabel, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(studyScrollPane, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Only the scroll pane can grow vertically (preferred 319, no maximum), so extra window
        // height goes to the study list while the label and buttons keep their height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(patNameLabel)
                .addGap(18, 18, 18)
                .addComponent(studyScrollPane, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(MergeButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // Must come after both layout groups are set, since it sizes the frame from the preferred
        // sizes they define.
        pack();
    }

                                   
                 

    public static void main(String[] args) {
    	// Creating and showing the frame on the event dispatch thread keeps all Swing access on
    	// the one thread Swing expects.
    	EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {
                new MergeStudyJFrame().setVisible(true);
            }
        });
    }
  
}
