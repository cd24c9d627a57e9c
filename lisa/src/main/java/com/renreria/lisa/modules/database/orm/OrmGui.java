/*
 * Adds a database check to the tools menu. Initialize looks up the gui, orm and i18n modules,
 * loads this module's text bundle, and registers the menu item and a separator. Choosing the item
 * calls OrmService.ormOkay and shows a success message on true. Otherwise it offers a retry dialog
 * until the user declines.
 */
package com.renreria.lisa.modules.database.orm;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.gui.menu.MenuSeparatorWrapper;
import com.renreria.lisa.modules.i18n.I18NService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * Simple GUI for using an information about the status of the database
 * 
 *
 */
public class OrmGui extends Module {

	/**
	 * The GUI Module I18N help
	 */
	private I18NService i18n;

	/**
	 * Reference to our own resource bundle.
	 */
	private ResourceBundle myBundle = null;
	
	/**
	 * Names the modules that initialize later fetches by the same keys.
	 */
	public List<String> moduleDependencies() {
		return Arrays.asList(new String[] { "gui", "orm", "i18n" });
	}

	public void initialize(Properties properties) throws ApplicationException {
		ModuleManager mm = Application.getUtilities().getModuleManager();
		this.guiService = (GuiService) mm.getModule("gui");
		this.ormService = (OrmService) mm.getModule("orm");
		
		I18NService i18n = (I18NService) mm.getModule("i18n");
		this.i18n = i18n;
		
		// myBundle must be loaded here, because the menu label and every dialog text are read from
		// it.
		i18n.registerDefaultRB(this,"com.renreria.lisa.modules.database.orm.OrmGuiText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.database.orm.OrmGuiText");

		// Register for a menu item
		MenuItemWrapper mdb = new MenuItemWrapper();
		mdb.setMenuPath("tools");
		mdb.setText(myBundle.getString("orm.gui.menu.label"));
		mdb.setName("checkdb");
		mdb.setWeight(4);
		mdb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					testDBConnection();
				} catch (ApplicationException ae) {
					// An ApplicationException from the check is not shown to the user; instead it
					// asks the application to shut down.
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}});
		guiService.getMenuManager().registerMenuHelper(mdb);
		
		// Separator
		MenuSeparatorWrapper ms = new MenuSeparatorWrapper();
		ms.setMenuPath("tools");
		ms.setWeight(11);
		guiService.getMenuManager().registerMenuHelper(ms);
		
	}

	public void destroy() throws ApplicationException {
	}
	
	/**
	 * Loops until the check passes or the user picks No. ormOkay itself tries twice and resets the
	 * ORM before its second pass, so each retry can cost two full attempts.
	 */
	private void testDBConnection() throws ApplicationException {
		boolean done = false;
		
		while(!done) {
			if(ormService.ormOkay())	{ 
				JOptionPane.showMessageDialog(null, myBundle.getString("orm.good.message"));
				done=true;
				continue;
			} else {
				// The three message parts are joined and then wrapped in html tags, so the dialog
				// renders any markup they contain.
				StringBuilder message = 
						new StringBuilder()
							.append(myBundle.getString("orm.bad.message.1"))
							.append(myBundle.getString("orm.bad.message.2"))
							.append(myBundle.getString("orm.bad.message.3"));
				String messageTitle = myBundle.getString("orm.bad.message.title");
				int selected=JOptionPane.showConfirmDialog(null, "<html>" + message.toString() + "</html>" , messageTitle , JOptionPane.YES_NO_OPTION , JOptionPane.ERROR_MESSAGE, null);
				// Only No ends the loop. Yes and closing the dialog both
				// run the check again.
				if(selected==JOptionPane.NO_OPTION) {
					done=true;
					continue;
				} else
					continue;
				
			}

		}
	}
	
	
	/**
	 * Set only in initialize, which also registers the menu action that uses ormService.
	 */
	GuiService guiService;
	OrmService ormService;
}
