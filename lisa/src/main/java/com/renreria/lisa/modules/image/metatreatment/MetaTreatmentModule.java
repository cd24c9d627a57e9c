/*
 * Keeps user-defined meta treatments and registered factories in two name-keyed maps, and answers
 * lookups from both. Saving works through the push-pull sink protocol: transferringImagesToSink
 * keeps the first image, then postTransferToSinkProcessing either opens a naming dialog or, after
 * a confirmation, overwrites a stored name. Each change rewrites every stored treatment as XStream
 * XML in the cluster properties, plus a comma-joined name list. getProperties reads that list back
 * once the cluster properties become available. The edit-menu manager form renames or removes
 * stored entries through the same save path.
 */
package com.renreria.lisa.modules.image.metatreatment;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.image.ImageWrapper;
import com.renreria.lisa.modules.image.TreatmentStack;
import com.renreria.lisa.modules.image.pushpull.MediaPushPullService;
import com.renreria.lisa.modules.image.pushpull.MediaSink;
import com.renreria.lisa.modules.image.pushpull.MediaSourceWrapper;
import com.renreria.lisa.modules.image.treatments.TreatmentService;
import com.renreria.lisa.modules.properties.PropertiesListener;
import com.renreria.lisa.modules.properties.PropertiesService;
import com.thoughtworks.xstream.XStream;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * <b>MetaTreatmentModule</b><br>
 * The "metatreatment" service: keeps the meta treatment factories and the user-defined meta
 * treatments (grouped enhancements). A user-defined one is saved by pushing an image to the sink
 * "metatreatment"; its treatment stack is stored as XStream XML in the cluster properties.
 */
public class MetaTreatmentModule extends Module implements MetaTreatmentService, PropertiesListener
{
    /**
     * Fixed size of the modal naming dialog; it is not packed to its content.
     */
    private static final Dimension DIALOG_SIZE = new Dimension(380, 280);
    private static final Dimension THUMBNAIL_SIZE = new Dimension(96, 96);

    // property names
    private static final String PROPERTY_PREFIX = "metatreatment.";
    /**
     * Key suffix of the property that holds every stored name joined by commas, which is why names
     * may not contain a comma.
     */
    private static final String META_TREATMENT_NAMES = "MetaTreatmentNames";

    /**
     * Services looked up by name in initialize; every method below assumes initialize has run.
     */
    private DebuggerService bug;
    private MediaPushPullService imagePushPullService;
    private PropertiesService propertiesService;
    private TreatmentService treatmentService;
    private FormatService formatService;
    private ResourceBundle myBundle;

    // the user-defined meta treatments and the factories, by name
    private Map<String, MetaTreatment> metaTreatments = new HashMap<String, MetaTreatment>();
    /**
     * Factory names are unique among factories, since registering a duplicate throws; user names
     * are kept apart from them by the checks in okButtonPressed and rename.
     */
    private Map<String, MetaTreatmentFactory> metaTreatmentFactories = new HashMap<String, MetaTreatmentFactory>();

    // The image of the last transfer to the sink
    private MediaSourceWrapper media = null;

    /**
     * Set only while the naming dialog is open; closeDialog resets both to null.
     */
    private JDialog dialog = null;
    private MetaTreatmentDialog mtd = null;
    /**
     * Kept between menu clicks so the same form is shown again, until the finish button disposes
     * it and sets this back to null.
     */
    private MetaTreatmentManagerForm managerForm = null;

    /**
     * The names here are the same ones initialize passes to getModule, plus guiconfig, so those
     * modules must be set up first.
     */
    public List<String> moduleDependencies()
    {
        return Arrays.asList(new String[]
        { "debugger", "properties", "imagepushpull", "treatment", "i18n", "gui", "guiconfig", "format" });
    }

