package com.renreria.lisa.modules.image;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSet;
import com.renreria.lisa.modules.invoker.Command;
import com.renreria.lisa.modules.invoker.Invoker;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.media.jai.InterpolationBilinear;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JPanel;

/**
 * Operator abstract class.
 * 
 */

public abstract class Operator {

	// Render nodes
	protected transient RenderedOp theRenderedOp = null;
	/**
	 * When opOutputScale exists, this node is its source. The pre-scale sizes are read from it.
	 */
	protected transient RenderedOp opEnable = null;
	protected transient RenderedOp opOutputScale = null;
	protected transient float outputScale = 1.0f;
	
	// Flags
	private transient boolean sourceChanged = false;
	protected transient boolean sourceSwitched = false;

	// Source info
	private transient Operator sourceOperator = null;
	private transient RenderedOp sourceRenderedOp = null;
	protected transient PlanarImage sourcePlanarImage = null;
	private transient Dimension sourceDimension = null;
	private transient boolean sourceSmaller = false;

	// Output cache
	protected transient BufferedImage outputCache = null;

	// Miscellaneous
	protected transient boolean flushed = false;

	// *******************************************************************************

	// Operator id
	long id;
	
	
	// Enabled flags
	protected boolean enabled = true;
	protected transient boolean enableChanged = false;
	protected transient boolean slowEnabled = true;

	// Automatic property (automatic or manual execution)
	protected boolean automatic;

	// Read-Only property
	protected boolean readOnly;

	// Creation and modification dates
	protected String dateCreated;
	protected String dateModified;

	// Locked flag - operator gui settings cannot be modified
	protected boolean locked = false;

	// Expanded flag
	protected boolean expanded = false;
	
	// The utilities internationalized resource bundle
	protected transient ResourceBundle myBundle = null;

	protected transient Invoker myInvoker = null;
	
	private transient ArrayList<OperatorListener> listeners= new ArrayList<OperatorListener>();
	
	// Real-time mode
	protected transient boolean realTimeMode = false;
	
	/**
	 * This starts true, so a newly created operator counts as changed.
	 */
	private transient boolean changed = true;
	
	// Storage for property items
	protected Map<String,Object> properties = new HashMap<String, Object>();
	
	// Name of the operator
	protected String name;
	
	// Sets the visibility of the operator pipeline gui panel
	protected boolean guiVisible=true;
	
	// Edit mode data
	protected transient float editModeScale = 1.0f;
	protected transient Rectangle editRectangle = null;
	protected transient ArrayList<Point> editPoints = null;
	protected transient ArrayList<Point> editPointsTwo = null;
	protected transient ArrayList<Point> editPointsThree = null;
	
	protected transient ArrayList<String> editPointLabels = null;
	protected transient ArrayList<String> editPointLabelsTwo = null;
	protected transient ArrayList<String> editPointLabelsThree = null;
	protected transient boolean editMode = false;
	
	private transient GuiService guiService = null;
	private transient DebuggerService debuggerService = null;

	private Point mousePoint = null;

	// ********************************************************************************
	// Methods
	// ********************************************************************************
	
	/**
	 * @return Output scale
	 */
	public float getOutputScale()
	{
		return outputScale;
	}
	
	/**
	 * @param Output scale to set
	 */
	public void setOutputScale( float outputScale ) throws ApplicationException
	{
		// An unchanged scale returns early, so it neither builds the node nor marks the operator
		// changed. outputScale survives flush(), so after a flush a call with the same value also
		// skips the rebuild.
		if( this.outputScale == outputScale ) return;
		
		this.outputScale = outputScale;
		
		// The scale node is built once, lazily, and inserted between opEnable and this operator's
		// rendered node as its source 0. opEnable must already exist when this runs. Later calls
		// only update the two scale parameters.
		if( opOutputScale == null )
		{
			// Create scale operation
			ParameterBlock pb = new ParameterBlock();
			// Parameters follow the JAI "scale" order: x scale, y scale, x translation, y
			// translation, interpolation.
			pb.addSource( opEnable );
			pb.add( this.outputScale );
			pb.add( this.outputScale );
			pb.add( 0.0f );
			pb.add( 0.0f );
			InterpolationBilinear interpBil = new InterpolationBilinear();
			pb.add( interpBil );
			
			opOutputScale = JAI.create( "scale", pb );
			getRenderedNode().setSource( opOutputScale, 0 );
		}
		
		// Process
		opOutputScale.setParameter( outputScale, 0 );
		opOutputScale.setParameter( outputScale, 1 );
		
		setChanged(true);
	}
	
	/**
	 * @return Output width before scaling
	 */
	public int getPreScaleWidth() throws ApplicationException
	{
		return opEnable.getWidth();
	}
	
	/**
	 * @return Output height before scaling
	 */
	public int getPreScaleHeight() throws ApplicationException
	{
		return opEnable.getHeight();
	}
	
	/**
	 * @return RenderedOp node that processes the image
	 */
	public abstract RenderedOp getRenderedNode() throws ApplicationException;

	/**
	 * @return If the source of the operator has changed
	 */
	protected boolean isSourceChanged() {
		return sourceChanged;
	}

