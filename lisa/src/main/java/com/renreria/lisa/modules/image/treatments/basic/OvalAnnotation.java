package com.renreria.lisa.modules.image.treatments.basic;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.utils.DeepCopyMaker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.io.Serializable;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * oval annotation.
 * 
 * The image operator's data must be represented in the original image's coordinates.
 * So whenever a piece of data is used it must be converted from original coordinates to local.
 */
public class OvalAnnotation extends Annotation implements Serializable {
   
   
   transient private GuiParameterSlider strokeSizeParameter = null;

   /** Operator properties.
    *
    */
   transient private boolean startDataChange = true;
   private float strokeSize = 1F;
   transient private float strokeSizeStart = 0F;

   //the stroke color
   private Color strokeColor = Color.YELLOW;

   //the original roi rectangle in original coordinates.
   private Rectangle roiRectangle = null;

   //local roi rectangle. 
   private Rectangle localROIRectangle = null;
   transient private Rectangle startRectangle;
   
   
   /**
    * 
    * Template methods for annotations.
    * 
    */
   
   @Override
   protected void initAnnotation() throws ApplicationException {
      
      //if we've never defined the local rect, do so here.
      if (localROIRectangle == null){
         // A default is created only the first time. After that the original rect is the stored
         // state, and the local rect is derived from it again before each draw.
         localROIRectangle = getDefaultLocalROI();
      }
      
      //convert the local rect to original coordinates.
      convertLocalToOriginalROI();
      
      //draw the graphic.
      drawGraphics(false, false);
      
   }
   
   /**
    * Call when the default is set. no change flag.
    */
   @Override
   protected void processDefault() throws ApplicationException {
      
      // While disabled nothing is converted or drawn. processEnableChange localizes and draws
      // again once the annotation is enabled.
      if (enabled){
        
         //convert the original rect to the local coordinates of the source.
         convertOriginalToLocallROI();
         
         //draw what we've got.
         drawGraphics(false, false);
      }
      
   }

   /**
    * Source changed: recompute the local rect and redraw.
    */
   @Override
   protected void processSourceChange() throws ApplicationException {
      
      if (enabled){
         
         //convert the original rect to the local coordinates of the source.
         convertOriginalToLocallROI();
         
         //draw what we've got.
         drawGraphics(false, false);
      }
      
   }

   /**
    * Source switched: recompute the local rect and redraw.
    */
   @Override
   protected void processSourceSwitch() throws ApplicationException {
      
      if (enabled){
         
         //we have to move the local rect to from the original to the new source.
         convertOriginalToLocallROI();
         
         //draw what we've got at the new scale.
         drawGraphics(false, false);
      }
      
   }

   /**
    * move local to source.
    */
   @Override
   protected void processEnableChange() throws ApplicationException {
      if (enabled){
         
         //we have to move the local rect to from the original to the new source.
         convertOriginalToLocallROI();
         
         //draw what we've got at the new scale.
         drawGraphics(false, false);
      }
   }

   /**
    * Get the localized label.
    * @return
    */
   @Override
   public String getLocalizedLabel() {
      return myBundle.getString("localized.label");
   }

   /**
    * Get the localized tooltip.
    * @return
    */
   @Override
   public String getLocalizedTooltip() {
      return myBundle.getString("localized.tooltip");
   }

   /**
    * Get icon.
    */
   @Override
   public String getIconName() throws ApplicationException {
      return "sphere_48.png";
   }

   /**
    * Get GuiParameterSet.
    */
   @Override
   public GuiParameterSet getGuiParameterSet() throws ApplicationException{

      GuiParameterSet gs =
         (GuiParameterSet)((GuiParameterService)Application.getUtilities().getModuleManager().getModule("parameters")).
                           GUIParameterFactory("GuiParameterSet",
                                               myBundle.getString("control.set.label"),
                                               myBundle.getString("control.set.tooltip"),
                                               0,
                                               true);

      setGuiEnabled(isGuiEnabled());

      return gs;
   }

