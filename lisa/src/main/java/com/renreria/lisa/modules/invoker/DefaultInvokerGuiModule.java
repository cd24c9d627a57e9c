/*
 * Connects the active undo/redo invoker to the application's Edit menu and to the preference
 * dialog. initialize looks up its services, loads the saved maximum stack size and applies it,
 * adds disabled Undo and Redo items, then registers for preference and invoker events.
 * invokerEvent enables each item only while its list is non-empty. In the dialog, a slider edits a
 * pending value through undoable commands on the preference service's invoker.
 * commitPreferenceDialog copies that value to maxStackSize, applies it to the active invoker and
 * stores it, and destroy stores the committed value again at shutdown.
 */
package com.renreria.lisa.modules.invoker;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.ApplicationUtility;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.MenuService;
import com.renreria.lisa.modules.gui.PreferenceService;
import com.renreria.lisa.modules.gui.menu.MenuGroup;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.parameter.GuiParameterChangeListener;
import com.renreria.lisa.modules.gui.parameter.GuiParameterData;
import com.renreria.lisa.modules.gui.parameter.GuiParameterService;
import com.renreria.lisa.modules.gui.parameter.GuiParameterSlider;
import com.renreria.lisa.modules.gui.preferences.PreferenceListener;
import com.renreria.lisa.modules.gui.preferences.PreferenceSet;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

public class DefaultInvokerGuiModule extends Module implements PreferenceListener, InvokerListener {

    private ApplicationUtility utils=null;
    private GuiService gui=null;
    private DebuggerService bug=null;
    private PropertiesService properties=null;
    private PreferenceService preferences = null;
    private GuiParameterService parameters = null;
    private InvokerService invokers = null;
    /**
     * Both menu items start disabled; invokerEvent enables each one while its list holds any
     * entry.
     */
    MenuItemWrapper undoMenuItem = null;
    MenuItemWrapper redoMenuItem = null;
    private ResourceBundle myBundle;

    // Preferences specific code
    private int maxStackSize = InvokerImpl.DEFAULT_STACK_SIZE;
    private GuiParameterSlider maxStackSizeSlider;
    /**
     * Pending value edited in the dialog; it becomes maxStackSize only when the dialog is
     * committed.
     */
    private int maxStackSizeSliderValue;

    @Override
    public List<String> moduleDependencies() {
        // Includes every module that initialize looks up: gui, debugger, properties, preferences,
        // parameters, invoker and i18n.
        return Arrays.asList("debugger","gui","menu","properties","preferences","parameters","invoker","guiconfig","i18n");
    }

    @Override
    public void initialize(Properties props) throws ApplicationException {
        this.utils = Application.getUtilities();
        this.gui=(GuiService)utils.getModuleManager().getModule("gui");
        this.bug = (DebuggerService)utils.getModuleManager().getModule("debugger");
        this.properties = (PropertiesService)utils.getModuleManager().getModule("properties");
        this.preferences = (PreferenceService)utils.getModuleManager().getModule("preferences");
        this.parameters = (GuiParameterService)utils.getModuleManager().getModule("parameters");
        this.invokers = (InvokerService)utils.getModuleManager().getModule("invoker");
        I18NService i18n = (I18NService)utils.getModuleManager().getModule("i18n");

        bug.logMessage(this,"InvokerGuiModule is initializing...");

        // The default bundle is registered before getBundle so the lookup on the next line finds
        // the invoker text.
        i18n.registerDefaultRB(this, "com.renreria.lisa.modules.invoker.InvokerText");
        myBundle = i18n.getBundle("com.renreria.lisa.modules.invoker.InvokerText");

        getProperties();
        // The saved stack size applies from startup, not only after the next preference commit.
        invokers.getActiveInvoker().setMaxStackSize(maxStackSize);
        initMenus();
        preferences.registerPreferenceListener(this);
        // Registering as a listener after initMenus means both menu items exist by the time
        // invokerEvent can run.
        invokers.getActiveInvoker().addInvokerListener(this);

    }