	/**
	 * Set if the source operator has changed
	 * 
	 * @param sourceChanged
	 */
	protected void setSourceChanged( boolean sourceChanged ) {
		this.sourceChanged = sourceChanged;
	}

	/**
	 * @return Source operator
	 */
	public Operator getSourceOperator() {
		return sourceOperator;
	}

	/**
	 * Set the source operator
	 * 
	 * @param sourceOperator
	 */
	public void setSourceOperator(Operator sourceOperator) throws ApplicationException
	{
		// This is a reference comparison. Switching drops both cached source images so they are
		// re-read from the new operator. sourceDimension is kept so the next update can compare
		// against it.
		if (this.sourceOperator != sourceOperator)
		{
			this.sourceOperator = sourceOperator;
			this.sourceSwitched = true;
			
			sourceRenderedOp = null;
			sourcePlanarImage = null;
		}
	}

	/**
	 * @return RenderedOp of source
	 */
	protected RenderedOp updateSourceRenderedOp() throws ApplicationException
	{
		// The planar image is cleared first so it is re-derived from the refreshed rendered op.
		sourcePlanarImage = null;
		
		// A flushed source (or one whose chain is flushed) yields null; only a debug message is
		// logged. Callers must handle a null result. A source operator must be set.
		if( getSourceOperator().isFlushed() ) sourceRenderedOp = null;
		else
			sourceRenderedOp = getSourceOperator().getRenderedNode();
		
		if( sourceRenderedOp == null )
		{
			getDebugger().logMessage( this, "The source image has not been defined." );
		}
		
		return sourceRenderedOp;
	}
	
	/**
	 * @return RenderedOp of source
	 */
	protected RenderedOp getSourceRenderedOp() throws ApplicationException
	{
		if( sourceRenderedOp == null ) updateSourceRenderedOp();
		
		return sourceRenderedOp;
	}
	
	/**
	 * @return PlanarImage of source image
	 */
	protected PlanarImage getSourcePlanarImage() throws ApplicationException
	{
		if( sourcePlanarImage == null )
		{
			// This clears the source's own flushed flag before fetching. As a result, isFlushed()
			// on the source reports false, and updateSourceRenderedOp asks for its rendered node
			// instead of returning null.
			getSourceOperator().flushed = false;
			sourcePlanarImage = getSourceRenderedOp();
		}
		
		return sourcePlanarImage;
	}
	
	/**
	 * @return Dimension of the source image, determined on first use
	 */
	protected Dimension getSourceDimension() throws ApplicationException
	{
		if( sourceDimension == null )
		{
			updateSourceDimension();
		}
		
		return sourceDimension;
	}
	
	protected void updateSourceDimension() throws ApplicationException
	{
		PlanarImage src = getSourcePlanarImage();
		int w = src.getWidth();
		int h = src.getHeight();
		
		sourceSmaller = false;
		// The Dimension object is reused and resized in place, so a caller holding the one
		// returned by getSourceDimension sees the new size.
		if( sourceDimension == null )
		{
			sourceDimension = new Dimension( w, h );
		}
		else
		{
			// The smaller flag is true only if either side shrank since the last update. Example:
			// 800x600 to 1000x400 sets it because the height dropped.
			if( sourceDimension.width > w || sourceDimension.height > h )
			{
				// Set the smaller flag when source has became smaller
				sourceSmaller = true;
			}
			
			sourceDimension.setSize( w, h );
		}
	}
	
	protected boolean isSourceSmaller()
	{
		return sourceSmaller;
	}
	
	/**
	 * Flushes all render data & frees up memory
	 */
	public void flush() throws ApplicationException
	{
		((DebuggerService)Application.getUtilities().getModuleManager().getModule( "debugger" )).logMessage( this, "flush" );
		
		// Set dummy image as source to allow garbage collection
		BufferedImage dummy = new BufferedImage( 4, 4, BufferedImage.TYPE_BYTE_GRAY );
		
		outputCache = null;
		if( opEnable != null )
		{
			opEnable.setSource( dummy, 0 );
			opEnable.dispose();
			opEnable = null;
		}
		if( opOutputScale != null )
		{
			opOutputScale.setSource( dummy, 0 );
			opOutputScale.dispose();
			opOutputScale = null;
		}
		if( theRenderedOp != null )
		{
			theRenderedOp.setSource( dummy, 0 );
			theRenderedOp.dispose();
			theRenderedOp = null;
		}
		
		flushed = true;
	}
	
	/**
	 * @return If the operator has been flushed
	 */
	public boolean isFlushed()
	{
		// Check input operator
		boolean inputFlushed = true;
		// This counts as flushed only if this operator and every upstream operator are flushed. An
		// operator without a source counts its input as flushed.
		if( getSourceOperator() != null ) inputFlushed = getSourceOperator().isFlushed();
		
		return flushed && inputFlushed;
	}
	
	/**
	 * @return Output as BufferedImage
	 */
	public abstract BufferedImage getAsBufferedImage() throws ApplicationException;
	
	public abstract String getLocalizedLabel();
	
	public abstract String getLocalizedTooltip();
	
	/**
	 * @return The localized Label to be put in the top of a message dialog
	 */
	public String getLocalizedSubLabel()
	{
		return "";
	}
	
