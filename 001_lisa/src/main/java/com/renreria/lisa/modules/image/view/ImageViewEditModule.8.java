package com.renreria.lisa.modules.image.view;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.View;
import com.renreria.lisa.modules.gui.icongenerator.IconGeneratorService;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.Operator;
import com.renreria.lisa.modules.image.OperatorListener;
import com.renreria.lisa.modules.image.OperatorStack;
import com.renreria.lisa.modules.image.OperatorStackBase;
import com.renreria.lisa.modules.image.filmstrip.ThumbnailClickedListener;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSource;
import com.renreria.lisa.modules.invoker.DoWorkCommand;
import com.renreria.lisa.modules.invoker.InvokerListener;
import com.renreria.lisa.modules.invoker.InvokerService;
import com.renreria.lisa.modules.patient.PatientListener;
import com.renreria.lisa.modules.properties.PropertiesListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ImageViewEditModule extends Module implements
		View, MouseListener, MouseMotionListener, MouseWheelListener,
		OperatorListener, PreferenceListener, MediaSink, MediaSource, InvokerListener, ThumbnailClickedListener,
		PatientListener, PropertiesListener {

	static private final Color SELECTED_TREATEMENT_HEADER_COLOR = Color.RED;
	static private final Color UNSELECTED_TREATEMENT_HEADER_COLOR = Color.LIGHT_GRAY;

	private DebuggerService bug;
	private IconGeneratorService iconService;
	private InvokerService invokerService;

	private ResourceBundle myBundle;

	private ImageViewEditPanel ourPanel = null;
	private JPopupMenu addTreatmentsPopupMenu = null;
	private JPopupMenu addAnnotationsPopupMenu = null;
	private JPopupMenu addMetaDataPopupMenu = null;

	/**
	 * Index into the current stack at which the next operator is inserted. It is set from the
	 * position of the clicked operator.
	 */
	private int whereToInsertTreatment = 0;

	private ImageWrapper currentImage = null;

	/**
	 * Selects which of the image's three stacks the menu handlers act on: treatment, annotation or
	 * metadata.
	 */
	private OperatorSystem currentOperatorSystem = OperatorSystem.PRE_NORMAL_STACK;

	private OperatorPanel selectedOperatorPanel = null;

	/**
	 * PRE_NORMAL_STACK maps to the image's treatment stack in every handler below.
	 */
	static public enum OperatorSystem {ANNOTATION_STACK, PRE_NORMAL_STACK, META_DATA_STACK};

	/**
	 * Builds the header panel for one operator. The options menu only offers the actions that make
	 * sense for read-only and pre-stack operators. Any ApplicationException raised in a handler
	 * requests application shutdown.
	 */
	private OperatorPanel buildOperatorPanel(final Operator oper, OperatorStack stack, boolean preStack) throws ApplicationException {
		final OperatorPanel op = new OperatorPanel();
		op.setOperator(oper);
		op.setStack(stack);
		op.setPreStack(preStack); // pre stack if true, normal stack if false

		// The parameter panel is always stored but only attached when the operator is expanded, so
		// updateOperatorGUI can attach or detach it later.
		JPanel jPanel = oper.getGuiParameterSet().getJPanel();
		if (oper.isExpanded()) {
			op.add(jPanel, BorderLayout.CENTER);
		}
		op.setParameterSetJPanel(jPanel);

		op.expandToggleButton.setIcon(iconService.getIcon("collapsed"));
		op.expandToggleButton.setSelectedIcon(iconService.getIcon("expanded"));
		op.expandToggleButton.setToolTipText(myBundle.getString("tooltip.expandtreatmenttogglebutton"));

		op.expandToggleButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				selectOperatorWithInvoker(oper);
			}
		});

		// An empty sublabel shows the label alone. Otherwise the two are joined: label "A" with
		// sublabel "B" shows "A - B".
		String localizedLabel = oper.getLocalizedLabel();
		String localizedSubLabel = oper.getLocalizedSubLabel();
		if (localizedSubLabel.length() > 0) {
			op.localizedTreatmentLabelLabel.setText(localizedLabel + " - " + localizedSubLabel);
		} else {
			op.localizedTreatmentLabelLabel.setText(localizedLabel);
		}

		if (! preStack) {
			op.localizedTreatmentLabelLabel.setToolTipText(myBundle.getString("tooltip.treatmentlabel"));
		} else {
			op.localizedTreatmentLabelLabel.setToolTipText(myBundle.getString("tooltip.enhancement.stack.pre.treatmetn"));
		}

		op.enabledCheckBox.setToolTipText(myBundle.getString("tooltip.enabledcheckbox"));

		op.enabledCheckBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				boolean selected = ((JCheckBox) event.getSource()).isSelected();
				try {
					oper.setEnabled(selected, true);
				} catch (ApplicationException e) {
					Application.getInstance().requestApplicationShutdown(e); return;
				}
			}
		});

		final JPopupMenu popMenu = new JPopupMenu(myBundle.getString("image.popup.options.menu.title"));
		// The lock item is created even when it is not added to the menu, because the handlers
		// below call setSelected on it unconditionally.
		final JCheckBoxMenuItem lockMenuItem = new JCheckBoxMenuItem();

		// add lock menu if it makes sense
		if (! oper.isReadOnly()) {
			lockMenuItem.setText(myBundle.getString("menu.lockchanges.label"));
			op.setLockMenuItem(lockMenuItem);
			lockMenuItem.setToolTipText(myBundle.getString("menu.lockchanges.tooltip"));
			lockMenuItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						oper.setLocked(! oper.isLocked(), true);
						lockMenuItem.setSelected(oper.isLocked());
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(lockMenuItem);
		}

		// add add operator above menu if it makes sense
		if (! preStack) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.addtreatmentabove.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// determine where to insert in current stack based on the operator's position in it
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						whereToInsertTreatment = currentImage.getTreatmentStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						whereToInsertTreatment = currentImage.getAnnotationStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						whereToInsertTreatment = currentImage.getMetaDataStack().getIndexOf(oper);
					}
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						// The popup opens 10 pixels up and left of the cursor, so the cursor lands
						// inside it.
						addTreatmentsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addAnnotationsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addMetaDataPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else {
						assert false;
					}
				}
			});
			popMenu.add(item1);
		}

		// add add operator below menu if it makes sense
		if (! preStack) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.addtreatmentbelow.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// determine where to insert in current stack based on the operator's position in it
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						whereToInsertTreatment = currentImage.getTreatmentStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						whereToInsertTreatment = currentImage.getAnnotationStack().getIndexOf(oper);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						whereToInsertTreatment = currentImage.getMetaDataStack().getIndexOf(oper);
					}
					// Below means one past the operator: for an operator at index 2, "below"
					// yields 3.
					whereToInsertTreatment++; // for below
					if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addTreatmentsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addAnnotationsPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
						Point mousePosition = Application.getJFrame().getMousePosition(true); // maybe switch to invokeLater
						addMetaDataPopupMenu.show(Application.getJFrame(), mousePosition.x - 10, mousePosition.y - 10);
					} else {
						assert false;
					}
				}
			});
			popMenu.add(item1);
		}

		// add move up menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.moveup.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						OperatorStackBase base = null;
						if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
							base = currentImage.getTreatmentStack();
						} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
							base = currentImage.getAnnotationStack();
						} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
							base = currentImage.getMetaDataStack();
						}
						moveOperator(oper, base, false /* move down */);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add move down menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.movedown.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						OperatorStackBase base = null;
						if (currentOperatorSystem == OperatorSystem.PRE_NORMAL_STACK) {
							base = currentImage.getTreatmentStack();
						} else if (currentOperatorSystem == OperatorSystem.ANNOTATION_STACK) {
							base = currentImage.getAnnotationStack();
						} else if (currentOperatorSystem == OperatorSystem.META_DATA_STACK) {
							base = currentImage.getMetaDataStack();
						}
						moveOperator(oper, base, true /* move down */);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add reset operator menu if it makes sense
		if (! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.resettreatment.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					try {
						oper.resetToDefault(true);
					} catch (ApplicationException e) {
						Application.getInstance().requestApplicationShutdown(e); return;
					}
				}
			});
			popMenu.add(item1);
		}

		// add delete operator menu if it makes sense
		if (! preStack && ! oper.isReadOnly()) {
			JMenuItem item1 = new JMenuItem();
			item1.setText(myBundle.getString("menu.deletetreatment.label"));
			item1.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					// clear the selection if this operator's panel is selected
					if (selectedOperatorPanel != null && selectedOperatorPanel.getOperator() == oper) {
						try {
							clearOperatorSelection();
						} catch (ApplicationException e) {
							Application.getInstance().requestApplicationShutdown(e);
						}
					}
					invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
						private int pos = 0;
						private Operator o;
						private OperatorStack os;
						public String getName() {
							return myBundle.getString("invoker.deletetreatment.label");
						}
						// The index is captured before removal so that undo reinserts the operator
						// at the same position.
						public void setup() {
							os = op.getStack();
							pos = os.getIndexOf(oper);
							o = oper;
						}
						public void doWork(boolean undo) throws ApplicationException {
							if (! undo) {
								os.removeOperator(o);
							} else {
								bug.logMessage(this, "inserting treatment at pos: "+pos);
								os.insertOperator(pos, o, false);
							}
							bug.logMessage(this, "deleteTreatment calling updateImage...");
							// Deleting also resets the input stack, unlike moving or selecting.
							updateImage(false, true /* also reset input stack */, true);
							buildOperatorStackGui();
						}
					});
				}
			});
			popMenu.add(item1);
		}

		// if options were added
		if (popMenu.getComponentCount() > 0) {
			op.optionsButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					lockMenuItem.setSelected(oper.isLocked());
					popMenu.show(op.optionsButton, -60, 10);
				}
			});
		}

		if (popMenu.getComponentCount() > 0) {
			op.optionsButton.setIcon(iconService.getIcon("options"));
			op.optionsButton.setToolTipText(myBundle.getString("tooltip.optionsbutton"));
		} else {
			// nothing for options menu, remove it
			op.headerPanel.remove(op.optionsButton);
		}

		op.localizedTreatmentLabelLabel.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent event) {}
			public void mouseEntered(MouseEvent event) {}
			public void mouseExited(MouseEvent event) {}
			public void mousePressed(MouseEvent event) {}
			// The popup is checked on release. A plain release selects the operator, the same as
			// the expand button does.
			public void mouseReleased(MouseEvent event) {
				if (event.isPopupTrigger()) {
					if (popMenu.getComponentCount() > 0) {
						lockMenuItem.setSelected(oper.isLocked());
						popMenu.show(op.localizedTreatmentLabelLabel, event.getX() - 10, event.getY() - 10);
					}
				} else {
					selectOperatorWithInvoker(oper);
				}
			}
		});

		return op;
	}

	/**
	 * Selection goes through the invoker so it can be undone. Clicking the operator that is
	 * already selected clears the selection instead.
	 */
	private void selectOperatorWithInvoker(final Operator oper) {
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			Operator previousSelection, newSelection;

			public String getName() {
				return myBundle.getString("invoker.selecttreatment.label");
			}

			public void setup() {
				previousSelection = (selectedOperatorPanel == null) ? null : selectedOperatorPanel.getOperator();
				newSelection = oper;
			}

			public void doWork(boolean undo) throws ApplicationException {
				if (! undo) {
					if (previousSelection == newSelection) {
						clearOperatorSelection(false /* don't do invoker */);
					} else {
						selectOperator(newSelection);
					}
				} else {
					// undo: restore the selection that was active before
					if (previousSelection == newSelection) {
						selectOperator(newSelection);
					} else if (previousSelection != null) {
						selectOperator(previousSelection);
					} else {
						clearOperatorSelection(false /* don't do invoker */);
					}
				}
				bug.logMessage(this, "SelectOperatorWithInvoker calling updateImage...");
				updateImage(false, false /* don't reset input stack */, true);
			}
		});
	}

	/**
	 * Syncs an existing panel with its operator's state. It returns quietly when no panel exists
	 * for the operator.
	 */
	private void updateOperatorGUI(Operator oper) throws ApplicationException {
		OperatorPanel operatorPanel = findOperatorPanel(oper);
		if (operatorPanel == null) {
			return;
		}
		String localizedLabel = oper.getLocalizedLabel();
		String localizedSubLabel = oper.getLocalizedSubLabel();
		if (localizedSubLabel.length() > 0) {
			operatorPanel.localizedTreatmentLabelLabel.setText(localizedLabel + " - " + localizedSubLabel);
		} else {
			operatorPanel.localizedTreatmentLabelLabel.setText(localizedLabel);
		}

		boolean selected = false;
		if (operatorPanel == selectedOperatorPanel) {
			selected = true;
		}
		if (selected) {
			operatorPanel.headerPanel.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.expandToggleButton.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.optionsButton.setBackground(SELECTED_TREATEMENT_HEADER_COLOR);
		} else {
			operatorPanel.headerPanel.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.expandToggleButton.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
			operatorPanel.optionsButton.setBackground(UNSELECTED_TREATEMENT_HEADER_COLOR);
		}
		operatorPanel.expandToggleButton.setSelected(oper.isExpanded());

		if (oper.isExpanded()) {
			// An expanded panel holds exactly two components, the header and the parameter panel,
			// so a count other than 2 means the parameter panel still needs attaching.
			if (operatorPanel.getComponentCount() != 2) { // expanded panel holds the header and the parameter panel
				operatorPanel.add(operatorPanel.getParameterSetJPanel(), BorderLayout.CENTER);
				operatorPanel.getParameterSetJPanel().revalidate(); // operator gui parameter set probably changed, need validate.
			}
		} else {
			// Collapsing detaches the parameter panel only when it is present, so repeated calls
			// do nothing.
			if (operatorPanel.getComponentCount() >= 2) {
				operatorPanel.remove(operatorPanel.getParameterSetJPanel());
			}
		}
		operatorPanel.enabledCheckBox.setSelected(oper.isEnabled());
		if (! operatorPanel.isPreStack()) {
			operatorPanel.getLockMenuItem().setSelected(oper.isLocked());
		}
		// Revalidation is required after components are added or removed for the layout to reflect
		// the change.
		operatorPanel.revalidate();
		operatorPanel.repaint();
	}

	/**
	 * Moves oper one slot within stack through the invoker so the move can be undone. It refuses,
	 * with a dialog and no command, when the operator is already first (moving up) or last (moving
	 * down). For a stack of 3, index 2 cannot move down and index 0 cannot move up.
	 */
	private void moveOperator(final Operator oper, final OperatorStack stack, final boolean moveDown) throws ApplicationException {
		assert (currentImage != null);

		int size = stack.size();
		final int position = stack.getIndexOf(oper);
		// An operator that is not in the stack is treated as an application error, not a silent
		// no-op.
		if (position == -1) {
			throw new ApplicationException("Error 174: Could not find indicated operator in the stack to move it up or down.");
		}

		if ((moveDown && (position >= size-1)) || ((! moveDown) && (position == 0))) {
			// display error
			JOptionPane.showMessageDialog(ourPanel.treatmentStackToolbarPanel, myBundle.getString("dialog.unabletomovetreatment.message"));
			return;
		}
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			int pos;
			boolean dirFlag;
			Operator o;
			OperatorStack os;

			public String getName() {
				return myBundle.getString("invoker.movetreatment.label");
			}

			public void setup() {
				pos = position;
				dirFlag = moveDown;
				o = oper;
				os = stack;
			}

			// The operator is removed first and then reinserted, so every index is counted on the
			// shortened stack. Moving index 1 down removes it and inserts it at 2; undo removes it
			// from 2 and puts it back at 1.
			public void doWork(boolean undo) throws ApplicationException {
				// The selection is cleared before the stack changes because the panels are rebuilt
				// afterwards.
				clearOperatorSelection();
				os.removeOperator(o);
				if (moveDown) {
					if (! undo) {
						os.insertOperator(pos+1, o, false);
					} else {
						os.insertOperator(pos, o, false);
					}
				} else {
					if (! undo) {
						os.insertOperator(pos-1, o, false);
					} else {
						os.insertOperator(pos, o, false);
					}
				}
				bug.logMessage(this, "MoveOperator calling updateImage...");
				updateImage(false, false /* don't reset input stack */, true);
				buildOperatorStackGui();
			}
		});
	}

	/**
	 * Inserts through the invoker; undo removes the same operator. Unlike move and delete, this
	 * rebuilds the GUI and marks the image dirty without calling updateImage.
	 */
	private void insertOperator(final Operator oper, final OperatorStack stack, final int position) {
		invokerService.getDefaultInvoker().invoke(new DoWorkCommand(){
			private Operator o;
			private int pos;
			private OperatorStack os;

			public String getName() {
				return myBundle.getString("invoker.inserttreatment.label");
			}

			public void setup() {
				o = oper;
				pos = position;
				os = stack;
			}

			public void doWork(boolean undo) throws ApplicationException {
				if (! undo) {
					os.insertOperator(pos, o, false);
				} else {
					os.removeOperator(o);
				}
				buildOperatorStackGui();
				currentImage.setDirtyFlag(true);
			}
		});
	}
}