    @Override
    public void destroy() throws ApplicationException {
        bug.logMessage(this,"Invoker Module is shutting down...");
	// Persists the committed value, not any pending slider value left from an uncommitted dialog.
	setProperties();
    }

    private void initMenus() throws ApplicationException {
	int weight=-40;

	MenuService menuBuddy=gui.getMenuManager();
	MenuGroup edit=new MenuGroup();

        // Undo Menu
        undoMenuItem =  new MenuItemWrapper(myBundle.getString("menu.undo.label"));
        undoMenuItem.setName("undo");
        undoMenuItem.setEnabled(false);
        undoMenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                handleUndoMenu(evt);
            }
        });
        edit.add(undoMenuItem);

        // Redo Menu
        redoMenuItem =  new MenuItemWrapper(myBundle.getString("menu.redo.label"));
        redoMenuItem.setName("redo");
        redoMenuItem.setEnabled(false);
        redoMenuItem.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                handleRedoMenu(evt);
            }
        });
        edit.add(redoMenuItem);

	edit.setWeight(weight);
	edit.setTopSeparatorEnable(false);
	edit.setBottomSeparatorEnable(true);
	// The group goes under the edit menu path, with a separator below it and none above.
	edit.setMenuPath("edit");

	menuBuddy.registerMenuHelper(edit);
    }

    private void handleUndoMenu(ActionEvent evt){
        // Each click acts on whichever invoker is active at that moment, not on one captured at
        // startup.
        invokers.getActiveInvoker().undo();
    }

    private void handleRedoMenu(ActionEvent evt){
        invokers.getActiveInvoker().redo();
    }

    /**
     * Each item's enabled state mirrors whether its list is empty. Example: two undo entries and
     * no redo entries enable Undo and disable Redo.
     */
    public void invokerEvent(List<String> undoList, List<String> redoList){
        bug.logMessage(this,"invokerEvent called");
        bug.logMessage(this,"undoList.size = "+Integer.toString(undoList.size()));
        if(undoList.size()>0)
            undoMenuItem.setEnabled(true);
        else {
            undoMenuItem.setEnabled(false);
        }
        bug.logMessage(this,"redoList.size = "+Integer.toString(redoList.size()));
        if(redoList.size()>0){
            redoMenuItem.setEnabled(true);
        } else {
            redoMenuItem.setEnabled(false);
        }

    }

    private void setProperties() throws ApplicationException {
        // Stored as a decimal string under the key maxStackSize, which getProperties reads back.
        properties.setProperty(this,"maxStackSize",Integer.toString(maxStackSize));
    }

    private void getProperties(){
        // Falls back to DEFAULT_STACK_SIZE when nothing is stored; a stored non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        maxStackSize=Integer.parseInt(properties.getProperty(this,"maxStackSize",Integer.toString(InvokerImpl.DEFAULT_STACK_SIZE)));
    }
    //---------------------------------------------------------------------------
    // Preference Dialog specific code
    //---------------------------------------------------------------------------
    public List<PreferenceSet> openPreferenceDialog() throws ApplicationException {
        bug.logMessage(this,"openPreferenceDialog");
        PreferenceSet ourSet=((PreferenceService)Application.getUtilities().getModuleManager().getModule("preferences")).createPreferenceSet();
        // Reloads the stored value so the slider opens at the committed size rather than at a
        // pending value from an earlier, uncommitted dialog.
        getProperties();

        ourSet.setName("invoker");
        ourSet.setIconLabel(myBundle.getString("preference.set.icon.label"));
        ourSet.setTitle(myBundle.getString("preference.set.title"));
        ourSet.setSubSet(false);
        ourSet.setPath("general");
        ourSet.setWeight(5);
        ourSet.setBorderVisible(true);
        ourSet.setToolTipText(myBundle.getString("preference.set.tooltip"));
        addPreferenceParameters(ourSet);
        // Returns one set, placed under the general path with weight 5.
        return Arrays.asList(ourSet);
    }

    public void commitPreferenceDialog() throws ApplicationException{
        bug.logMessage(this,"commitPreferenceDialog");
        // The new size is applied to the active invoker first, then persisted.
        updatePreferences();
        setProperties();
    }

    public void closePreferenceDialog() throws ApplicationException{
        bug.logMessage(this,"closePreferenceDialog");
        // Drops only the slider; maxStackSizeSliderValue is reseeded from maxStackSize on the next
        // open.
        removePreferenceParameters();
    }


    private void addPreferenceParameters(PreferenceSet inPref) throws ApplicationException {
        maxStackSizeSlider = (GuiParameterSlider)parameters.GUIParameterFactory(
                "GuiParameterSlider",
                myBundle.getString("parameter.stacksize.label"),
                myBundle.getString("parameter.stacksize.tooltip"),
                0,
                false);
        // The pending value starts equal to the committed one, so committing without moving the
        // slider changes nothing.
        maxStackSizeSliderValue = maxStackSize;
        maxStackSizeSlider.setInitialValue(maxStackSizeSliderValue);
        // The slider range is 5 to 105 in steps of 1, with ticks every 5 and five automatic
        // labels.
        maxStackSizeSlider.setMinValue(5);
        maxStackSizeSlider.setMaxValue(105);
        maxStackSizeSlider.setLabelType(GuiParameterSlider.AUTOMATIC_LABELS);
        maxStackSizeSlider.setLabelCount(5);
        maxStackSizeSlider.setIncrement(1);
        maxStackSizeSlider.setTickSpacing(5);
        maxStackSizeSlider.addGUIParameterChangeListener(new GuiParameterChangeListener() {
            @Override
            public void dataChanged(final GuiParameterData data, final boolean adjusting) throws ApplicationException {
                // Only final values, not the stream sent while the slider is dragged, become
                // commands, so one drag yields one undo entry.
                if (! adjusting) {
                    // Add a preferences command to invoker
                    preferences.getInvoker().invoke(new Command() {
                        // Holds the value to swap back in on undo.
                        int old;

                        public void execute() throws ApplicationException {
                            // Saves the previous pending value before reading the slider's new
                            // one.
                            old = maxStackSizeSliderValue;
                            maxStackSizeSliderValue = ((GuiParameterSlider)data).getValue().intValue();
                        }

                        public boolean canUndo() {
                            return true;
                        }

                        public void undo() throws ApplicationException {
                            // Undo swaps old and current, so repeated calls toggle. Example: with
                            // old 20 and current 50, undo makes current 20 and old 50, and the
                            // redo that follows restores 50.
                            int old1=old;
                            old = maxStackSizeSliderValue;
                            maxStackSizeSliderValue = old1;
                            ((GuiParameterSlider)data).setValue(maxStackSizeSliderValue, false, false);
                        }

                        public boolean canRedo() {
                            return true;
                        }

                        public void redo() throws ApplicationException {
                            // Redo reuses the swap, since swapping back is exactly the redo of an
                            // undone swap.
                            undo();
                        }

                        public String getName() {
                            return myBundle.getString("invoker.command.stacksize.name");
                        }
                    });
                }
            }
        });
        inPref.add(maxStackSizeSlider);
    }

    private void updatePreferences() {
        // Commits the pending slider value and applies it to the invoker that is active right now.
        maxStackSize = maxStackSizeSliderValue;
        invokers.getActiveInvoker().setMaxStackSize(maxStackSize);
    }

    private void removePreferenceParameters() {
        // Only the slider reference is cleared, so the next open builds a new slider.
        maxStackSizeSlider=null;
    }

    //---------------------------------------------------------------------------
    // End Preference Dialog specific code
    //---------------------------------------------------------------------------

}