	/**
	 * Resets parameters to default
	 */
	public abstract void resetToDefault( boolean updateGui ) throws ApplicationException;

	/**
	 * @return Operator id
	 */
	public long getId()
	{
		return id;
	}
	
	/**
	 * Sets the operator id
	 * 
	 * @param id
	 */
	public void setId(long id)
	{
		this.id = id;
	}
	
	/**
	 * Changes the enabled flag
	 * 
	 * @param enabled Enabled flag
	 * @param viaInvoker Set this flag if it should be undoable
	 */
	public void setEnabled( boolean enabled, boolean viaInvoker ) throws ApplicationException
	{
		if( this.enabled == enabled ) return;
		
		// The invoker path wraps the change in an EnableCommand, which calls back here with
		// viaInvoker false. The early return above means nothing is queued for an unchanged value.
		if( viaInvoker )
		{
			myInvoker.invoke( new EnableCommand( enabled ) );
		}
		else
		{
			// Flags are updated before the GUI and listeners are told, so both see the new state.
			// Clearing flushed marks the operator for rebuilding.
			this.enabled = enabled;
			this.enableChanged = true;
			this.flushed = false;

			setGuiEnabled( isGuiEnabled() );
			
			processOperatorDataChanged( false );
		}
	}

	/**
	 * @return The Enabled flag
	 */
	public boolean isEnabled()
	{
		// If the operator is slow, both the regular and the slow enable flag has to be true
		if( isSlow() ) return enabled && slowEnabled;
		// Otherwise, return the regular enabled flag
		else return enabled;
	}

	/**
	 * @return If this pipeline item is slow.
	 */
	public boolean isSlow() { return false; }
	
	/**
	 * @return Slow enable flag. This flag is only used if the operator supports it as well!
	 */
	public boolean isSlowEnabled() { return slowEnabled; }
	
	/**
	 * Set the slowEnabled flag. Change only has effect on slow pipeline items.
	 */
	public void setSlowEnabled( boolean slowEnabled ) throws ApplicationException
	{
		if( slowEnabled == this.slowEnabled ) return;
		
		// For operators that are not slow, the change is dropped and the flag keeps its old value.
		if( isSlow() )
		{
			this.slowEnabled = slowEnabled;
			this.enableChanged = true;
			this.flushed = false;

			processOperatorDataChanged( false );
		}
	}
	
	/**
	 * Utility class for undo/redo purpose
	 */
	private class EnableCommand implements Command
	{
		boolean old, cur;
		
		public EnableCommand( boolean flag )
		{
			cur = flag;
		}
		public void execute() throws ApplicationException
		{
			// Undo and redo both swap old and cur, so each call toggles between the two states.
			// Example: execute(true) with old false, then undo applies false, then redo applies
			// true again.
			old = enabled;
			setEnabled( cur, false );
		}
		public boolean canUndo() { return true; }
		public void undo() throws ApplicationException
		{
			boolean temp = old;
			old = enabled;
			cur = temp;
			setEnabled( cur, false );
		}
		public boolean canRedo() { return true; }
		public void redo() throws ApplicationException { undo(); }
		public String getName() { return "Set CheckBox"; }
	};

	/**
	 * @return The automatic flag
	 */
	public boolean isAutomatic()
	{
		return automatic;
	}

	/**
	 * Sets the automatic flag
	 * @param automatic Automatic flag
	 */
	public void setAutomatic(boolean automatic)
	{
		this.automatic = automatic;
	}

	/**
	 * @return The Read Only flag
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Sets the Read Only flag
	 * @param readOnly Read Only flag
	 */
	public void setReadOnly(boolean readOnly) throws ApplicationException
	{
		this.readOnly = readOnly;
		
		processOperatorDataChanged( false );
	}
	
	/**
	 * @return The date and time in string format on which this operator was created.
	 */
	public String getDateCreated()
	{
		return dateCreated;
	}

