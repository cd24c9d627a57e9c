/*
 * Builds a header strip for one operator and holds the objects that go with it. initComponents
 * runs from the constructor and lays out four public controls left to right in a GridBagLayout
 * row: an expand toggle, an enabled check box, a name label that takes all spare width, and an
 * options button. That row goes in the NORTH of a BorderLayout. The Operator, its OperatorStack, a
 * parameter panel, a lock menu item and the preStack flag are reached only through getters and
 * setters; nothing in this class adds them to the layout or wires the controls to them, so callers
 * attach listeners and content.
 */
package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorStack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;

public class OperatorPanel extends javax.swing.JPanel
{
    
    /** Creates new form OperatorPanel */
    public OperatorPanel()
    {
        initComponents();
    }
    
    public Operator getOperator()
    {
        return oper;
    }
    
    public void setOperator(Operator oper)
    {
        this.oper = oper;
    }
    
    /**
     * The panel is only stored; only the NORTH region is filled here, so adding it to the layout
     * is up to the caller.
     */
    public JPanel getParameterSetJPanel()
    {
        return parameterSetJPanel;
    }
    
    public void setParameterSetJPanel(JPanel parameterSetJPanel)
    {
        this.parameterSetJPanel = parameterSetJPanel;
    }
    
    public JCheckBoxMenuItem getLockMenuItem()
    {
        return lockMenuItem;
    }
    
    public void setLockMenuItem(JCheckBoxMenuItem lockMenuItem)
    {
        this.lockMenuItem = lockMenuItem;
    }
    
    public OperatorStack getStack()
    {
        return stack;
    }
    
    public void setStack(OperatorStack stack)
    {
        this.stack = stack;
    }
    
    public boolean isPreStack()
    {
        return preStack;
    }
    
    /**
     * Defaults to false; nothing here reads the flag other than isPreStack.
     */
    public void setPreStack(boolean preStack)
    {
        this.preStack = preStack;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()//GEN-BEGIN:initComponents
    {
        headerPanel = new javax.swing.JPanel();
        expandToggleButton = new javax.swing.JToggleButton();
        enabledCheckBox = new javax.swing.JCheckBox();
        localizedTreatmentLabelLabel = new javax.swing.JLabel();
        optionsButton = new javax.swing.JButton();
        
        // A BorderLayout with only NORTH used here, which leaves the other regions free for
        // content that callers add.
        setLayout(new java.awt.BorderLayout());
        
        headerPanel.setLayout(new java.awt.GridBagLayout());
        
        expandToggleButton.setFocusable(false);
        expandToggleButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        expandToggleButton.setPreferredSize(new java.awt.Dimension(20, 20));
        // The constraints keep the default RELATIVE gridx and gridy, so the four controls sit in
        // one row in the order they are added.
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        // The wider right inset separates the toggle from the check box.
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 6);
        headerPanel.add(expandToggleButton, gridBagConstraints1);
        
        enabledCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        enabledCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 2, 2);
        headerPanel.add(enabledCheckBox, gridBagConstraints2);
        
        localizedTreatmentLabelLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // Placeholder text; callers can replace it through the public field.
        localizedTreatmentLabelLabel.setText("testing 1 2 3 localized name goes here");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        // Only the label takes spare width and height, which pushes the options button to the
        // right edge.
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        gridBagConstraints3.insets = new java.awt.Insets(2, 2, 2, 0);
        headerPanel.add(localizedTreatmentLabelLabel, gridBagConstraints3);
        
        optionsButton.setFocusable(false);
        optionsButton.setMargin(new java.awt.Insets(1, 1, 1, 1));
        optionsButton.setPreferredSize(new java.awt.Dimension(20, 20));
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.insets = new java.awt.Insets(2, 2, 2, 0);
        headerPanel.add(optionsButton, gridBagConstraints4);
        
        add(headerPanel, java.awt.BorderLayout.NORTH);
        
    }//GEN-END:initComponents
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JCheckBox enabledCheckBox;
    public javax.swing.JToggleButton expandToggleButton;
    public javax.swing.JPanel headerPanel;
    public javax.swing.JLabel localizedTreatmentLabelLabel;
    public javax.swing.JButton optionsButton;
    // End of variables declaration//GEN-END:variables
    private Operator oper;
    private javax.swing.JPanel parameterSetJPanel;
    private javax.swing.JCheckBoxMenuItem lockMenuItem;
    private OperatorStack stack;
    private boolean preStack = false;
    
}