   /**
    * Reset the controls on the control panel to defaults.
    */
   @Override
   public void resetToDefault(boolean notifyEdit) throws ApplicationException {
      // While locked, a reset does nothing.
      if (!isLocked()) {
         if (notifyEdit){
            // ResetCommand.execute calls back here with notifyEdit false, so the reset is applied
            // once, through the invoker.
            myInvoker.invoke(new ResetCommand());
         }
         else{
            setROIRectangle(getDefaultLocalROI(), true, false);
         }
      }
   }

   /**
    * enable or disable the control panel.
    * @param guiEnabled
    * @throws ApplicationException
    */
   @Override
   protected void setGuiEnabled(boolean guiEnabled) throws ApplicationException{
      
      // The slider is null until getAuxiliaryPanel builds it. It is also transient, so it is null
      // again after deserialization.
      if (strokeSizeParameter != null){
         strokeSizeParameter.setEnabled(guiEnabled);
      }
      
   }
   
  
   
   /**
    * CONTROL PANEL AND UTILS.
    */
   
   /**
    * Get put the operator specifics onto the aux panel.
    */
   @Override
   public JPanel getAuxiliaryPanel() throws ApplicationException {
      JPanel auxPanel = new JPanel();
      auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.Y_AXIS));
      auxPanel.setBackground(Color.GRAY);

      //title and parameter service.
      GuiParameterService pFactory = (GuiParameterService)Application.getUtilities().getModuleManager().getModule(
         "parameters");

      //controls
      GuiParameterSet propsGS =
         (GuiParameterSet)pFactory.GUIParameterFactory("GuiParameterSet",
                                                       myBundle.getString("control.set.label"),
                                                       myBundle.getString("control.set.tooltip"),
                                                       0,
                                                       true);

      strokeSizeParameter = (GuiParameterSlider)pFactory.
         GUIParameterFactory("GuiParameterSlider", myBundle.getString("control.stroke.size.label"),        
                             myBundle.getString("control.stroke.size.tooltip"),
                             -1,
                             false);
      
      strokeSizeParameter.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
      strokeSizeParameter.setValueDisplayFormat("%.1f");
      // The slider runs from 1 to 50 in steps of 0.1 and shows one decimal.
      strokeSizeParameter.setMinValue(1F);
      strokeSizeParameter.setMaxValue(50F);
      strokeSizeParameter.setIncrement(0.1F);
      strokeSizeParameter.setTickCount(5);
      strokeSizeParameter.setLabelCount(5);
      strokeSizeParameter.setInitialValue(strokeSize);
      
      //listeners.
      strokeSizeParameter.addGUIParameterChangeListener(new GuiParameterChangeListener() {

         @Override
         public void dataChanged(GuiParameterData gpc, boolean is_changing) throws ApplicationException {
            
            //at the start of a change, remember the starting stroke size.
            if (startDataChange){
               // This runs for the first event of each change, including a single event that is
               // already final.
               strokeSizeStart = getStrokeSize();
            }
            
            //finished or not
            if (!is_changing) {
               
               //change finished, the next event starts a new change.
               startDataChange = true;
               
               //this where we make the stroke size change undoable.
               //push the data change into the invoker. it will call execute, which just calls back.
               myInvoker.invoke(new Command() {
                  
                  float old;

                  @Override
                  public void execute() throws ApplicationException {
                     // Intermediate slider events never change strokeSize, so at this point it
                     // still holds the size from before the drag, and that size becomes the undo
                     // target.
                     old = getStrokeSize();
                     // Execute passes notify_ego false because the slider already shows this
                     // value.
                     setStrokeSize(strokeSizeParameter.getValue().floatValue(), false, false);
                  }

                  @Override
                  public boolean canUndo() {
                     return true;
                  }

                  @Override
                  public void undo() throws ApplicationException {
                     float tmp = old;
                     old = getStrokeSize();
                     // Undo passes notify_ego true so the slider moves back to the restored size.
                     setStrokeSize(tmp, true, false);
                  }

                  @Override
                  public boolean canRedo() {
                     return true;
                  }

                  @Override
                  public void redo() throws ApplicationException {
                     // Redo works by repeating the swap in undo. For example, execute sets 5 and
                     // keeps old = 2. Undo sets 2 and keeps old = 5. Redo then sets 5 and keeps
                     // old = 2 again.
                     undo();
                  }

                  @Override
                  public String getName() {
                     return myBundle.getString("stroke.size.command.label");
                  }

               });

            }//fini.
            else if (startDataChange){
               // The first in-progress event clears the flag, so strokeSizeStart is captured only
               // once per drag.
               startDataChange = false;
            }
            
         }

      });

      propsGS.add(strokeSizeParameter);
      JPanel strokePanel = propsGS.getJPanel();
      strokePanel.setMinimumSize(new Dimension(250, 250));
      strokePanel.setPreferredSize(new Dimension(250, 250));
      auxPanel.add(strokePanel);
      
      //disable if necessary.
      setGuiEnabled(isGuiEnabled());

      return auxPanel;

   }
   
   
   /**
    * MAIN OPERATOR FUNCTIONALITY
    */
   
   
   /**
    * Draw the graphics for this operator, which is an ellipse with a shadow outline.
    * 
    * @throws ApplicationException
    */
   private void drawGraphics(boolean could_change, boolean really_changed) throws ApplicationException {
      
      //first thing we need to do is convert the original rectangle to local coords.
      convertOriginalToLocallROI();

      //get the source treatment's scale change
      float scale = (getAnnotationChainSourceTreatment()).getOutputScale();

      //graphics context.
      Graphics2D g = image.createGraphics();

      getSourcePlanarImage().getColorModel().getColorSpace().getNumComponents();
      
      //graphics hints for quality.
      RenderingHints rhints = new RenderingHints(null);
      rhints.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      rhints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHints(rhints);

      //now set the stroke size. if the scale is below 1 then we need to scale the stroke also.
      float corrected_stroke_size = strokeSize;
      // The stroke is only ever shrunk with the scale, never enlarged. For example, a size of 10
      // at scale 0.25 draws 2.5, and at scale 2 it stays 10.
      if (scale < 1.0F) {
         corrected_stroke_size = strokeSize * scale;
      }
      g.setStroke(new BasicStroke(corrected_stroke_size));
      
      //roi bounds.
      double x = localROIRectangle.getX();
      double y = localROIRectangle.getY();
      double w = localROIRectangle.getWidth();
      double h = localROIRectangle.getHeight();

      //make the ellipse.
      Ellipse2D e2d = new Ellipse2D.Double();

      //draw the shadow offsets in 4 directions.
      g.setColor(Color.DARK_GRAY);
      // Four dark outlines are drawn offset one pixel diagonally, and then the light outline is
      // drawn on top. The light outline must come last. The offsets stay at one pixel whatever the
      // scale.
      e2d.setFrame(x + 1, y + 1, w, h);
      g.draw(e2d);
      e2d.setFrame(x - 1, y + 1, w, h);
      g.draw(e2d);
      e2d.setFrame(x + 1, y - 1, w, h);
      g.draw(e2d);
      e2d.setFrame(x - 1, y - 1, w, h);
      g.draw(e2d);

      //draw in the light color.
      g.setColor(Color.LIGHT_GRAY);
      e2d.setFrame(x, y, w, h);
      g.draw(e2d);
      g.dispose();
      
      
      //now notify the listeners if updates have really changed (like for move edits).
      if (could_change){
         processOperatorDataChanged(really_changed);
      }
      
   }
   
   /**
    * Mark the operator as changed and process the data change.
    * 
    * @throws ApplicationException
    */
   private void updateRenderedGraph(boolean notify_change) throws ApplicationException {
      
      //nothing to do if the operator is not set up yet.
      if (opEnable == null){
         // Before the operator is set up, the new value is stored but nothing is marked changed or
         // processed.
         return;
      }
      
      // The operator is marked changed before the data change is processed.
      setChanged(true);

      //process the data changed.
      processOperatorDataChanged(notify_change);

   }
   
   /**
    * When the edit mode is changed, refresh the control panel enablement.
    */
   @Override
   public void setEditMode(boolean on)  {
      super.setEditMode(on);
      try {
         setGuiEnabled(isGuiEnabled());
      } catch (ApplicationException e) {
         // This override cannot throw ApplicationException, so a failure here ends the
         // application.
         Application.getUtilities().requestApplicationShutdown(e);
      }
   }

   
   /**
    * DATA
    */
   
   /** Get the stroke size.
   *
   * @return
   */
   public float getStrokeSize() {
      return strokeSize;
   }

   /**
    * stroke size changed.
    * @param size
    * @param notify_ego
    * @param notify_change
    * @throws ApplicationException
    */
   public void setStrokeSize(float size, boolean notify_ego, boolean notify_change) throws ApplicationException {

      //same in original and new units.
      if (strokeSize == size){
         // An equal size returns early, with no redraw and no slider update. The comparison is
         // exact float equality.
         return;
      }

      strokeSize = size;

      updateRenderedGraph(notify_change);
      
      //notify the control panel that data has changed if desired. for undo and redo.
      if (notify_ego && strokeSizeParameter != null){
         strokeSizeParameter.setValue(size, false, false);
      }

   }

   /** Get the stroke color.
   *
   * @return
   */
   public Color getStrokeColor() {
      return strokeColor;
   }

   /**
    * stroke color changed.
    * @param color
    * @param notify_ego
    * @param notify_change
    * @throws ApplicationException
    */
   public void setStrokeColor(Color color,
                              boolean notify_ego,
                              boolean notify_change) throws ApplicationException  {

      //is ok.
      strokeColor = (Color)DeepCopyMaker.makeDeepCopy(color);

      updateRenderedGraph(notify_change);

   }
   
   /**
    * Get the default roi. use when image data changes.
    * @return
    */
   public Rectangle getDefaultLocalROI() throws ApplicationException{
   
      // With no source image the default is 20 by 20 at the origin.
      Rectangle rc = new Rectangle(0, 0, 20, 20);
   
      if (getSourcePlanarImage() != null){
      
         // This gives a 40 by 40 square centred on the source. For example, a 200 by 100 image
         // gives (80, 30, 40, 40).
         rc = new Rectangle(getSourcePlanarImage().getWidth() / 2 - 20, 
                            getSourcePlanarImage().getHeight() / 2 - 20, 
                            40, 
                            40);
      
      }
      
      return rc;
   
   }

   /** Get the roi rectangle in local coordinates.
   *
   * @return
   * @throws ApplicationException
   */
   public Rectangle getROIRectangle() throws ApplicationException {
      
      //externally, the local rect is local to this operator.
      convertOriginalToLocallROI();
      
      return localROIRectangle;
      
   }
   
   /**
    * Set the roi rectangle using local coordinates.
    * @param r
    * @param on
    * @param notify_change
    * @throws ApplicationException 
    */
   public void setROIRectangle(Rectangle r,
                               boolean on,
                               boolean notify_change) throws ApplicationException {
      
      // The rectangle is copied so the caller's rectangle is never shared with this annotation.
      localROIRectangle = new Rectangle(r);
      // The local rect must be assigned before this call, because the original rect is derived
      // from it.
      convertLocalToOriginalROI();
      
      //process the change.
      updateRenderedGraph(notify_change);
      
   }
   
   
   /**
    * Edit rect is used.
    */
   @Override
   public boolean usesEditRectangle() {
      return true;
   }

   /** Get the edit rectangle 
   *
   * @return
   */
   @Override
   public Rectangle getEditRectangle() {

      Rectangle rc = null;

        try {
           
           //initialize the local rect if necessary.
           if (localROIRectangle == null){
              localROIRectangle = getDefaultLocalROI();
              convertLocalToOriginalROI();
           }
           
           //first thing we need to do is convert the original rectangle to local coords.
           convertOriginalToLocallROI();
           
           //now if the edit scale is below one we need to scale from local to source.
           if (editModeScale < 1.0F) {
              

              //the edit rectangle is normally in values relative to the source treatment scale
              //so convert the local rectangle to relative to the source.
              Treatment sourceTreatment = getAnnotationChainSourceTreatment();
              rc = sourceTreatment.convertLocalToSource(localROIRectangle, sourceTreatment);

           }//fini.
           else{
              // A copy is returned so the caller cannot change the local rect.
              rc = new Rectangle(localROIRectangle);
           }

        } catch (ApplicationException e) {
           e.printStackTrace();
        }

      // This stays null if the conversion threw.
      return rc;

   }


   /**
    * Set the edit rectangle - draw based on new rect.
    * @param r
    * @param on
    */
   @Override
   public void setEditRectangle(Rectangle r, boolean on) {
      
        try {
           
           //if the edit scale is below one we need to scale from source to local.
           if (editModeScale < 1.0F) {
              
              //the given rectangle is relative to the source treatment scale
              //so convert it to local coordinates.
              Treatment sourceTreatment = getAnnotationChainSourceTreatment();
              // This is the inverse of getEditRectangle, which turns the local rect into
              // source-relative coordinates.
              editRectangle = sourceTreatment.convertSourceToLocal(r, sourceTreatment);

           }//fini.
           else{
              editRectangle = new Rectangle(r);
           }

        } catch (ApplicationException e) {
           e.printStackTrace();
        }
        
      //set the points in the command.
      if (startDataChange){
         // startDataChange is true only for the first event of a drag. The slider listener uses
         // the same flag.
         startRectangle = new Rectangle(localROIRectangle);
      }
      
      //this where we make the change undoable. EDIT ROI.
      if (!on) {
         // When on is false the drag has ended. The whole drag becomes one undoable
         // ROIEditCommand, and the flag is reset for the next drag.
         myInvoker.invoke(new ROIEditCommand());
         startDataChange = true;
      } else if (startDataChange) {
         startDataChange = false;
      }
      
   }
   
   
   /**
    * Get the localized label of the edit rectangle.
    */
   @Override
   public String getEditRectangleLocalizedLabel() {
      return "";
   }
   
   //trim the roi just like the roi manager.
   private void trimROIRectangle() throws ApplicationException{
   
      if (localROIRectangle.x + localROIRectangle.width <= 0 || localROIRectangle.x >= getSourcePlanarImage().getWidth()){
         localROIRectangle.x = 0;
         localROIRectangle.width = getSourcePlanarImage().getWidth();
      }
      if (localROIRectangle.x + localROIRectangle.width > getSourcePlanarImage().getWidth()){
         localROIRectangle.width = getSourcePlanarImage().getWidth() - localROIRectangle.x;
      }
      if (localROIRectangle.width < 1){
         localROIRectangle.width = 1;
         localROIRectangle.x = getSourcePlanarImage().getWidth() - localROIRectangle.width;
      }
      if (localROIRectangle.x < 0){
         localROIRectangle.width += localROIRectangle.x;
         localROIRectangle.x = 0;
      }
      if (localROIRectangle.y + localROIRectangle.height <= 0 || localROIRectangle.y >= getSourcePlanarImage().getHeight()){
         localROIRectangle.y = 0;
         localROIRectangle.height = getSourcePlanarImage().getHeight();
      }
      if (localROIRectangle.y + localROIRectangle.height > getSourcePlanarImage().getHeight()){
         localROIRectangle.height = getSourcePlanarImage().getHeight() - localROIRectangle.y;
      }
      if (localROIRectangle.height < 1){
         localROIRectangle.height = 1;
         localROIRectangle.y = getSourcePlanarImage().getHeight() - localROIRectangle.height;
      }
      if (localROIRectangle.y < 0){
         localROIRectangle.height += localROIRectangle.y;
         localROIRectangle.y = 0;
      }
   
   }
   
   /**
    * user supplied the local rect. convert to original
    * @throws ApplicationException
    */
   private void convertLocalToOriginalROI() throws ApplicationException{
      
      //convert top left corner. start with local little rect.
      Point llr = new Point(localROIRectangle.x, localROIRectangle.y);
      // Both corners are converted on their own, and roiRectangle stores br minus tl exactly as it
      // comes back, so its width or height can be negative. Only convertOriginalToLocallROI
      // normalizes the result.
      Point lbr = new Point(llr.x + localROIRectangle.width, llr.y + localROIRectangle.height);

      //the source operator does the coordinate conversion.
      Operator sop = getSourceOperator();
    
      //tl.
      Point tl = sop.convertToOriginal(llr);
      //br.
      Point br = sop.convertToOriginal(lbr);

      //the rect.
      roiRectangle = new Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y);
      
   }
   
   /**
    * convert original to local
    * @throws ApplicationException
    */
   private void convertOriginalToLocallROI() throws ApplicationException{
      
      //convert rect to local.
      //convert top left corner.
      Point llr = new Point(roiRectangle.x, roiRectangle.y);
      Point lbr = new Point(llr.x + roiRectangle.width, llr.y + roiRectangle.height);

      //the source operator does the coordinate conversion.
      Operator sop = getSourceOperator();

      //tl.
      Point tl = sop.convertFromOriginal(llr);
      //br.
      Point br = sop.convertFromOriginal(lbr);

      //build it.
      Rectangle tmpROIRectangle = new Rectangle();
      
      // The two converted corners can come back swapped, so min and abs keep the origin at the top
      // left and the size non-negative. For example, tl (30, 10) and br (10, 40) give x 10, y 10,
      // width 20, height 30.
      tmpROIRectangle.x = Math.min(tl.x, br.x);
      tmpROIRectangle.y = Math.min(tl.y, br.y); 
      tmpROIRectangle.width = Math.abs(br.x - tl.x);
      tmpROIRectangle.height = Math.abs(br.y - tl.y);

      //the rect.
      localROIRectangle = tmpROIRectangle;
      
   }
   
  /******************
   * 
   * UNDOABLE COMMANDS
   * 
   * 
   */
   
   private class ResetCommand implements Command{

      Rectangle old;
      
      public ResetCommand(){}

      @Override
      public void execute() throws ApplicationException {
         // The current ROI is copied before the reset overwrites it.
         old = new Rectangle(getROIRectangle());
         resetToDefault(false);
         
      }

      @Override
      public boolean canUndo() {
         return true;
      }

      @Override
      public void undo() throws ApplicationException {
         
         Rectangle tmp = new Rectangle(old);
         old = new Rectangle(getROIRectangle());
         setROIRectangle(tmp, true, false);
      }

      @Override
      public boolean canRedo() {
         return true;
      }

      @Override
      public void redo() throws ApplicationException {
         // Redo runs execute again, so old is read from the current ROI and then the default is
         // applied once more.
         execute();
      }

      @Override
      public String getName() {
         return myBundle.getString("reset.command.name");
      }
      
   }
   
   
   private class ROIEditCommand implements Command{

      Rectangle old;
      
      public ROIEditCommand(){}

      @Override
      public void execute() throws ApplicationException {
         // startRectangle was captured before the first setEditRectangle call of the drag. Undo
         // therefore goes back to the rectangle from before the drag, not to an intermediate one.
         old = new Rectangle(startRectangle);
         setROIRectangle(editRectangle, true, false);
         
      }

      @Override
      public boolean canUndo() {
         return true;
      }

      @Override
      public void undo() throws ApplicationException {
         
         Rectangle tmp = new Rectangle(old);
         old = new Rectangle(getROIRectangle());
         setROIRectangle(tmp, true, false);
      }

      @Override
      public boolean canRedo() {
         return true;
      }

      @Override
      public void redo() throws ApplicationException {
         // Redo repeats the swap in undo, so it toggles between the rectangle from before the drag
         // and the one after it.
         undo();
      }

      @Override
      public String getName() {
         return myBundle.getString("roi.edit.command.name");
      }
      
   }

  /*******************
   * 
   * COPY FUNCTIONALITY
   * 
   * 
   */
   
   /**
    * First, get the listener info from the superclass.
    */
   @Override
   public void copySettings(Operator op) throws ApplicationException {
      super.copySettings(op);

      if (op instanceof OvalAnnotation){
         
         //initialization data.
         strokeColor = ((OvalAnnotation)op).strokeColor;
         strokeSize = ((OvalAnnotation)op).strokeSize;
         // Both rectangles are copied so the two annotations never share them. Both must be set on
         // the source annotation, because copying a null rectangle throws NullPointerException.
         localROIRectangle = new Rectangle(((OvalAnnotation)op).localROIRectangle);
         roiRectangle = new Rectangle(((OvalAnnotation)op).roiRectangle);
      
      }
      
   }
   
   /**
    * called by the editor
    * @param roi
    * @param scolor
    * @param s
    */
   public void initData(Rectangle roi, Color scolor, float s) {

      strokeColor = scolor;
      strokeSize = s;
      // Only the local rect is set here. initAnnotation keeps it because it is not null, and then
      // derives roiRectangle from it.
      localROIRectangle = new Rectangle(roi);
      
   }

}
