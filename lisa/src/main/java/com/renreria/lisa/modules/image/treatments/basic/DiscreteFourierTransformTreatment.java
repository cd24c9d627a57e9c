/*
 * Computes a discrete Fourier transform of the source image for display only, while the image
 * passed downstream is the source itself, through a JAI "null" node held in opEnable.
 * initRenderedNode creates the generator and the first transform. processSourceSwitch and
 * processSourceChange recompute the transform only in edit mode. getAuxiliaryPanel builds the
 * display wrapper, and updateDFTImage pushes later transforms into it once it exists. dftGenerator
 * is used without a null check, so initRenderedNode must run before the source handlers or the
 * panel builder.
 */
package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterLabel;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.Serializable;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

public class DiscreteFourierTransformTreatment extends Treatment implements Serializable
{
  
  /**
   * Pixel size at which getAuxiliaryPanel asks the generator to draw the transform.
   */
  public static final int GRAPH_WIDTH  = 512;
  public static final int GRAPH_HEIGHT = 512;

  private transient DebuggerService bug;
    
  /**
   * Built only when readOnly is set, in getGuiParameterSet; its text reports whether the node is
   * enabled.
   */
  private transient GuiParameterLabel readOnlyLabel = null;
  /**
   * Latest transform from generateDFT, replaced on every recomputation and handed to the wrapper;
   * unlike the display fields it is not transient.
   */
  PlanarImage dft = null;
  
  // Variables for the auxilliary panel
  private transient JPanel auxPanel = null;
  private transient DiscreteFourierTransformGenerator dftGenerator = null;
  /**
   * Stays null until getAuxiliaryPanel runs; updateDFTImage treats null as "no panel showing" and
   * skips the refresh.
   */
  private transient DiscreteFourierTransformGenerator.DFTWrapper dftWrapper = null;
  
  public void initData()
  {
  }

  // Computes the initial DFT and sets up the pass-through rendered node
  protected void initRenderedNode() throws ApplicationException
  {
    Application.getUtilities().openStatusWindow("DiscreteFourierTransform");
    dftGenerator = new DiscreteFourierTransformGenerator();
    // The generator transforms whatever source it holds, so setSource must come before
    // generateDFT.
    dftGenerator.setSource(getSourcePlanarImage());
    dft = dftGenerator.generateDFT();
    Application.getUtilities().closeStatusWindow();

    // Set the rendered node here
    opEnable = JAI.create("null", getSourceRenderedOp());            
  }
  
  protected void processSourceSwitch() throws ApplicationException
  {
    // The pass-through node is rewired whether or not edit mode is on, so the output always
    // follows the new source; only the costly transform is skipped outside edit mode.
    opEnable.setSource(getSourceRenderedOp(), 0);
    if(editMode)
    {
      Application.getUtilities().openStatusWindow("DiscreteFourierTransform");
      dftGenerator.setSource(getSourcePlanarImage());
      dft = dftGenerator.generateDFT();
      // Does nothing if no auxiliary panel has been built yet.
      updateDFTImage();
      Application.getUtilities().closeStatusWindow();
    }
  }

  /**
   * Same steps as processSourceSwitch except that opEnable keeps its current source.
   */
  protected void processSourceChange() throws ApplicationException
  {
    // Only recompute the DFT when edit mode is active.
    if(editMode)
    {
      Application.getUtilities().openStatusWindow("DiscreteFourierTransform");
      dftGenerator.setSource(getSourcePlanarImage());
      dft = dftGenerator.generateDFT();
      updateDFTImage();
      Application.getUtilities().closeStatusWindow();
    }
  }

  /**
   * Empty because opEnable passes the source through regardless of the enabled flag.
   */
  protected void processEnableChange() throws ApplicationException
  {
  }
  
  // Get my translated name for humans
  public String getLocalizedLabel()
  {
    return myBundle.getString("localized.label");
  }

  // Get a human readable tooltip
  public String getLocalizedTooltip()
  {
    return myBundle.getString("localized.tooltip");
  }

