/*
 * Builds a Swing panel that asks for a template name, stacking three sub-panels top to bottom with
 * BoxLayout: a bordered, empty icon strip, a label over a text field, and a row holding Cancel and
 * OK buttons. The text field, buttons and sub-panels are public fields, so code that embeds the
 * panel can read the entered name and reach the buttons.
 */
package com.renreria.lisa.modules.image.metadata;

/**
 * 
 * MetaDataTemplateDialog
 *
 * Dialog for MetaDataTemplate names
 * 
 */
public class MetaDataTemplateDialog extends javax.swing.JPanel {
    
    /** Creates new form MetaDataTemplateDialog */
    public MetaDataTemplateDialog() {
        // Every component field is created inside initComponents, so the public fields stay null
        // until this call returns.
        initComponents();
    }
    
// <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
                
        // All components are created before any is configured, so the setLabelFor call below can
        // link the label to an existing text field.
        iconPanel = new javax.swing.JPanel();
        textPanel = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        metaTreatmentName = new javax.swing.JTextField();
        buttonPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Y_AXIS places the sub-panels in the order they are added: icon strip first, then the
        // text panel, then the button row.
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));

        setBorder(javax.swing.BorderFactory.createEmptyBorder(3, 3, 3, 3));
        setAlignmentX(0.0F);
        iconPanel.setLayout(new javax.swing.BoxLayout(iconPanel, javax.swing.BoxLayout.X_AXIS));

        iconPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        // A maximum height of 74 with a very large maximum width lets BoxLayout widen the icon
        // strip but never make it taller than 74 pixels.
        iconPanel.setMaximumSize(new java.awt.Dimension(32767, 74));
        iconPanel.setMinimumSize(new java.awt.Dimension(100, 74));
        add(iconPanel);

        textPanel.setLayout(new javax.swing.BoxLayout(textPanel, javax.swing.BoxLayout.Y_AXIS));

        // Capping the height at 35 pixels keeps the label-and-field block from growing taller when
        // the panel is enlarged.
        textPanel.setMaximumSize(new java.awt.Dimension(2147483647, 35));
        // setLabelFor ties the label to the text field, so accessibility tools and the label's
        // mnemonic refer to that field.
        jLabel1.setLabelFor(metaTreatmentName);
        jLabel1.setText("Enter a MetaDataTemplate  Name:");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
        jLabel1.setMaximumSize(new java.awt.Dimension(32000, 14));
        jLabel1.setMinimumSize(new java.awt.Dimension(200, 14));
        jLabel1.setPreferredSize(new java.awt.Dimension(200, 14));
        textPanel.add(jLabel1);

        // The field starts out holding preset text, which a user has to replace to enter a real
        // name.
        metaTreatmentName.setText("MetaDataTemplate Name");
        metaTreatmentName.setMaximumSize(new java.awt.Dimension(32000, 23));
        textPanel.add(metaTreatmentName);

        add(textPanel);

        buttonPanel.setLayout(new javax.swing.BoxLayout(buttonPanel, javax.swing.BoxLayout.X_AXIS));

        buttonPanel.setMaximumSize(new java.awt.Dimension(32767, 32));
        // The button row asks for 1000 pixels of width, and since a Y_AXIS BoxLayout takes the
        // widest preferred child, the whole panel prefers to be at least that wide.
        buttonPanel.setMinimumSize(new java.awt.Dimension(1000, 30));
        buttonPanel.setPreferredSize(new java.awt.Dimension(1000, 30));
        // jPanel1 is added empty before the buttons, so in this X_AXIS row it sits to the left of
        // Cancel and OK.
        buttonPanel.add(jPanel1);

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The anonymous listener hands every Cancel click to cancelButtonActionPerformed.
                cancelButtonActionPerformed(evt);
            }
        });

        buttonPanel.add(cancelButton);

        okButton.setText("OK");
        buttonPanel.add(okButton);

        add(buttonPanel);

    }// </editor-fold>//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
    }//GEN-LAST:event_cancelButtonActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JPanel buttonPanel;
    public javax.swing.JButton cancelButton;
    public javax.swing.JPanel iconPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    public javax.swing.JTextField metaTreatmentName;
    public javax.swing.JButton okButton;
    public javax.swing.JPanel textPanel;
    // End of variables declaration//GEN-END:variables
    
}
