/*
 * Builds the options frame with GroupLayout. A fixed-width navigation list sits on the left, a
 * scrolling page area on the right, and the OK and Cancel buttons below. The two scroll panes are
 * private, so callers reach the content only through navList and prefPanel.
 */
package com.renreria.lisa.modules.gui.preferences;

/**
 * 
 * PreferenceForm
 *
 * The Options dialog: the list of preference sets on the left, the page of the selected set on
 * the right and OK/Cancel below. PreferenceModule fills the list, the page and the button texts
 * and attaches every listener.
 * 
 */
public class PreferenceForm extends javax.swing.JFrame {
    
    /** Creates new form PreferenceForm */
    public PreferenceForm() {
        initComponents();
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        navList = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        prefPanel = new javax.swing.JPanel();
        okButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();

        // PreferenceModule closes the dialog itself from its window listener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Single selection lets at most one preference set be selected at a time.
        navList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(navList);

        // prefPanel sits inside a scroll pane, so a page larger than the visible area can be
        // scrolled instead of being clipped.
        jScrollPane2.setViewportView(prefPanel);

        okButton.setText("OK");

        cancelButton.setText("Cancel");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The list is fixed at 130 pixels wide. The page pane starts at 520 and can grow to
        // Short.MAX_VALUE, so all extra width goes to the page. The TRAILING group puts OK and
        // Cancel at the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(okButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton)))
                .addContainerGap())
        );
        // Both panes start at 450 pixels tall and can grow, so extra height goes to them. The
        // button row keeps its height, and the BASELINE group lines up the two button texts.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // pack sizes the frame from these preferences: roughly 130 plus 520 pixels wide and 450
        // pixels tall, plus the button row and the gaps. It must come after both layout groups are
        // set.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton cancelButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    public javax.swing.JList navList;
    public javax.swing.JButton okButton;
    public javax.swing.JPanel prefPanel;
    // End of variables declaration//GEN-END:variables
    
}