  // Create a GuiParameterSet to be used by LISA
  public GuiParameterSet getGuiParameterSet() throws ApplicationException
  {
    // The debugger is looked up on every call into a local that hides the field of the same name.
    DebuggerService bug = (DebuggerService) Application.getUtilities().getModuleManager().getModule("debugger");
    bug.logMessage("InvertTreatment", "getGuiParameterSet");
    GuiParameterService guiparamModule = (GuiParameterService) Application.getUtilities().getModuleManager().getModule("parameters");
    GuiParameterSet gps = (GuiParameterSet) guiparamModule.GUIParameterFactory("GuiParameterSet",
                                                                               myBundle.getString("control.set.label"),
                                                                               myBundle.getString("control.set.tooltip"),
                                                                               0,
                                                                               true);

    if(readOnly)
    {
      readOnlyLabel = (GuiParameterLabel) guiparamModule.GUIParameterFactory("GuiParameterLabel",
                                                                             myBundle.getString("read.only.label"),
                                                                             myBundle.getString("read.only.tooltip"),
                                                                             0,
                                                                             false);
	  
      // The label text joins the read.only.value string with the on or off string, chosen by
      // enabled.
      readOnlyLabel.setText(myBundle.getString("read.only.value") +
                            (enabled ? myBundle.getString("read.only.value.on") : myBundle.getString("read.only.value.off")));
      gps.add(readOnlyLabel);
    }
    return gps;
  }
    
  // Reset this node to default
  public void resetToDefault(boolean undo) throws ApplicationException
  {
    // A locked node ignores resets on both the undoable and the direct path.
    if(!isLocked())
    {
      // With undo set, the work goes through ResetCommand so the invoker records it. Its execute
      // calls back here with undo false, which enables the node without issuing another command.
      if(undo)
        myInvoker.invoke(new ResetCommand());  // This is an undoable action
      else
        setEnabled(true, false);               // no recursion! do not send retrigger message to myInvoker!
    }
  }
  
  private class ResetCommand implements Command
  {
    /**
     * Enabled state before the last execute or undo; each undo swaps it with the current state.
     */
    boolean old;
	
    public ResetCommand()
    {
    }
	
    public void execute() throws ApplicationException
    {
      old = enabled;
      resetToDefault(false);
    }
	
    public boolean canUndo()
    {
      return true;
    }
	
    /**
     * Example: the node is disabled, so execute stores old=false and enables it. Undo then stores
     * old=true and restores false, and a second undo would enable it again.
     */
    public void undo() throws ApplicationException
    {
      boolean t;
      t = old;
      old = enabled;
      setEnabled(t,false);
    }
	
    public boolean canRedo()
    {
      return true;
    }
	
    /**
     * Redo re-runs execute, so old is recaptured from the state at redo time.
     */
    public void redo() throws ApplicationException
    {
      execute();
    }
	
    public String getName()
    {
      return myBundle.getString("reset.command.name");
    }
  }
  
  /**
   * Returns early before initRenderedNode has built opEnable. When startDataChanged is false, the
   * shown transform is refreshed before the change is reported.
   */
  private void updateRenderedGraph(boolean startDataChanged) throws ApplicationException
  {
    if (opEnable == null)
      return;
    
    setChanged(true);

    if(!startDataChanged)
    {
      updateDFTImage();
    }
    
    processOperatorDataChanged(startDataChanged);
  }

  // Builds the panel showing the DFT image
  public JPanel getAuxiliaryPanel() throws ApplicationException
  {
    Application.getUtilities().openStatusWindow("DiscreteFourierTransform");
    // Each call builds a new panel and wrapper, and later updates go to the most recent wrapper.
    auxPanel = new JPanel();
    auxPanel.setBackground(Color.GRAY);
    // Uses dftGenerator from initRenderedNode, recomputes dft from the current source and draws
    // the wrapper at 512 by 512.
    dftGenerator.setSource(getSourcePlanarImage());
    dft = dftGenerator.generateDFT();
    dftWrapper = dftGenerator.generateWrapper(dft, GRAPH_WIDTH, GRAPH_HEIGHT);
    auxPanel.add(dftWrapper, BorderLayout.CENTER);
    Application.getUtilities().closeStatusWindow();
    return auxPanel;
  }

  private void updateDFTImage()
  {
    if(dftWrapper == null)
      return;
    dftWrapper.update(dft);
  }

  protected void setGuiEnabled(boolean flag) throws ApplicationException
  {
  }

  // The edit node is the main rendered node
  public RenderedOp getEditNode() throws ApplicationException
  {
    return getRenderedNode();
  }


  /**
   * Only base settings are copied, since the transform is recomputed from the source.
   */
  public void copySettings(Operator op) throws ApplicationException
  {
    super.copySettings(op);
  }  

}