    public void initialize(Properties props) throws ApplicationException
    {
        ModuleManager mm = Application.getUtilities().getModuleManager();
        bug = (DebuggerService) mm.getModule("debugger");
        imagePushPullService = (MediaPushPullService) mm.getModule("imagepushpull");
        propertiesService = (PropertiesService) mm.getModule("properties");
        treatmentService = (TreatmentService) mm.getModule("treatment");
        formatService = (FormatService) mm.getModule("format");
        I18NService i18nService = (I18NService) mm.getModule("i18n");
        // The default bundle is registered before getBundle asks for it under the same base name.
        i18nService.registerDefaultRB(this, "com.renreria.lisa.modules.image.metatreatment.MetaTreatmentModule");
        myBundle = i18nService.getBundle("com.renreria.lisa.modules.image.metatreatment.MetaTreatmentModule");

        // Adds the manager entry to the edit menu.
        GuiService guiService = (GuiService) mm.getModule("gui");
        MenuItemWrapper mi = new MenuItemWrapper();
        mi.setName("metatreatment");
        mi.setMenuPath("edit");
        mi.setText(myBundle.getString("menu.manage.text"));
        // Menu weight 10 positions this entry among the edit menu's other items.
        mi.setWeight(10);
        mi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                openManagerForm();
            }
        });
        guiService.getMenuManager().registerMenuHelper(mi);

        // Makes this module the sink named metatreatment, so the push-pull service calls the sink
        // methods below.
        imagePushPullService.registerMediaSink("metatreatment", this);
        // Registers for clusterPropertiesAvailable, which is where the stored treatments are
        // loaded.
        propertiesService.addPropertiesListener(this);
    }

    /**
     * The user-defined meta treatments are loaded once the cluster properties can be read.
     */
    public void clusterPropertiesAvailable() throws ApplicationException
    {
        getProperties();
    }

    public void destroy() throws ApplicationException
    {
    }

    public void registerMetaTreatmentFactory(String componentName, MetaTreatmentFactory component)
            throws ApplicationException
    {
        if (metaTreatmentFactories.containsKey(componentName))
        {
            // The message is the localized text with the rejected name appended directly after it.
            throw new ApplicationException("Error 135: " + myBundle.getString("metatreatment.name.taken")
                    + componentName);
        }
        metaTreatmentFactories.put(componentName, component);
    }

    public void registerMetaTreatmentFactory(List<String> names, MetaTreatmentFactory component)
            throws ApplicationException
    {
        // Stops at the first name already taken; names registered earlier in the list stay
        // registered.
        for (String name : names)
        {
            registerMetaTreatmentFactory(name, component);
        }
    }

    /**
     * The user-defined names and the factory names, sorted.
     */
    public String[] getRegisteredMetaTreatmentNames()
    {
        // A name present in both maps is listed twice, for example a user "Sharp" and a factory
        // "Sharp" give two "Sharp" entries.
        List<String> nameList = new ArrayList<String>(metaTreatments.keySet());
        nameList.addAll(metaTreatmentFactories.keySet());
        String[] nameArray = nameList.toArray(new String[0]);
        // Natural String order, which is case-sensitive, so "Zoom" sorts before "blur".
        Arrays.sort(nameArray);
        return nameArray;
    }

    /**
     * A user-defined meta treatment wins over a factory of the same name; null when neither knows
     * the name. Every call gives new operators, as callers insert them into an image's stack.
     */
    public MetaTreatment getMetaTreatment(String metaTreatmentName) throws ApplicationException
    {
        MetaTreatment stored = metaTreatments.get(metaTreatmentName);
        if (stored == null)
        {
            MetaTreatmentFactory f = metaTreatmentFactories.get(metaTreatmentName);
            if (f == null)
            {
                return null;
            }
            return f.getMetaTreatment(metaTreatmentName);
        }
        // A fresh stack from the treatment service gets a copy of the stored settings, so the
        // caller never receives the stored stack object itself.
        TreatmentStack ts = treatmentService.getTreatmentStack();
        ts.copySettings(stored.getTreatmentStack());
        MetaTreatment mt = new MetaTreatment(ts, stored.getName());
        mt.setLocalizedLabel(stored.getLocalizedLabel());
        return mt;
    }

    public String getLocalizedSinkLabel(MediaSink mediaSink)
    {
        return myBundle.getString("sink.label");
    }

    public boolean sinkSupportsMultipleImages(MediaSink mediaSink)
    {
        return false;
    }

    public void transferringImagesToSink(MediaSink mediaSink, Object selector, List<MediaSourceWrapper> list)
            throws ApplicationException
    {
        // only the first one in the list is used
        media = null;
        // An empty list leaves media null, and postTransferToSinkProcessing then does nothing.
        if (list.size() > 0)
        {
            media = list.get(0);
        }
    }

    /**
     * The selector is either the save entry (asks for a new name) or the name of a user-defined
     * meta treatment to overwrite.
     */
    public void postTransferToSinkProcessing(MediaSink mediaSink, Object selector) throws ApplicationException
    {
        if (media == null)
        {
            return;
        }
        // Selectors come from getSelectorList, which holds only strings.
        String mtName = (String) selector;
        // The save entry is recognised by its localized text, so it must match the text added in
        // getSelectorList.
        if (mtName == null || mtName.equals(myBundle.getString("menu.save")))
        {
            // Deferred to the event thread so the modal dialog opens after this transfer call has
            // returned.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        openDialog();
                    }
                    catch (ApplicationException e)
                    {
                        Application.getInstance().requestApplicationShutdown(e);
                    }
                }
            });
        }
        else
        {
            // Blocks until the user answers; any answer other than yes leaves the stored treatment
            // unchanged.
            int decision = JOptionPane.showConfirmDialog(Application.getJFrame(),
                    myBundle.getString("overwrite.name.message"), myBundle.getString("overwrite.title"),
                    JOptionPane.YES_NO_OPTION);
            if (decision == JOptionPane.YES_OPTION)
            {
                saveMetaTreatment(mtName);
            }
        }
    }

    public List<Object> getSelectorList() throws ApplicationException
    {
        List<Object> allItems = new ArrayList<Object>();
        // The save entry comes first, followed by the user names in sorted order; factory names
        // are left out, so only user entries can be overwritten.
        allItems.add(myBundle.getString("menu.save"));
        String[] names = metaTreatments.keySet().toArray(new String[0]);
        Arrays.sort(names);
        allItems.addAll(Arrays.asList(names));
        return allItems;
    }

    private void openDialog() throws ApplicationException
    {
        mtd = new MetaTreatmentDialog();
        // Needs media to be set, which holds because openDialog is only reached when media was
        // non-null.
        mtd.iconPanel.add(new JLabel(media.getMedia().getThumbnail().getThumbnailIcon(THUMBNAIL_SIZE)));
        mtd.jLabel1.setText(myBundle.getString("control.set.label"));
        mtd.metaTreatmentName.setText(myBundle.getString("name.parameter.default"));
        mtd.metaTreatmentName.selectAll();
        ActionListener ok = new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    okButtonPressed();
                }
                catch (ApplicationException e)
                {
                    Application.getInstance().requestApplicationShutdown(e);
                }
            }
        };
        // The same listener on the text field makes Enter act like the OK button.
        mtd.metaTreatmentName.addActionListener(ok);
        mtd.okButton.setText(myBundle.getString("dialog.button.ok"));
        mtd.okButton.addActionListener(ok);
        mtd.cancelButton.setText(myBundle.getString("dialog.button.cancel"));
        mtd.cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                closeDialog();
            }
        });

        // dialog is modal
        dialog = new JDialog(Application.getJFrame(), true);
        // Closing through the window frame only disposes the dialog, without going through
        // closeDialog.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(mtd, BorderLayout.CENTER);
        dialog.setTitle(myBundle.getString("dialog.title"));
        dialog.setSize(DIALOG_SIZE);
        dialog.setLocationRelativeTo(Application.getJFrame());
        // The dialog is modal, so this call blocks until closeDialog disposes it.
        dialog.setVisible(true);
    }

    private void okButtonPressed() throws ApplicationException
    {
        // Checks run in order: empty or still the default text, then taken by either map, then
        // containing a comma; the dialog stays open after any rejection.
        String name = mtd.metaTreatmentName.getText().trim();
        if ((name.length() == 0) || (name.equals(myBundle.getString("name.parameter.default"))))
        {
            JOptionPane.showMessageDialog(dialog, myBundle.getString("no.name.message"));
        }
        else if (metaTreatments.containsKey(name) || metaTreatmentFactories.containsKey(name))
        {
            JOptionPane.showMessageDialog(dialog, myBundle.getString("conflicting.name.message"));
        }
        else if (name.indexOf(',') >= 0)
        {
            JOptionPane.showMessageDialog(dialog, myBundle.getString("comma.name.message"));
        }
        else
        {
            // Must come before closeDialog, which sets media to null, and saveMetaTreatment reads
            // media.
            saveMetaTreatment(name);
            closeDialog();
        }
    }

    private void closeDialog()
    {
        dialog.dispose();
        // Dropping the references lets the next save build a new dialog and panel.
        dialog = null;
        mtd = null;
        media = null;
    }

    /**
     * Stores a copy of the image's treatment stack under the name.
     */
    private void saveMetaTreatment(String name) throws ApplicationException
    {
        // Media that is not an ImageWrapper is ignored without any message.
        if (media.getMedia() instanceof ImageWrapper)
        {
            ImageWrapper iw = (ImageWrapper) media.getMedia();
            // The stored stack is a new object from the treatment service that receives the
            // image's settings, rather than the image's own stack.
            TreatmentStack ts = treatmentService.getTreatmentStack();
            ts.copySettings(iw.getTreatmentStack());
            MetaTreatment mt = new MetaTreatment(ts, name);
            metaTreatments.put(mt.getName(), mt);
            // Every save rewrites all stored entries, not only the new one.
            setProperties();
        }
    }

    private void renameMetaTreatment(String oldName, String newName) throws ApplicationException
    {
        // The caller passes a name taken from the manager list, so the lookup is expected to find
        // an entry.
        MetaTreatment mt = metaTreatments.remove(oldName);
        mt.setName(newName);
        // The label is reset to the new name, discarding any label the entry had before.
        mt.setLocalizedLabel(newName);
        metaTreatments.put(newName, mt);
        setProperties();
    }

    /**
     * Writes every user-defined meta treatment and the list of their names.
     */
    private void setProperties() throws ApplicationException
    {
        XStream xstream = new XStream();
        try
        {
            String names = "";
            // The names string ends with a comma, for example entries A and B give "A,B," in the
            // map's iteration order.
            for (String oneName : metaTreatments.keySet())
            {
                names += oneName + ",";
                propertiesService.setClusterProperty(PROPERTY_PREFIX + oneName, xstream.toXML(metaTreatments.get(oneName)));
            }
            // The name list is written after the entries it names.
            propertiesService.setClusterProperty(PROPERTY_PREFIX + META_TREATMENT_NAMES, names);
        }
        catch (OrmException e)
        {
            // Failures are only logged; the in-memory map keeps the change, so it can differ from
            // what is stored.
            Application.getUtilities().getLogManager().warning("Unable to save cluster properties: " + e.getMessage(), e);
        }
    }

    private void getProperties() throws ApplicationException
    {
        XStream xstream = new XStream();
        // XStream rebuilds only the types it is allowed to, and this wildcard admits every type
        // under the com.renreria.lisa packages.
        xstream.allowTypesByWildcard(new String[] { "com.renreria.lisa.**" });
        try
        {
            String names = propertiesService.getClusterProperty(PROPERTY_PREFIX + META_TREATMENT_NAMES);
            // With no stored list, the loop below runs once and loads nothing unless a matching
            // property exists.
            if (names == null)
            {
                names = "";
            }
            // String.split drops trailing empty strings, so "A,B," yields just A and B.
            for (String name : names.split("\\,"))
            {
                String objectAsXML = propertiesService.getClusterProperty(PROPERTY_PREFIX + name);
                // Names whose XML is missing or empty are skipped rather than loaded as empty
                // entries.
                if (objectAsXML != null && objectAsXML.length() > 0)
                {
                    // The stored one only carries data; its settings go into a stack from the
                    // treatment service.
                    MetaTreatment loaded = (MetaTreatment) xstream.fromXML(objectAsXML);
                    // The treatment settings are copied into a stack from the treatment service
                    // instead of the deserialized stack being kept.
                    TreatmentStack ts = treatmentService.getTreatmentStack();
                    ts.copySettings(loaded.getTreatmentStack());
                    MetaTreatment decoded = new MetaTreatment(ts, loaded.getName());
                    decoded.setLocalizedLabel(loaded.getLocalizedLabel());
                    // Keyed by the name from the list, which getSelectorList and the manager form
                    // then show.
                    metaTreatments.put(name, decoded);
                }
            }
        }
        catch (OrmException e)
        {
            Application.getUtilities().getLogManager().warning("Unable to load cluster properties: " + e.getMessage(), e);
        }
    }

    /**
     * The manager form lists the user-defined meta treatments; rename and remove act on the
     * selected one.
     */
    private void openManagerForm()
    {
        // The list model is filled only when the form is built, so entries saved while it stays
        // open do not appear until it is finished and reopened.
        if (managerForm == null)
        {
            managerForm = new MetaTreatmentManagerForm();
            // Kept in step with the map by the rename and remove handlers, which edit both.
            final DefaultListModel listModel = new DefaultListModel();
            for (String name : metaTreatments.keySet())
            {
                listModel.addElement(name);
            }
            managerForm.previewList.setModel(listModel);
            // The manager form's own menu bar is emptied, leaving no menus on it.
            managerForm.getJMenuBar().removeAll();
            managerForm.renameButton.setText(myBundle.getString("rename.button"));
            managerForm.removeButton.setText(myBundle.getString("remove.button"));
            managerForm.finishButton.setText(myBundle.getString("dialog.button.ok"));
            // The window icon depends on the active format; with neither format the default icon
            // stays.
            if (formatService.isDentalFormat())
            {
                managerForm.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("EVASoft32.png")));
            }
            else if (formatService.isVetFormat())
            {
                managerForm.setIconImage(Toolkit.getDefaultToolkit().createImage(Application.class.getResource("ViewAll Icon.png")));
            }

            managerForm.previewList.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent evt)
                {
                    Object selected = managerForm.previewList.getSelectedValue();
                    // Copies the clicked name into the text field as the starting point for a
                    // rename.
                    managerForm.previewText.setText(selected == null ? "" : (String) selected);
                    managerForm.previewText.requestFocus();
                }
            });

            managerForm.renameButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Rename acts on the list selection and takes the new name from the text
                    // field; with nothing selected it does nothing.
                    String oldName = (String) managerForm.previewList.getSelectedValue();
                    if (oldName == null)
                    {
                        return;
                    }
                    String newName = managerForm.previewText.getText().trim();
                    // The same three checks, in the same order, as okButtonPressed uses for a new
                    // name.
                    if (newName.length() == 0 || newName.equals(myBundle.getString("name.parameter.default")))
                    {
                        JOptionPane.showMessageDialog(managerForm, myBundle.getString("no.name.message"));
                    }
                    else if (metaTreatments.containsKey(newName) || metaTreatmentFactories.containsKey(newName))
                    {
                        JOptionPane.showMessageDialog(managerForm, myBundle.getString("conflicting.name.message"));
                    }
                    else if (newName.indexOf(',') >= 0)
                    {
                        JOptionPane.showMessageDialog(managerForm, myBundle.getString("comma.name.message"));
                    }
                    else
                    {
                        try
                        {
                            // If renaming fails, shutdown is requested, yet the list below is
                            // still updated.
                            renameMetaTreatment(oldName, newName);
                        }
                        catch (ApplicationException e)
                        {
                            Application.getInstance().requestApplicationShutdown(e);
                        }
                        // The new name is appended at the end of the list rather than put back in
                        // the old position.
                        listModel.removeElement(oldName);
                        listModel.addElement(newName);
                        managerForm.previewText.setText("");
                    }
                }
            });

            managerForm.removeButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    String name = (String) managerForm.previewList.getSelectedValue();
                    if (name == null)
                    {
                        return;
                    }
                    // Removed from the map first so that setProperties writes the name list
                    // without it.
                    metaTreatments.remove(name);
                    try
                    {
                        setProperties();
                    }
                    catch (ApplicationException e)
                    {
                        Application.getInstance().requestApplicationShutdown(e);
                    }
                    listModel.removeElement(name);
                    managerForm.previewText.setText("");
                }
            });

            managerForm.finishButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Setting the field to null makes the next menu click build a new form from
                    // the current map.
                    managerForm.dispose();
                    managerForm = null;
                }
            });
        }
        // Position and title are set on every opening, whether the form is new or reused.
        managerForm.setLocation(40, 80);
        managerForm.setTitle(myBundle.getString("manager.form.title"));
        managerForm.setVisible(true);
        managerForm.previewText.setText("");
    }
}