	/**
	 * Sets the date and time on which this operator was created.
	 * @param Date/time in String format
	 */
	public void setDateCreated(String dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	/**
	 * @return The date and time in string format on which this operator was last modified.
	 */
	public String getDateModified()
	{
		return dateModified;
	}

	/**
	 * Sets the date and time on which this operator was last modified.
	 * @param Date/time in String format
	 */
	public void setDateModified(String dateModified)
	{
		this.dateModified = dateModified;
	}

	/**
	 * @return The Locked flag
	 */
	public boolean isLocked()
	{
		return locked;
	}

	/**
	 * Sets the Locked flag
	 * @param locked Locked flag
	 */
	public void setLocked(boolean locked, boolean viaInvoker) throws ApplicationException
	{
		if( this.locked == locked ) return;
		
		if( viaInvoker )
		{
			myInvoker.invoke( new LockCommand( locked ) );
		}
		else
		{
			this.locked = locked;
			
			setGuiEnabled( isGuiEnabled() );
			
	        processOperatorDataChanged( false );
		}
	}
	
	/**
	 * Utility class for undo/redo purpose
	 */
	private class LockCommand implements Command
	{
		boolean old, cur;
		
		public LockCommand( boolean flag )
		{
			cur = flag;
		}
		public void execute() throws ApplicationException
		{
			old = isLocked();
			setLocked( cur, false );
		}
		public boolean canUndo() { return true; }
		public void undo() throws ApplicationException
		{
			boolean temp = old;
			old = isLocked();
			cur = temp;
			setLocked( cur, false );
		}
		public boolean canRedo() { return true; }
		public void redo() throws ApplicationException { undo(); }
		public String getName() { return "Set CheckBox"; }
	};
	
	/**
	 * @return The Expanded flag
	 */
	public boolean isExpanded()
	{
		return expanded;
	}

	/**
	 * Sets the Expanded flag
	 * @param expanded Expanded flag
	 * @param notifyListeners Flag that determines wether the listeners need to be notified
	 */
	public void setExpanded( boolean expanded, boolean viaInvoker, boolean notifyListeners ) throws ApplicationException
	{
		if( this.expanded == expanded ) return;
		
		if( viaInvoker )
		{
			myInvoker.invoke( new ExpandCommand( expanded ) );
		}
		else
		{
			this.expanded = expanded;
			
			// With notifyListeners false, no listener is told. ExpandCommand goes through the
			// two-argument overload, so undo and redo always notify.
			if( notifyListeners ) processOperatorDataChanged( false );
		}
	}
	
	/**
	 * Utility class for undo/redo purpose
	 */
	private class ExpandCommand implements Command
	{
		boolean old, cur;
		
		public ExpandCommand( boolean flag )
		{
			cur = flag;
		}
		public void execute() throws ApplicationException
		{
			old = isExpanded();
			setExpanded( cur, false );
		}
		public boolean canUndo() { return true; }
		public void undo() throws ApplicationException
		{
			boolean temp = old;
			old = isExpanded();
			cur = temp;
			setExpanded( cur, false );
		}
		public boolean canRedo() { return true; }
		public void redo() throws ApplicationException { undo(); }
		public String getName() { return "Set CheckBox"; }
	};
	
	/**
	 * Sets the Expanded flag and notifies the listeners
	 */
	public void setExpanded( boolean expanded, boolean viaInvoker ) throws ApplicationException
	{
		setExpanded( expanded, viaInvoker, true );
	}

	/**
	 * Sets the resource bundle.
	 * @param theBundle The resource bundle to set.
	 */
	public void setResourceBundle( ResourceBundle theBundle )
	{
		myBundle = theBundle;
	}
	
	/**
	 * Sets the invoker from which undo/redo actions are retrieved
	 */
	public void setInvoker( Invoker theInvoker )
	{
		myInvoker = theInvoker;
	}
	
	/**
	 * Registers an operator listener
	 */
	public void registerOperatorListener( OperatorListener listener )
	{
		listeners.add( listener );
	}
	
	/**
	 * Removes an operator listener
	 */
	public void removeOperatorListener( OperatorListener listener )
	{
		listeners.remove( listener );
	}
	
	/**
	 * @return The number of operator listeners
	 */
	public int getOperatorListenerCount()
	{
		return listeners.size();
	}
	
	/**
	 * Processes operator data changes by notifying the listeners
	 */
	protected void processOperatorDataChanged(boolean changeUndo) throws ApplicationException
	{
	   // ArrayList iterators are fail-fast, so a listener that registers or removes a listener
	   // during this call causes a ConcurrentModificationException.
	   for (ListIterator<OperatorListener> i = listeners.listIterator();i.hasNext();) {
            OperatorListener operatorListener = i.next();
            operatorListener.operatorDataChanged(this, changeUndo);
        }
	}
	/**
	 * Processes the edit mode data changes for all listeners
	 */
	protected void processOperatorEditDataChanged(boolean changeUndo) throws ApplicationException
	{
	   for (ListIterator<OperatorListener> i = listeners.listIterator();i.hasNext();) {
           OperatorListener operatorListener =  i.next();
           operatorListener.operatorEditDataChanged(this, changeUndo);
       }
	}
	
	/**
	 * @return wether realtime mode is active
	 */
	public boolean isRealTimeMode()
	{
		return realTimeMode;
	}
	
	/**
	 * Sets wether realtime mode is active
	 */
	public void setRealTimeMode( boolean flag ) throws ApplicationException
	{
		realTimeMode = flag;
	}

	/**
	 * @return If this operator has changed
	 */
	public boolean isChanged()
	{
		return changed;
	}

	/**
	 * @param Set changed flag
	 */
	public void setChanged( boolean flag )
	{
		// A failure to log is only printed; the flag is still set.
		try {
			getDebugger().logMessage( this, "Setting changed flag to "+flag );
		} catch (ApplicationException e) {
			e.printStackTrace();
		}
		changed = flag;
	}
	
	/**
	 * Sets a property item
	 */
	public void setProperty( String name, Object value )
	{
		properties.put( name, value );
	}
	
	/**
	 * Removes a property
	 */
	public void removeProperty( String name )
	{
		properties.remove( name );
	}
	/**
	 * @return A list of all property names
	 */
	public List< String > getPropertyNames()
	{
		// A new list is returned, so changing it does not touch the property map.
		List< String > ret = new ArrayList<String>();
		
		ret.addAll( properties.keySet() );
		
		return ret;
	}
	/**
	 * @return Value of a property
	 */
	public Object getProperty( String name )
	{
		return properties.get( name );
	}

	/**
	 * @return Name of this operator
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name of this operator
	 */
	public void setName( String name )
	{
		this.name = name;
	}
	
	/**
	 * @return The parameter set with gui information
	 */
	public abstract GuiParameterSet getGuiParameterSet() throws ApplicationException;
	
	/**
	 * @return The additional panel with auxiliary settings
	 */
	public JPanel getAuxiliaryPanel() throws ApplicationException { return null; }
	
	/**
	 * @return The parameter set with gui information
	 */
	public GuiParameterSet getPreferenceGuiParameterSet() throws ApplicationException { return null; }
	
	/**
	 * Enables/disables gui components
	 */
	protected abstract void setGuiEnabled( boolean flag ) throws ApplicationException;
	
	/**
	 * @return Wether the gui should be enabled
	 */
	protected boolean isGuiEnabled()
	{
		// The GUI is editable only when the operator is enabled and not locked.
		return enabled && !locked;
	}
	
	/**
	 * @return Wether the gui of this operator should be visible
	 */
	public boolean isGuiVisible()
	{
		return guiVisible;
	}
	
	/**
	 * @param Sets the visibility of the gui of this operator
	 */
	public void setGuiVisible( boolean guiVisible )
	{
		this.guiVisible = guiVisible;
	}
	
	// EDIT MODE

	/**
	 * @return The RenderedImage node to be used in edit mode
	 */
	public abstract RenderedImage getEditNode() throws ApplicationException;
	
	/**
	 * Sets the scale to be used in edit mode
	 */
	public void setEditNodeScale( float scale ) throws ApplicationException
	{
		// The reduction is applied at the source operator's output and the enlargement at this
		// operator's output. The other side is reset to 1.0 first. Example: 0.5 gives this = 1.0,
		// source = 0.5, while 2.0 gives source = 1.0, this = 2.0. A source operator is required.
		editModeScale = scale;
		
		if( scale < 1.0f )
		{
			setOutputScale( 1.0f );
			getSourceOperator().setOutputScale( scale );
		}
		else
		{
			getSourceOperator().setOutputScale( 1.0f );
			setOutputScale( scale );
		}
	}
	
	/**
	 * @return Output width before scaling
	 */
	public int getEditNodePreScaleWidth() throws ApplicationException
	{
		// Below 1.0 the scaling sits upstream, so the width is taken from the source. The source's
		// own editModeScale decides whether the lookup goes further back.
		if( editModeScale < 1.0f )
		{
			return getSourceOperator().getEditNodePreScaleWidth();
		}
		else return opEnable.getWidth();
	}
	
	/**
	 * @return Output height before scaling
	 */
	public int getEditNodePreScaleHeight() throws ApplicationException
	{
		if( editModeScale < 1.0f )
		{
			return getSourceOperator().getEditNodePreScaleHeight();
		}
		else return opEnable.getHeight();
	}
	
	/**
	 * @return Wether this operator uses an editrectangle
	 */
	public boolean usesEditRectangle()
	{
		return false;
	}
	
	/**
	 * @return The edit rectangle
	 */
	public Rectangle getEditRectangle()
	{
		return editRectangle;
	}
	
	/**
	 * Sets the edit rectangle
	 */
	public void setEditRectangle( Rectangle r, boolean convert )
	{
		// The convert flag is not used by this class.
		editRectangle = r;
	}
	
	/**
	 * @return The localized name of the editRectangle
	 */
	public String getEditRectangleLocalizedLabel()
	{
		return null;
	}
	
	/**
	 * @return The number of edit points
	 */
	public int getEditPointCount()
	{
		int count = 0;
		// A null list counts as zero points.
		if( editPoints != null ) count = editPoints.size();
		if( editPointsTwo != null ) count += editPointsTwo.size();
		if( editPointsThree != null ) count += editPointsThree.size();
		return count;
	}
	
	/**
	 * @return The edit point at the given index, null if the index is out of range
	 */
	public Point getEditPoint( int i ) throws ApplicationException
	{
		Point p = null;
		// The three edit point lists are indexed as one flat sequence. Example with sizes 2, 3 and
		// 1: index 4 is editPointsTwo[2], index 5 is editPointsThree[0], and index 6 returns null.
		// An index past the first list requires editPointsTwo to be non-null, and past the second,
		// editPointsThree.
		if( editPoints == null ) throw new ApplicationException( "Error 126: No edit points have been defined for operator "+getLocalizedLabel() );
		
		// Return if the point is within the range
		if( i < editPoints.size() )
		{
			p = editPoints.get( i );
		}
		else
		{
			// Adjust the index and check the second array
			i -= editPoints.size();
			
			if( i < editPointsTwo.size() )
			{
				p = editPointsTwo.get( i );
			}
			else
			{
				// Adjust the index and check the third array
				i -= editPointsTwo.size();
				
				if( i < editPointsThree.size() )
				{
					p = editPointsThree.get( i );
				}
			}
		}
		
		return p;
	}
	
	/**
	 * Sets the edit point at the given index
	 */
	public void setEditPoint( int i, Point p, boolean convert ) throws ApplicationException
	{
		// This uses the same flat indexing as getEditPoint. An index past all three lists is
		// silently ignored.
		if( editPoints == null ) throw new ApplicationException( "Error 126: No edit points have been defined for operator "+getLocalizedLabel() );
		
		if( i < editPoints.size() )
		{
			editPoints.set( i, p );
		}
		else
		{
			// Adjust the index and check the second array
			i -= editPoints.size();
			
			if( i < editPointsTwo.size() )
			{
				editPointsTwo.set( i, p );
			}
			else
			{
				// Adjust the index and check the third array
				i -= editPointsTwo.size();
				
				if( i < editPointsThree.size() )
				{
					editPointsThree.set( i, p );
				}
			}
		}
	}
	
	/**
	 * @return The localized label of the edit point at the given index
	 */
	public String getEditPointLocalizedLabel( int i ) throws ApplicationException
	{
		String s = null;
		// Labels use the same flat indexing, split across the three label lists. An index beyond
		// them returns null.
		if( editPointLabels == null ) throw new ApplicationException( "Error 126: No edit points have been defined for operator "+getLocalizedLabel() );
		
		// Return if the string is within the range
		if( i < editPointLabels.size() )
		{
			s = editPointLabels.get( i );
		}
		else
		{
			// Adjust the index and check the second array
			i -= editPointLabels.size();
			
			if( i < editPointLabelsTwo.size() )
			{
				s = editPointLabelsTwo.get( i );
			}
			else
			{
				// Adjust the index and check the third array
				i -= editPointLabelsTwo.size();
				
				if( i < editPointLabelsThree.size() )
				{
					s = editPointLabelsThree.get( i );
				}
			}
		}
		
		return s;
	}
	
	/**
	 * @return Wether edit mode is active or not
	 */
	public boolean isEditMode()
	{
		return editMode;
	}
	
	/**
	 * Activate edit mode
	 */
	public void setEditMode( boolean flag )
	{
		editMode = flag;
	}
	
	/**
	 * @return Wether edit points need to be connected with a line
	 */
	public boolean connectEditPointsWithLine()
	{
		return false;
	}
	
	/**
	 * Converts a point from the local image space to the local output image space
	 * 
	 * @param Point from operation
	 */
	public Point convertToOutput( Point p ) throws ApplicationException
	{
		// Coordinates are multiplied by outputScale and rounded with Math.round (half rounds up).
		// Example at 0.5: (101,33) becomes (51,17).
		int x = Math.round( p.x * outputScale );
		int y = Math.round( p.y * outputScale );
		
		return new Point( x, y );
	}

	/**
	 * Converts a point from the local image result space to the local output image space
	 * 
	 * @param Point from operation
	 */
	public Point convertResultToOutput( Point p ) throws ApplicationException
	{
		int x = Math.round( p.x * outputScale );
		int y = Math.round( p.y * outputScale );
		
		return new Point( x, y );
	}
	
	/**
	 * Converts a point from the local output image space to the local image space
	 * 
	 * @param Point from operation
	 */
	public Point convertToInput( Point p ) throws ApplicationException
	{
		// This is the inverse of convertToOutput, but it is not exact after rounding. Example at
		// 0.5: (51,17) becomes (102,34), not (101,33). With a zero scale the quotients are not
		// finite, and Math.round turns them into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
		int x = Math.round( p.x / outputScale );
		int y = Math.round( p.y / outputScale );
		
		return new Point( x, y );
	}

	/**
	 * Converts a point from the local output space to the local image result space
	 * 
	 * @param Point from operation
	 */
	public Point convertOutputToResult( Point p ) throws ApplicationException
	{
		int x = Math.round( p.x / outputScale );
		int y = Math.round( p.y / outputScale );
		
		return new Point( x, y );
	}

	/**
	 * Converts a point from the local input image space to the original image space.
	 * All previous operators are iterated to the source operator to obtain the point in the original space
	 * 
	 * @param Original point
	 */
	public Point convertToOriginal( Point p ) throws ApplicationException
	{
		// This applies this operator's inverse first, then each upstream operator's in turn, back
		// to the first operator in the chain. A null source means only this operator's conversion
		// is applied.
		Operator o = getSourceOperator();
		
		// Convert from output to input
		Point cp = convertToInput( new Point( p ) );
						
		while( o != null )
		{
			// Convert from output to input
			cp = o.convertToInput( cp );
			
			o = o.getSourceOperator();
		}
		
		return cp;
	}

	/**
	 * Converts a point from the original image space to the local output image space.
	 * All previous operators are iterated to the source operator to obtain the point in the original space
	 * 
	 * @param Point from original image
	 */
	public Point convertFromOriginal( Point p ) throws ApplicationException
	{
		Point op = p;
		// Special case: if the source operator is null, return the point intact!
		Operator so = getSourceOperator();
		// The recursion converts through the upstream chain first (first operator outward), and
		// only then applies this operator's scale. It mirrors the order used by convertToOriginal.
		if( so != null ) op = so.convertFromOriginal( op );
		
		// Convert from input to output
		return convertToOutput( op );
	}
	
	/**
	 * Converts a point from the local output image space to the source&apos;s local output image space.
	 * 
	 * @param Original point
	 */
	public Point convertLocalToSource( Point p ) throws ApplicationException
	{
		return getSourceOperator().convertToInput( p );
	}
	
	/**
	 * Converts a point in the local output space of the source image to the local output space of this operator.
	 * 
	 * @param Original point
	 */
	public Point convertSourceToLocal( Point p ) throws ApplicationException
	{
		return getSourceOperator().convertToOutput( p );
	}
	
	/**
	 * Converts a point from the local image result space to the source&apos;s local result image space.
	 * 
	 * @param Original point
	 */
	public Point convertLocalToSourceResult( Point p ) throws ApplicationException
	{
		return getSourceOperator().convertOutputToResult( p );
	}
	
	/**
	 * Converts a point in the local image result space of the soure image to the local image result space of this operator.
	 * 
	 * @param Original point
	 */
	public Point convertSourceResultToLocal( Point p ) throws ApplicationException
	{
		return getSourceOperator().convertResultToOutput( p );
	}
	
	/**
	 * Converts a rectangle from the local image space to the source&apos;s local input image space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertLocalToSource( Rectangle r ) throws ApplicationException
	{
		return convertLocalToSource( r, getSourceOperator() );
	}
	
	/**
	 * Converts a rectangle from the local image space to the source&apos;s local input image space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertLocalToSource( Rectangle r, Operator baseOperator ) throws ApplicationException
	{
		// The rectangle becomes its two corners, each mapped back through baseOperator. Unlike
		// convertSourceToLocal, width and height are plain corner differences with no min/abs
		// normalisation. Example at scale 0.5: (3,3,5,5) has corners (3,3) and (8,8), which map to
		// (6,6) and (16,16), giving (6,6,10,10).
		Point p1 = new Point( r.x, r.y );
		Point p2 = new Point( p1.x + r.width, p1.y + r.height );

		p1 = baseOperator.convertToInput( p1 );
		p2 = baseOperator.convertToInput( p2 );
		
		Rectangle ret = new Rectangle( p1.x, p1.y, p2.x-p1.x, p2.y-p1.y );
		
		return ret;
	}
	
	/**
	 * Converts a rectangle from the source&apos;s local output image space to the local image space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertSourceToLocal( Rectangle r ) throws ApplicationException
	{
		return convertSourceToLocal( r, getSourceOperator() );
	}
	
	/**
	 * Converts a rectangle from the source&apos;s local output image space to the local image space.
	 * Taking a particular base operator instead of the true source operator. This is needed when
	 * relying on the correct result in a source operator output space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertSourceToLocal( Rectangle r, Operator baseOperator ) throws ApplicationException
	{
		Rectangle ret = null;
		
		Point p1 = new Point( r.x, r.y );
		Point p2 = new Point( p1.x + r.width, p1.y + r.height );
		
		p1 = baseOperator.convertToOutput( p1 );
		p2 = baseOperator.convertToOutput( p2 );
		
		ret = new Rectangle();
		
		ret.x = Math.min( p1.x, p2.x );
		ret.y = Math.min( p1.y, p2.y );
		ret.width = Math.abs( p2.x - p1.x );
		ret.height = Math.abs( p2.y - p1.y );
		
		return ret;
	}
	
	/**
	 * Converts a rectangle from the local image result space to the source&apos;s local image result space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertLocalToSourceResult( Rectangle r ) throws ApplicationException
	{
		return convertLocalToSourceResult( r, getSourceOperator() );
	}
	
	/**
	 * Converts a rectangle from the local image result space to the source&apos;s local image result space.
	 * Taking a particular base operator instead of the true source operator. This is needed when
	 * relying on the correct result in a source operator result space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertLocalToSourceResult( Rectangle r, Operator baseOperator ) throws ApplicationException
	{
		Rectangle ret = null;
		
		Point p1 = new Point( r.x, r.y );
		Point p2 = new Point( p1.x + r.width, p1.y + r.height );
		
		p1 = baseOperator.convertOutputToResult( p1 );
		p2 = baseOperator.convertOutputToResult( p2 );

		ret = new Rectangle( p1.x, p1.y, p2.x-p1.x, p2.y-p1.y );
		
		return ret;
	}
	
	/**
	 * Converts a rectangle from the source&apos;s local image result space to the local image result space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertSourceResultToLocal( Rectangle r ) throws ApplicationException
	{
		return convertSourceResultToLocal( r, getSourceOperator() );
	}
	/**
	 * Converts a rectangle from the source&apos;s local image result space to the local image result space.
	 * Taking a particular base operator instead of the true source operator. This is needed when
	 * relying on the correct result in a source operator result space.
	 * 
	 * @param Original rectangle
	 */
	public Rectangle convertSourceResultToLocal( Rectangle r, Operator baseOperator ) throws ApplicationException
	{
		Rectangle ret = null;
		
		Point p1 = new Point( r.x, r.y );
		Point p2 = new Point( p1.x + r.width, p1.y + r.height );
		
		p1 = baseOperator.convertResultToOutput( p1 );
		p2 = baseOperator.convertResultToOutput( p2 );
		
		ret = new Rectangle();
		
		ret.x = Math.min( p1.x, p2.x );
		ret.y = Math.min( p1.y, p2.y );
		ret.width = Math.abs( p2.x - p1.x );
		ret.height = Math.abs( p2.y - p1.y );
		
		return ret;
	}
	
	/**
	 * Copies the settings of another operator to this operator
	 */
	public void copySettings( Operator o ) throws ApplicationException
	{
		setId( o.getId() );
		// The setters are called directly, so the copy is not undoable. isEnabled() includes
		// slowEnabled for slow operators. Each setter may notify listeners and refresh the GUI on
		// its own.
		setEnabled( o.isEnabled(), false );
		
		setGuiVisible( o.isGuiVisible() );
		
		setAutomatic( o.isAutomatic() );
		setReadOnly( o.isReadOnly() );
		
		setLocked( o.isLocked(), false );
		setExpanded( o.isExpanded(), false );
	}
	
	/**
	 * @return The source&apos;s original colormodel
	 */
	public ColorModel getOriginalColorModel()
	{
		ColorModel cm;
		// The colour model comes from the first operator in the chain, whose sourceRenderedOp must
		// already be set.
		if( getSourceOperator() != null ) cm = getSourceOperator().getOriginalColorModel();
		else cm = sourceRenderedOp.getColorModel();
		
		return cm;
	}
	
	/**
	 * Utility function to force rendering of an image. This is to make sure
	 * that the image data (or ROI for that matter) is fully collected and
	 * available when (parts of these there of) is accessed before getAs...
	 * 
	 */
	public static void forceRendering( RenderedImage img )
	{		
		// Tile indices start at the minimum tile index, which need not be 0. Example: minTileX 2
		// with 3 tiles visits x = 2, 3 and 4.
		int wt = img.getMinTileX();
		int ht = img.getMinTileY();
		int we = wt + img.getNumXTiles();
		int he = ht + img.getNumYTiles();
		
		for( int y=ht;y<he;y++ )
		{
			for( int x=wt;x<we;x++ )
			{
				img.getTile( x, y );
			}
		}
	}
	
	/**
	 * Utility function to copy a BufferedImage
	 * 
	 */
	public static BufferedImage copyBufferedImage( BufferedImage src )
	{
		Raster srcRas = src.getData();
		int nrBands = srcRas.getNumBands();
		int sw = src.getWidth();
		int sh = src.getHeight();
		int sType  = src.getType();
		
		// Determine source bufferedImage parameters
		if( sType == BufferedImage.TYPE_CUSTOM )
		{
			if( nrBands == 3 ) sType = BufferedImage.TYPE_3BYTE_BGR;
			else
				if( nrBands == 4 ) sType = BufferedImage.TYPE_4BYTE_ABGR;
			else
				if( nrBands == 1 ) 
				{
					DataBuffer dataBuf = srcRas.getDataBuffer();
					int dbType = dataBuf.getDataType();
					// Single-band data other than byte goes to 16-bit gray, which cannot hold
					// values outside 0..65535.
					if( dbType == DataBuffer.TYPE_BYTE ) sType = BufferedImage.TYPE_BYTE_GRAY;
					else if( dbType == DataBuffer.TYPE_USHORT ) sType = BufferedImage.TYPE_USHORT_GRAY;
					else sType = BufferedImage.TYPE_USHORT_GRAY;
				}
				else sType = BufferedImage.TYPE_3BYTE_BGR;
		}

		// Create a bufferedImage of the same dimensions as the source
		BufferedImage dest = new BufferedImage( sw, sh, sType );

		WritableRaster destRas = dest.getRaster();
		
		// loop through pixels of the source image and copy
		// them to the destination image
		int nr = Math.min( srcRas.getNumBands(), destRas.getNumBands() );
		for( int y=0;y<sh;y++ )
		{
			for( int x=0;x<sw;x++ )
			{
				for( int i=0;i<nr;i++ )
				{
					destRas.setSample( x, y, i, srcRas.getSample( x, y, i ) );
				}
			}
		}
	    
		return dest;
	}
	
	/**
	 * Retrieves the GuiService
	 */
	protected GuiService getGuiService() throws ApplicationException
	{
		// The service is looked up once and then cached in this instance.
		if( guiService == null ) guiService = (GuiService)Application.getUtilities().getModuleManager().getModule( "gui" );
		
		return guiService;
	}
	
	/**
	 * Retrieves the DebuggerService
	 */
	protected DebuggerService getDebugger() throws ApplicationException
	{
		if( debuggerService == null ) debuggerService = (DebuggerService)Application.getUtilities().getModuleManager().getModule( "debugger" );
		
		return debuggerService;
	}

	public String getIconName() throws ApplicationException {
		
		return "default_operator_icon.png";
	}

	public boolean usesFreehand() {
		return false;
	}
	/**
	 * Both freehand setters store the point in the same field.
	 */
	public void setFreehandMovement(Point p) {
		mousePoint = p;
	}

	public void setFreehandStartPoint( Point p ) {
		mousePoint = p;		
	}
}
