/*
 * Adds an about item to the help menu and, when it is chosen, builds one about window filled with
 * text for the running product format. initialize looks up the gui, i18n and format modules by
 * name, loads the text bundle, picks the menu title and registers the item. ourViewFrame is shared
 * by the menu listener, the OK button and the window-closed listener. It is non-null while a
 * window is open, so repeated clicks open no second window, and reset to null when that window
 * goes away.
 */
package com.renreria.lisa.modules.about;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.gui.menu.MenuItemWrapper;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.version.AppVersion;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFrame;

public class AboutModule extends Module implements AboutService {

    /**
     * Set by generateOurViewFrame and cleared by both commandOKButton and windowClosed.
     */
    private AboutFrame ourViewFrame = null;
    private GuiService guiService;
	private I18NService i18n;
	private FormatService formatService; // to get product type
    private ResourceBundle myBundle =null;
    /**
     * Chosen once in initialize and reused as both the menu text and the window title.
     */
    private String title = "";
    @Override
    public List<String> moduleDependencies() {
		// Each module named here is loaded first. initialize casts three of them to service
		// interfaces, so each must implement the interface it is cast to.
		return Arrays.asList("debugger", "gui", "guiconfig", "windowview", "orm", "i18n", "format");
	}

    @Override
    public void initialize(Properties properties) throws ApplicationException {
		
		ModuleManager mm = Application.getUtilities().getModuleManager();
		guiService = (GuiService)mm.getModule("gui");
		i18n = (I18NService)mm.getModule("i18n");
		formatService = (FormatService)mm.getModule("format");
		i18n.registerDefaultRB(this, "com.renreria.lisa.modules.about.AboutModuleText");
		myBundle = i18n.getBundle("com.renreria.lisa.modules.about.AboutModuleText");
		
	// Any format that is not dental gets the vet title. ResourceBundle.getString throws
	// MissingResourceException if the key is absent.
	if (formatService.isDentalFormat()) {
			title = myBundle.getString("About.menu.text.dental");
		} else {
			title = myBundle.getString("About.menu.text.vet");
		}
		
		MenuItemWrapper mi = new MenuItemWrapper(); 
		
		mi.setMenuPath("help");
		mi.setText(title);
		mi.setName("about");
		mi.setWeight(10);
		mi.addActionListener(new ActionListener() 
		{		 
			public void actionPerformed(ActionEvent e)
			{
				try {
						// Listeners run on the event dispatch thread, so this check alone keeps at
						// most one about window open.
						if(ourViewFrame != null) {
							return;
						}
	
						generateOurViewFrame();
	
					} catch (ApplicationException ex) {
						// A failure while building the window is treated as fatal and passed to
						// the application's shutdown request.
						Application.getInstance().requestApplicationShutdown(ex);
					}
				}
			});
				
		guiService.getMenuManager().registerMenuHelper(mi);
	}

    @Override
    public void destroy() throws ApplicationException 
	{
           
    }
	
	/**
	 * If the format is neither dental nor vet, no icon is set and the frame keeps the default one.
	 */
	private void generateOurViewFrame() throws ApplicationException
	{
	 ourViewFrame = new AboutFrame();
			if (formatService.isDentalFormat()) {
				ourViewFrame.setIconImage(
						Toolkit.getDefaultToolkit()
								.createImage(Application.class.getResource("EVASoft32.png")));
			} else if (formatService.isVetFormat()) {
				ourViewFrame.setIconImage(
						Toolkit.getDefaultToolkit()
								.createImage(Application.class.getResource("ViewAll Icon.png")));
			}

			// This runs alongside the frame's own forwarding listener on the same button.
			ourViewFrame.OKButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
			{
				commandOKButton();
			}
			});
			
        ourViewFrame.addWindowListener(new WindowListener() {
    		@Override
	    	public void windowOpened(WindowEvent e) {}
    		@Override
		    public void windowClosing(WindowEvent e) {}
		    @Override
	    	public void windowClosed(WindowEvent e) 
		    {
			     // Closing through the title bar disposes the frame, which fires this event.
			     // Clearing the field lets the menu open a fresh window later.
			     ourViewFrame = null;
		    }
		    @Override
		    public void windowIconified(WindowEvent e) {}
		    @Override
		    public void windowDeiconified(WindowEvent e) {}
		    @Override
		    public void windowActivated(WindowEvent e) {}
    		@Override
		    public void windowDeactivated(WindowEvent e) {
		    }
		});

		// If neither format matches, VersionLabel keeps the text the frame gave it.
		if (formatService.isVetFormat()) {
			ourViewFrame.VersionLabel.setText(myBundle.getString("About.version.text")+ " " + formatService.getVetVersion());
		}
		if (formatService.isDentalFormat()) {
			ourViewFrame.VersionLabel.setText(myBundle.getString("About.version.text") + " " + formatService.getDentalVersion());
		}
		// The bundle text, the highest revision and the closing parenthesis are joined with no
		// separator.
		ourViewFrame.BuildLabel.setText(myBundle.getString("About.build.text") + AppVersion.highestRevision + " )");
		// Only dental format hides the acknowledgement label; every other format shows it.
		if (formatService.isDentalFormat()) {
			ourViewFrame.DolceVitaLabel.setVisible(false);
			ourViewFrame.TitleLabel.setText(myBundle.getString("About.message.text.Human"));
		}else{
			ourViewFrame.TitleLabel.setText(myBundle.getString("About.message.text.Vet"));
		}
		ourViewFrame.copyRightLabel.setText("<html>"+ myBundle.getString("About.copyright.message1.text") + "<br />" +myBundle.getString("About.copyright.message2.text")+"</html>");
		// The bundle line is followed by fixed contact lines, each on its own HTML line.
		ourViewFrame.TechSuppotLabel.setText("<html>" +myBundle.getString("About.tech.message.text") + "<br />" + "100 Example Street, Suite 1" + "<br />" + "Exampletown, NY 00000" + "<br />" + "support@vendor.example" + "<br />" + "(555) 010 - 0000" + "</html>");

		// Centering uses the size from the pack() done in the frame's constructor.
		ourViewFrame.setLocationRelativeTo(null);
		ourViewFrame.setTitle(title);
		ourViewFrame.setResizable(false);
		ourViewFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		ourViewFrame.pack();
		ourViewFrame.validate();
		ourViewFrame.repaint();

		// The window is shown only after all text is set, so the user never sees the initial text.
		ourViewFrame.setVisible( true );
	}

	/**
	 * dispose also fires windowClosed, which sets the field to null a second time; that is
	 * harmless.
	 */
	private void commandOKButton()
	{
		ourViewFrame.setVisible( false );
		ourViewFrame.dispose();
		ourViewFrame=null;
	}

 @Override
	public void AddMessageToAbout(String messageToAdd){
	}
	
}
