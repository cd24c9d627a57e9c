/*
 * Builds a window that lists preview windows in a single-selection list, with a text field below
 * it and a row of Add, Remove and Done buttons. The constructor only builds and lays out the
 * components. The list, the text field and the three buttons are public fields, so whoever owns
 * the form gives the buttons their behaviour and fills the list. Of the handlers wired here, only
 * a click in the text field acts: it selects the field's whole text. Until the owner sets another
 * model, the list shows five fixed strings.
 */
package com.renreria.lisa.modules.gui.preview;

/**
 * 
 * PreviewManagerForm
 *
 * Add, remove and select the preview windows
 * 
 */
public class PreviewManagerForm extends javax.swing.JFrame {
    
    /** Creates new form PreviewManagerForm */
    public PreviewManagerForm() {
        // Every component field is null until initComponents has run, so the form must be built
        // through this constructor before any field is read.
        initComponents();
        

    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        previewList = new javax.swing.JList<String>();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        finishButton = new javax.swing.JButton();
        previewText = new javax.swing.JTextField();
        menuBar = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();

        // Closing the window disposes of it rather than hiding it or ending the application, so an
        // owner that wants the form again must create a new one.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(new java.awt.Color(51, 153, 255));
        previewList.setFont(previewList.getFont());
        // The anonymous model is read-only and backed by a fixed array, so getSize is 5 and
        // nothing can be added through it; to show other entries, the owner must replace the model
        // with setModel.
        previewList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // At most one entry can be selected, so getSelectedValue names the single preview window
        // chosen, or is null when none is.
        previewList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        previewList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                previewListMouseClicked(evt);
            }
        });

        // The list sits in a scroll pane, so entries that do not fit in its 145-pixel height
        // scroll instead of enlarging the form.
        jScrollPane1.setViewportView(previewList);

        // Add, Remove and Done get no listeners here. They are public, so the owner of the form
        // can attach them.
        addButton.setText("Add");

        removeButton.setText("Remove");

        finishButton.setText("Done");

        previewText.setFont(previewText.getFont());
        previewText.setText("jTextField1");
        previewText.setToolTipText("");
        previewText.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                previewTextMouseClicked(evt);
            }
        });
        previewText.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                previewTextKeyPressed(evt);
            }
        });

        jMenu1.setText("Menu");
        menuBar.add(jMenu1);

        // The menu bar sits above the content pane and takes no part in the GroupLayout below.
        setJMenuBar(menuBar);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        // GroupLayout needs each component in both the horizontal and the vertical group; a
        // component left out of either causes an IllegalStateException at layout time.
        getContentPane().setLayout(layout);
        // The list and the text field have a preferred width of 359 and a maximum of
        // Short.MAX_VALUE, so they widen with the frame. The 18-pixel gap sets Done apart from
        // Add and Remove.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
                    .addComponent(previewText, javax.swing.GroupLayout.DEFAULT_SIZE, 359, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(addButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeButton)
                        .addGap(18, 18, 18)
                        .addComponent(finishButton)))
                .addContainerGap())
        );
        // The scroll pane is fixed at 145 pixels and the text field at its preferred height. The
        // bottom gap, from 27 up to Short.MAX_VALUE, takes any extra height, so a taller frame
        // adds space under the buttons rather than to the list.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(previewText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(removeButton)
                    .addComponent(finishButton))
                .addContainerGap(27, Short.MAX_VALUE))
        );

        // pack sizes the frame to the layout's preferred size, so the list and text field start at
        // 359 pixels wide plus the container gaps.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void previewTextKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_previewTextKeyPressed
    }//GEN-LAST:event_previewTextKeyPressed

    /**
     * Selecting all the text on a click means the next keystrokes replace the whole entry instead
     * of being inserted into it.
     */
    private void previewTextMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_previewTextMouseClicked
        previewText.selectAll();
    }//GEN-LAST:event_previewTextMouseClicked

    private void previewListMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_previewListMouseClicked
    }//GEN-LAST:event_previewListMouseClicked


    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JButton finishButton;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JMenuBar menuBar;
    public javax.swing.JList previewList;
    public javax.swing.JTextField previewText;
    public javax.swing.JButton removeButton;
    public javax.swing.JButton addButton;
    // End of variables declaration//GEN-END:variables
    
}
