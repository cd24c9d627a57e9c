package com.renreria.lisa.modules.dicom.preferences;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Panel of the DICOM settings dialog: one tab per DICOM service, added by
 * DicomPreferencesModule.
 */
public class DicomPreferencesPanel extends JPanel {

    /** Creates new form DicomPreferencesPanel */
    public DicomPreferencesPanel() {
        initComponents();
    }

    private void initComponents() {
        TabbedPane = new JTabbedPane();
        setLayout(new BorderLayout());
        add(TabbedPane, BorderLayout.CENTER);
    }

    public JTabbedPane TabbedPane;
}
