/*
 * Shows a live preview from a dsj capture device, chosen by its name, in a Swing window with
 * capture and cancel buttons, and hands out still frames from it. The constructor builds the
 * button panel first. Then createGraph looks up the device, opens the capture graph, puts its
 * preview above the buttons and disposes the graph when the window closes. getImage and close both
 * use the graph field, so they rely on createGraph having opened a device.
 */
package com.renreria.lisa.modules.drivers.camera;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;
import de.humatic.dsj.DSJException;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class DsjFrame extends JFrame implements PropertyChangeListener{

	private DSCapture graph;

    public DsjFrame(String deviceName) {
    	initComponents();
    	createGraph(deviceName);
    }

	public void createGraph(String deviceName){
    	try{
    		// Each row's first entry is the video device compared by name; the loop never stops
    		// early, so with duplicate names the last match is kept and earlier graphs are
    		// disposed.
    		DSFilterInfo[][] infos = DSCapture.queryDevices(0);
    		for(int i=0;i<infos.length;i++){
    			if(infos[i][0].getName().equals(deviceName)){
    				if(graph != null) graph.dispose();
    				graph = new DSCapture(0, infos[i][0], false, DSFilterInfo.doNotRender(), this);
    			}
    		}
    		if(graph == null){
    			throw new DSJException("Capture device not found: " + deviceName);
    		}

    		this.setTitle(deviceName);
    		// The "First" constraint is BorderLayout's page-start position, which puts the preview
    		// above the button panel that sits in the centre.
    		this.add("First", graph.asComponent());
    		graph.setPreview();
    		this.pack();

    		addWindowListener(new WindowAdapter()
    			{ public void windowClosing(WindowEvent we){graph.dispose(); } }
    		);
    	}catch(DSJException de){
    		// Capture errors are shown in a dialog; without a capture graph they go on to the caller.
    		JOptionPane.showMessageDialog(this, de.getLocalizedMessage());
    		if(graph == null){
    			dispose();
    			throw de;
    		}
    	}
    }

	public BufferedImage getImage(){
		return graph.getImage();
	}

	public void close(){
		graph.dispose();
		dispose();
	}

    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        captureButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("USB Camera");

        jPanel1.setLayout(new java.awt.GridLayout());

        captureButton.setText("capture");
        jPanel1.add(captureButton);

        cancelButton.setText("cancel");
        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }

    /** @param args the command line arguments */
    public static void main(String args[]) {}

	public void propertyChange(PropertyChangeEvent pce) {}

	/**
	 * Public so the owner can attach actions; initComponents adds no listener to either button.
	 */
	public JButton captureButton;
	public JButton cancelButton;
    private javax.swing.JPanel jPanel1;


}
