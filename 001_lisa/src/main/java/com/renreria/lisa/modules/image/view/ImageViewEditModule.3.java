package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.database.orm.OrmService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.iconhelpers.IconHelperService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.Annotation;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.Treatment;
import com.renreria.lisa.modules.image.comment.ImageCommentService;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.metadata.MetaDataAnnotation;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.toothnumbers.ToothNumberService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Module behind the image view and edit screen; it listens to mouse, operator, preference,
 * invoker, thumbnail, patient and properties events and acts as both media source and sink.
 */
public class ImageViewEditModule extends Module implements View,
		MouseListener, MouseMotionListener, MouseWheelListener,
		OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener,
		PatientListener, PropertiesListener {

	/**
	 * Fixed size of the tool buttons dialog; the placement code below works from this width and
	 * height.
	 */
	private static final Dimension DIALOG_SIZE = new Dimension (500,300);

	private TreatmentService treatmentService;

	// Service providing the button icons
	private IconGeneratorService iconService;

	private OrmService ormService;

	private IconHelperService iconHelperService;

	private ImageCommentService imageCommentService;

	private ToothNumberService toothNumberService;

	private FormatService formatService;

	// Resource bundle for internationalization
	private ResourceBundle myBundle;

	// GUI elements
	private ToolButtonsPanel tbp = null;
	private JDialog dialog;
	private ImageViewEditPanel ourPanel = null;

	/**
	 * Always set to the current stack size just before an insert, so new operators are appended at
	 * the end.
	 */
	private int whereToInsertTreatment = 0;
	private boolean annotationsHidden = false;
	private ImageWrapper currentImage = null;
	/**
	 * While true, every tool button returns without acting, because the initial image is not
	 * editable.
	 */
	public boolean currentlyViewingInitialImage = true;
	private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;
	private String[] analysisToolNames;

	/**
	 * Which operator stack is being edited; the button handlers pair tab 0 with PRE_NORMAL_STACK,
	 * tab 1 with ANNOTATION_STACK and tab 2 with META_DATA_STACK.
	 */
	public enum OperatorSystem { ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK }

	/** Builds and shows the tool buttons dialog, unless it is already open. */

	private void generateToolPanel() throws ApplicationException {
		// A non-null dialog means one is already open. It is reset to null by windowClosed and by
		// every handler that hides it, so the next call builds a fresh one.
		if (dialog != null)
			return;

		tbp = new ToolButtonsPanel();
			// No owner frame and not modal, so this method returns as soon as the dialog is shown.
			dialog = new JDialog((Frame)null, false);
			// Disposing on close fires windowClosed, which clears the field and lets the dialog be
			// rebuilt.
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setAlwaysOnTop(true);
			dialog.getContentPane().setLayout(new BorderLayout());

		dialog.getContentPane().add(tbp,BorderLayout.CENTER);
		dialog.setSize(DIALOG_SIZE);

		// A format that is neither dental nor vet keeps the default window icon.
		if (formatService.isDentalFormat()) {
			dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
		} else if (formatService.isVetFormat()) {
			dialog.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
		}

		dialog.addWindowListener(new WindowListener(){
			@Override
			public void windowActivated(WindowEvent event) {
			}

			@Override
			public void windowClosed(WindowEvent event) {
				// Only a dispose fires this. Handlers that just hide the dialog clear the field
				// themselves.
				dialog = null;
			}

			@Override
			public void windowClosing(WindowEvent event) {
			}

			@Override
			public void windowDeactivated(WindowEvent event) {
			}

			@Override
			public void windowDeiconified(WindowEvent event) {
			}

			@Override
			public void windowIconified(WindowEvent event) {
			}

			@Override
			public void windowOpened(WindowEvent event) {
			}

		});

		// Center the dialog on the mouse, kept within a margin of the screen edges
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Returns null when the pointer is outside the frame, and the point is relative to the
		// frame, hence the conversion to screen coordinates.
		Point mouse = Application.getJFrame().getMousePosition(true);
		if (mouse != null) {
			SwingUtilities.convertPointToScreen(mouse, Application.getJFrame());
			int margin = 50;
			int d_width = dialog.getWidth();
			int d_height = dialog.getHeight();
			int d_x = mouse.x - d_width / 2;
			// Example with a 1920x1080 screen, the 500x300 dialog and the mouse at (1800,100): d_x
			// = 1550 would end at 2050 past 1870, so it becomes 1370. d_y = -50 is raised to 50.
			if (d_x + d_width > screenSize.width - margin)
				d_x = screenSize.width - d_width - margin;
			// The low-edge clamp runs last, so on a screen narrower than the dialog plus both
			// margins the dialog sticks to the left margin.
			if (d_x < margin)
				d_x = margin;
			int d_y = mouse.y - d_height / 2;
			if (d_y + d_height > screenSize.height - margin)
				d_y = screenSize.height - d_height - margin;
			if (d_y < margin)
				d_y = margin;

			dialog.setLocation(d_x, d_y);
		}
		else
		{
			int d_width = dialog.getWidth();
			int d_height = dialog.getHeight();
			// Without a pointer position the dialog is centred on the screen.
			dialog.setLocation((screenSize.width - d_width) / 2 , (screenSize.height - d_height) / 2);
		}

		dialog.setTitle(myBundle.getString("tool.buttons.dialog.title"));
		tbp.removeAll();

		JButton svt, button;
		Treatment tmpTreatment;
		Annotation tmpAnnotation;
		MetaDataAnnotation tmpMetaData;

		String labelLocalized, tooltipLocalized, iconName;

		// List the treatments
		String[] registeredTreatmentNames = treatmentService.getRegisteredTreatmentNames();
		for (String s : registeredTreatmentNames)
		{
			// Gamma is never offered as a button. The match ignores case.
			if (s.equalsIgnoreCase("gamma"))
				continue;

			tmpTreatment = treatmentService.getTreatment(s);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			// The listener reads this name back to look the treatment up again when clicked.
			svt.setName(s);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton svt;
					svt = (JButton)e.getSource();
					Treatment loadedNode;
					try {
						// The current selection is cleared before a new operator is inserted and
						// selected.
						clearOperatorSelection(false);

						// The tab is switched only when another stack is active; index 0 must stay
						// the pre-normal stack tab.
						if (currentOperatorSystem!=OperatorSystem.PRE_NORMAL_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}
						whereToInsertTreatment = currentImage.getTreatmentStack().size();
						String name = svt.getName();
						loadedNode = treatmentService.getTreatment(name);
						insertOperator(loadedNode,currentImage.getTreatmentStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);
						// The dialog is closed only after a successful insert. Clearing the field
						// lets the next call rebuild it.
						dialog.setVisible(false);
						dialog = null;
					} catch (ApplicationException e1) {
						// Any ApplicationException from a tool button requests application
						// shutdown.
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64,64));
			svt.setMinimumSize(new Dimension(64,64));
			svt.setMaximumSize(new Dimension(64,64));
			svt.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(svt,icon);
					// With an icon, the label is dropped from the face but stays in the tooltip.
					svt.setText(null);
				}
			}

			tbp.add (svt);
		}

		// List the quick treatments
		for (String s : treatmentService.getRegisteredQuickTreatmentNames())
		{
			//Check if element has already been put in by the normal enhancements. If so, skip
			if (contains(registeredTreatmentNames,s))
				continue;

			tmpTreatment = treatmentService.getTreatment(s);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			svt.setName(s);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton svt;
					svt = (JButton)e.getSource();
					Treatment loadedNode;
					try {
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.PRE_NORMAL_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(0);
						}


						// Same handling as the regular treatment buttons: append to the pre-normal
						// stack, then select.
						whereToInsertTreatment = currentImage.getTreatmentStack().size();
						String name = svt.getName();
						loadedNode = treatmentService.getTreatment(name);
						insertOperator(loadedNode,currentImage.getTreatmentStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);
						dialog.setVisible(false);
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64,64));
			svt.setMinimumSize(new Dimension(64,64));
			svt.setMaximumSize(new Dimension(64,64));
			svt.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(svt,icon);
					svt.setText(null);
				}
			}

			tbp.add (svt);
		}

		// List the analysis tools
		analysisToolNames = treatmentService.getRegisteredAnalysisToolNames();

		for (String analysisToolName : analysisToolNames)
		{
			tmpTreatment = treatmentService.getAnalysisTool(analysisToolName);
			labelLocalized = tmpTreatment.getLocalizedLabel();
			tooltipLocalized = tmpTreatment.getLocalizedTooltip();

			iconName = tmpTreatment.getIconName();
			svt = new JButton();
			svt.setText(labelLocalized);
			svt.setToolTipText(labelLocalized + " - " + tooltipLocalized);
			svt.setName(analysisToolName);
			svt.setFocusable(false);
			svt.setEnabled(true);
			svt.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;
					JButton svt;
					svt = (JButton) e.getSource();

					try {
						String name = svt.getName();
						// Analysis tools are not inserted into any stack, and the selection and
						// tab are left as they are.
						selectAnalysisTool(name);
						dialog.setVisible(false);
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			svt.setPreferredSize(new Dimension(64, 64));
			svt.setMinimumSize(new Dimension(64, 64));
			svt.setMaximumSize(new Dimension(64, 64));
			svt.setMargin(new Insets(1, 1, 1, 1));

			if (iconName != null) {
				Icon icon = iconService.getIcon(iconName);
				if (icon != null) {
					iconHelperService.updateButton(svt, icon);
					svt.setText(null);
				}
			}

			tbp.add(svt);
		}

		// List the annotations
		for (String s : treatmentService.getRegisteredAnnotationNames())
		{
			tmpAnnotation = treatmentService.getAnnotation(s);
			labelLocalized = tmpAnnotation.getLocalizedLabel();
			tooltipLocalized = tmpAnnotation.getLocalizedTooltip();


			iconName = tmpAnnotation.getIconName();

			button = new JButton();
			button.setText(labelLocalized);
			button.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			button.setName(s);
			button.setFocusable(false);
			button.setEnabled(true);
			button.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// the initial image is not editable
					if (currentlyViewingInitialImage)
						return;

					JButton button;
					button = (JButton)e.getSource();
					Annotation loadedNode;
					try {
						clearOperatorSelection(false);

						// Annotations go on tab 1 and the annotation stack.
						if (currentOperatorSystem!=OperatorSystem.ANNOTATION_STACK) {

							ourPanel.stackSelectorTabbedPane.setSelectedIndex(1);
						}

						whereToInsertTreatment = currentImage.getAnnotationStack().size();
						String name = button.getName();
						try{
							loadedNode = treatmentService.getAnnotation(name);
							insertOperator(loadedNode,currentImage.getAnnotationStack(),whereToInsertTreatment);
							loadedNode.getRenderedNode();
							selectOperatorWithInvoker(loadedNode);
						}
						catch (NullPointerException exc)
						{
							// After a NullPointerException here the dialog stays open and no
							// shutdown is requested.
							return;
						}

						dialog.setVisible(false);
						dialog = null;
					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}
				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(button,icon);
					button.setText(null);
				}
			}

			tbp.add (button);
		}

		// List the meta data annotations
		for (String s : treatmentService.getRegisteredMetaDataAnnotationNames())
		{
			tmpMetaData = treatmentService.getMetaDataAnnotation(s);
			labelLocalized = tmpMetaData.getLocalizedLabel();
			tooltipLocalized = tmpMetaData.getLocalizedTooltip();

			iconName = tmpMetaData.getIconName();
			button = new JButton();
			button.setText(labelLocalized);
			button.setToolTipText(labelLocalized+" - "+tooltipLocalized);
			button.setName(s);
			button.setFocusable(false);
			button.setEnabled(true);
			button.addActionListener (new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (currentlyViewingInitialImage)
						return;

					JButton button;
					button = (JButton)e.getSource();
					MetaDataAnnotation loadedNode;

					try {
						clearOperatorSelection(false);

						if (currentOperatorSystem!=OperatorSystem.META_DATA_STACK) {
							ourPanel.stackSelectorTabbedPane.setSelectedIndex(2);
						}

						whereToInsertTreatment = currentImage.getMetaDataStack().size();
						String name = button.getName();
						loadedNode = treatmentService.getMetaDataAnnotation(name);
						// A meta data annotation is bound to the current image before it joins the
						// stack.
						loadedNode.setMediaItem(currentImage);
						insertOperator(loadedNode,currentImage.getMetaDataStack(),whereToInsertTreatment);
						loadedNode.getRenderedNode();
						selectOperatorWithInvoker(loadedNode);

						dialog.setVisible(false);
						dialog = null;

					} catch (ApplicationException e1) {
						Application.getInstance().requestApplicationShutdown(e1);
					}


				}
			});
			button.setPreferredSize(new Dimension(64,64));
			button.setMinimumSize(new Dimension(64,64));
			button.setMaximumSize(new Dimension(64,64));
			button.setMargin(new Insets(1,1,1,1));

			if (iconName != null)
			{
				Icon icon = iconService.getIcon(iconName);
				if (icon != null)
				{
					iconHelperService.updateButton(button,icon);
					button.setText(null);
				}
			}

			tbp.add (button);
		}

		// Comments
		button = new JButton();
		button.setName("comments");
		button.setToolTipText(myBundle.getString("tooltip.comment.button"));

		iconName = "notepad_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Unlike the tooth number button, the comment editor leaves the tool dialog open.
				if (currentlyViewingInitialImage)
					return;

				try {
					try {
						imageCommentService.displaySeriesCommentEditor(currentImage);
					} catch (OrmException e1) {
						// Database errors go to the ORM service; other ApplicationExceptions still
						// request shutdown.
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}

			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// ToothNumbers
		button = new JButton();
		button.setName("toothNumbers");
		button.setToolTipText(myBundle.getString("tooltip.toothnumber.button"));

		iconName = "odontology_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (currentlyViewingInitialImage)
					return;

				try {
					try {
						toothNumberService.displaySeriesToothEditor(currentImage);
						// The dialog closes only after the tooth editor returns without an
						// OrmException.
						dialog.setVisible(false);
						dialog = null;
					} catch (OrmException e1) {
						ormService.handleOrmException(e1);
					}
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}

			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);



		// Hide annotations
		button = new JButton();
		button.setName("hideAnnotations");
		button.setToolTipText(myBundle.getString("tooltip.hideannotationsbutton"));

		iconName = "stamp_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
						// On the first click the flag is false, so both stacks are disabled and
						// the flag becomes true. The next click enables them again.
						currentImage.getMetaDataStack().setEnabled(annotationsHidden, true);
						currentImage.getAnnotationStack().setEnabled(annotationsHidden,true);
						annotationsHidden=!annotationsHidden;

				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// Apply grouped enhancements
		button = new JButton();
		button.setName("groupedEnhancements");
		button.setToolTipText(myBundle.getString("toolip.apply.grouped.enhancement"));

		iconName = "wizard_tool_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
					applyMetaTreatment();
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// Apply meta data template
		button = new JButton();
		button.setName("customOverlays");
		button.setToolTipText(myBundle.getString("tooltip.demographic.data.button"));

		iconName = "wizard_dcm_48.png";
		if (iconName != null)
		{
			Icon icon = iconService.getIcon(iconName);
			if (icon != null)
			{
				iconHelperService.updateButton(button,icon);
				button.setText(null);
			}
		}

		button.addActionListener (new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentlyViewingInitialImage)
					return;

				try {
					applyMetaDataTemplate();
				} catch (ApplicationException e1) {
					Application.getInstance().requestApplicationShutdown(e1);
				}
			}
		});
		button.setPreferredSize(new Dimension(64,64));
		button.setMinimumSize(new Dimension(64,64));
		button.setMaximumSize(new Dimension(64,64));
		button.setMargin(new Insets(1,1,1,1));

		tbp.add(button);

		// Shown last, after every button has been added.
		dialog.setVisible(true);
	}

}
