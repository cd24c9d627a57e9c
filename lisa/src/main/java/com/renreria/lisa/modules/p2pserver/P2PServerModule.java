package com.renreria.lisa.modules.p2pserver;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.database.orm.OrmException;
import com.renreria.lisa.modules.debugger.DebuggerService;
import com.renreria.lisa.modules.format.FormatService;
import com.renreria.lisa.modules.gui.GuiService;
import com.renreria.lisa.modules.i18n.I18NService;
import com.renreria.lisa.modules.mode.ModeService;
import com.renreria.lisa.modules.p2pserver.ping.Ping;
import com.renreria.lisa.modules.practicemanagement.PracticeManagementService;
import com.renreria.lisa.modules.properties.PropertiesService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The P2PServer module lets instances of LISA running on other devices
 * communicate with each other.
 * 
 * <p>
 * The module uses a peer-to-peer model.  Each node (instance of LISA) keeps 
 * a list of the other active nodes.  Nodes announce themselves with a UDP 
 * multicast "I am alive" message; other nodes reply over TCP/IP with their 
 * node list after a random wait, so that they don't all reply at the same time.
 * 
 * <P><B>Details:</B>
 * 
 * <p>Servers are addressed using host names.  We assume that we can map 
 * a host name to an IP address.  We do not attempt to provide a central 
 * host-to-IP lookup.
 * 
 * The UDP and TCP/IP ports and the UDP group address are read from the 
 * module's config file.
 */
public class P2PServerModule extends Module implements P2PService, NodeService
{
	/* ------------------------------------------------------------------------
	 * module attributes
	 * ---------------------------------------------------------------------- */
	
	// network handler key
	private static final String SEND_NODE_LIST = "p2p.nodelist.send";
	
	// how many consecutive times a node has to fail before it is removed from the active nodes list.
	private static final int MAX_CONSECUTIVE_FAILURES = 3;
	
	// default socket timeout value in milliseconds
	private static final int DEFAULT_SOCKET_TIMEOUT = 3000;

	// modes as defined in application properties var
	private static final String APP_MODE_KEY = "app.mode";
	
	// Constants used in the request strings passed over either datagrams or
	// TCP/IP streams.
	
	private static final String CONSTANT_PRE_STRING = "REQUEST01123581321";
	private static final String P2P_VERSION_STRING = "0.1b";
	private static final String FIELD_SEPARATOR = "~~~";
	
	
	// -------------------
	// UDP datagram values
	// -------------------
	
	// buffer length for datagram packets.
	private static final int DATAGRAM_BUFFER_LENGTH = 1024;   
	
	// configuration file key values for UDP server
	
	private String UDP_PORT_KEY = "p2p.udp.port";
	private String UDP_GROUP_ADDRESS_KEY = "p2p.udp.group";
	
	// udp datagram receive timeout (in ms)
	private static final int UDP_RECEIVE_TIMEOUT = 3000;
	
	
	// -------------------
	// tcp/ip packet stuff
	// -------------------
	
	// configuration file key values for TCP/IP server
	private String TCPIP_PORT_KEY = "p2p.tcpip.port";
	private String TCPIP_PRIMARY_SERVER_HOST = "p2p.tcpip.primary.server.host";
	private String TCPIP_PRIMARY_SERVER_PORT = "p2p.tcpip.primary.server.port";

	// tcp/ip if no request received, server will timeout in ms
	private static final int TCPIP_RECEIVE_TIMEOUT = 3100;
	
	// ------------------
	// Practice management message type.
	// ------------------
	private static final String PM_MESSAGE = "pmaddpatient";

	
	// services and timer.
	Timer iAmAliveTimer;
	private DebuggerService bug;
	private ModeService modeService;
	private I18NService i18n;
	private ResourceBundle myBundle = null;
	private PracticeManagementService pmService;
	private FormatService formatService;
	private GuiService guiService;
	private PropertiesService propService;




	/* ------------------------------------------------------------------------
	 * module dependencies
	 * ---------------------------------------------------------------------- */
	
	@Override
	public List<String> moduleDependencies()
	{
		return Arrays.asList(new String[]{"debugger","mode", "i18n", "practicemanagement", "gui", "properties", "format" });
	}

   
	/* ------------------------------------------------------------------------
	 * module initialization
	 * ---------------------------------------------------------------------- */
	
	/**
	 * UDP multicast port
	 */
	private int udpListeningPort;
	
	/**
	 * The multicast group address that LISA should broadcast UDP packages to.
	 */
	private String inetGroupAddress;
	
	/**
	 * True when we want to stop the server, false otherwise.
	 */
	private volatile boolean stopUdpServer = false;

	/**
	 * True when we know the UDP server has stopped.
	 */
	private volatile boolean udpServerStopped = false;
	
	/**
	 * Number of UDP packets we've sent (request type is ignored, any packet counts)
	 */
	private int udpSendCount = 0;
	
	/**
	 * Number of UDP packets we've received (request type is ignored, any packet counts)
	 */
	private int udpReceiveCount = 0;
	
	// UDP message types we handle
	
	private static final String I_AM_ALIVE_TYPE = "iamalive";

	
	// --------------------------
	// TCP/IP stream server stuff
	// --------------------------
	
	/**
	 * Tcp/Ip port that this LISA instance is currently listening on.
	 */
	private int tcpipListeningPort;
	
	/**
	 * Number of tcp/ip packets we've sent (request type is ignored, any packet counts)
	 */
	private int tcpipSendCount = 0;
	
	/**
	 * Number of tcp/ip packets we've received (request type is ignored, any packet counts)
	 */
	private int tcpipReceiveCount = 0;
	
	/**
	 * True when we want to stop the TCP/IP server, false otherwise.
	 */
	private volatile boolean stopTcpipServer = false;

	/**
	 * True when we know the TCP/IP server has stopped.
	 */
	private volatile boolean tcpipServerStopped = false;
	
	/**
	 * Our notion of what the primary server for the LISA network is.
	 */
	private String tcpipPrimaryServerHost = null;
	
	/**
	 * The primary server port that we think the TCP/IP server is listening 
	 * on.
	 */
	private int tcpipPrimaryServerPort = -1;
	
	// ---------------------------
	// node list
	// ---------------------------

	/**
	 * The way that LISA is running.  P2P mode is set in the program config file.
	 */
	private Mode mode = Mode.STAND_ALONE;
	
	/**
	 * A list of nodes that are currently active.
	 */
	private ArrayList<Node> nodes = new ArrayList<Node>();

	// cached host name, computed only when called for.
	private String cachedHostName = null;
	
	// map of handlers for tcp/ip requests.
	private Map<String, NodeService> handlers = new HashMap<String, NodeService>();
	
	/**
	 * Initializes the p2p module and starts the network servers.
	 * 
	 * @param configValues
	 * 		An object of type Properties that contains configuration keys and values.
	 * @throws ApplicationException
	 */
	public void initialize(Properties configValues) throws ApplicationException
	{
		// Pull in other services
		
		ModuleManager modMan = Application.getUtilities().getModuleManager();
		bug = (DebuggerService) modMan.getModule("debugger");
		modeService = (ModeService) modMan.getModule("mode");
		i18n = (I18NService)modMan.getModule("i18n");
		pmService = (PracticeManagementService)modMan.getModule("practicemanagement");
		formatService =(FormatService)modMan.getModule("format");
		guiService = (GuiService)modMan.getModule("gui");
		propService = (PropertiesService)modMan.getModule("properties");
		
		
		// Get the appropriate resource bundles
		i18n.registerDefaultRB(
				this, 
				"com.renreria.lisa.modules.p2pserver.p2pText");
		
		myBundle = i18n.getBundle(
		"com.renreria.lisa.modules.p2pserver.p2pText");
		
		// determine the mode.
		
		String modeString = configValues.getProperty(APP_MODE_KEY);
		if(modeString == null)
		{
			// default is stand-alone.
			mode = Mode.STAND_ALONE;
		}
		else if (modeString.equals("standalone"))
		{
			mode = Mode.STAND_ALONE;
		}
		else if (modeString.equals("network"))
		{
			mode = Mode.NETWORK;
		}
		else
		{
			// if we get an invalid value in the config file, then we assume that
			// network mode is what the user meant.
			mode = Mode.NETWORK;
		}
		
		if(modeService.isSafeMode())
		{
			// if we're running in safe mode, then this is ALWAYS stand alone
			mode = Mode.STAND_ALONE;
			
			// also use our host name as a valid primary server.
			tcpipPrimaryServerHost = this.getOurHostName();
			
			// primary host listening port.
			tcpipPrimaryServerPort = 35679;
			
		}
		
		if (mode == Mode.NETWORK)
		{
			String propertyValue = configValues.getProperty("database.primary.startserver");
			
			boolean runloop = true;
			
			if (propertyValue == null || !propertyValue.equals("false")){
				runloop = false;
			}
			
			// Check that we can reach the primary server host, asking the user
			// whether to retry on failure.
			while (runloop)
			{

				String hostName = propService.getProperty(this, this.TCPIP_PRIMARY_SERVER_HOST);
				
				// Read our TCP/IP listening port
		
				int port = -1;
				String value =  configValues.getProperty(this.TCPIP_PORT_KEY);
				try
				{
					port = Integer.parseInt(value);
				}
				catch (Exception e)
				{
					throw new ApplicationException("Error 206: Invalid format for tcp/ip port value or key is missing from module config file." +
							"  Unable to parse:  " + this.TCPIP_PORT_KEY);
				}
				
				bug.logMessage(this, "Starting TCP/IP packet server, listening on port: " + port);
				try
				{
					Socket socket = new Socket(hostName, port);
					socket.close();
					runloop=false;
		        }
				catch (UnknownHostException e)
				{
					int answer = JOptionPane.showConfirmDialog(null,
						    "<html>"
		                    +"Error connecting to server host, try again?<br/><br/>" +
		                    "Error was: " +
		                    e.getMessage() + " " + 
		                    "host: " + hostName + " on port:  " + port + "<br/>" + "<br/>" +
		                    "Unable to connect to host " + "<br/>" +
		                    "there may be a network problem.   " + "<br/>" +
		                    "check that :" + "<br/>" +
		                    "The host is powered on" + "<br/>" +
		                    "EVASoft is running on host. " + "<br/>" +
		                    "The host is connected to network. " + "<br/>" +
		                    "Firewalls are configured correctly. "+ "<br/>" +
		                    "<br/>" +
		                    "Click YES to try connecting again." + "<br/>" +
		                    "click NO to continue.." + "<br/>" +
		                    "Click CANCEL to exit the program.." + "<br/> " +
		                    "</html>", 
		                    "Error connecting to host, try again?", 
		                    JOptionPane.YES_NO_CANCEL_OPTION);
		            bug.logMessage(this, "Returned from showConfirmDialog.");
		            if(answer == JOptionPane.YES_OPTION){
		                runloop=true;
		            }else if(answer==JOptionPane.NO_OPTION){
		            	runloop=false;
		            }else if(answer==JOptionPane.CANCEL_OPTION){
		            	runloop=false;
		                Application.getInstance().requestApplicationShutdownNoUserDialog();
		            }			
		        } catch (IOException e) {
		        	int answer = JOptionPane.showConfirmDialog(null,
						    "<html>"
		                    +"Error connecting to server host, try again?<br/><br/>" +
		                    "Error was: " +
		                    e.getMessage() + " " + 
		                    "host: " + hostName + " on port:  " + port + "<br/>" + "<br/>" +
		                    "Unable to connect to host " + "<br/>" +
		                    "there may be a network problem.   " + "<br/>" +
		                    "check that :" + "<br/>" +
		                    "The host is powered on" + "<br/>" +
		                    "EVASoft is running on host. " + "<br/>" +
		                    "The host is connected to network. " + "<br/>" +
		                    "Firewalls are configured correctly. "+ "<br/>" +
		                    "<br/>" +
		                    "Click YES to try connecting again." + "<br/>" +
		                    "click NO to continue.." + "<br/>" +
		                    "Click CANCEL to exit the program.." + "<br/> " +
		                    "</html>", 
		                    "Error connecting to host, try again?", 
		                    JOptionPane.YES_NO_CANCEL_OPTION);
		            bug.logMessage(this, "Returned from showConfirmDialog.");
		            if(answer == JOptionPane.YES_OPTION){
		                runloop=true;
		            }else if(answer==JOptionPane.NO_OPTION){
		            	runloop=false;
		            }else if(answer==JOptionPane.CANCEL_OPTION){
		            	runloop=false;
		                Application.getInstance().requestApplicationShutdownNoUserDialog();
		            }
				}
			}
		}
		

		// Register ourselves as a node list consumer.
		registerNodeService(SEND_NODE_LIST, this);

		if(!modeService.isSafeMode())
		{
			// Start the TCP/IP packet server.
			startTcpipServer(configValues);

			// Start the UDP multicast server.
			try
			{
				startUdpServer(configValues);
			}
			catch (ApplicationException ae)
			{
				Application.getInstance().requestApplicationShutdown();		
				bug.logMessage(this,ae.getLocalizedMessage());
			}

			setupDebuggingStuff();

			TimerTask iAmAliveTask = new TimerTask()
			{
				public void run()
				{
					try
					{
						sendIAmAliveEvent();
						sendNodeList();
					}
					catch (ApplicationException e)
					{
						bug.logMessage(this,e.getLocalizedMessage());
					}
				}
			};
			
			// Create timer and re-send our I am alive message
			// at intervals
			iAmAliveTimer = new Timer();
			iAmAliveTimer.schedule(iAmAliveTask, 1000 * 60, 1000 * 60 * 10);
		}

		// if we have a static node list, read it now to initialize the active nodes list.
		try
		{
			readStaticNodeList();	
		}
		catch(ApplicationException ae)
		{
			// ignore, continue without a static node list.
		}
		catch(IOException ioe)
		{
			// file doesn't exist, which is no big deal.
		}

		
	}
	
	
	/**
	 * Nicely stops any running servers
	 * @throws ApplicationException 
	 */
	public void destroy() throws ApplicationException
	{
		stopUdpServer = true;
		stopTcpipServer = true;
		
		// If we are running in network mode, wait until network servers have stopped.
		if(mode == Mode.NETWORK)
		{
			bug.logMessage(this, "Waiting for UDP and TCP/IP servers to stop...");
			while(! udpServerStopped && ! tcpipServerStopped)
			{
				try { Thread.sleep(500); }
				catch(Exception e){}
			}
			bug.logMessage(this, "Both servers have stopped.");
			
			// Inform the user we will be closing LISA.
			JOptionPane.showMessageDialog(null, myBundle.getString("p2p.network.closing.message"));
		}
		
		// Stop the UDP I am alive broadcasts (the timer is not created in safe mode).
		if(iAmAliveTimer != null)
		{
			iAmAliveTimer.cancel();
		}

	}
	
	
	/* ------------------------------------------------------------------------
	 * UDP server
	 * ---------------------------------------------------------------------- */

	private void startUdpServer(Properties configValues) throws ApplicationException
	{
		// Start the UDP multicast server.
		
		bug.logMessage(this, "Starting the UDP Server.");
		
		String value =  configValues.getProperty(this.UDP_PORT_KEY);
		
		try
		{
			udpListeningPort = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			throw new ApplicationException("Error 202: Invalid format for udp port value or key is missing from module config file." +
					"  Unable to parse:  " + this.UDP_PORT_KEY);
		}
		
		inetGroupAddress = configValues.getProperty(this.UDP_GROUP_ADDRESS_KEY);
		if (inetGroupAddress == null)
		{
			throw new ApplicationException("Error 202: Invalid UDP group address in module config file, unable to parse: " + this.UDP_GROUP_ADDRESS_KEY);
		}
		
		final InetAddress group;
		final MulticastSocket client;

		try
		{
			group = InetAddress.getByName(inetGroupAddress);	
			client = new MulticastSocket(udpListeningPort);
			client.joinGroup(group);
			client.setSoTimeout(UDP_RECEIVE_TIMEOUT);
		}
		catch (Exception e)
		{
			if (formatService.isVetFormat())
			{
				JOptionPane.showMessageDialog(
						null, 
						myBundle.getString("p2p.network.unable.to.start") + "\n" +
						myBundle.getString("p2p.network.try.restarting") + "\n" + 
						myBundle.getString("p2p.network.try.safemode.vet"));			
			}
			else
			{
				JOptionPane.showMessageDialog(
						null, 
						myBundle.getString("p2p.network.unable.to.start") + "\n" +
						myBundle.getString("p2p.network.try.restarting") + "\n" + 
						myBundle.getString("p2p.network.try.safemode.dental"));
			}
			
			bug.logMessage(this, "Error 202: Unable to start UDP Server: " + e.getMessage());
			
			// The UDP server is not started.
			return;
		}
		
		bug.logMessage(this, "Starting datagram/UDP server, listening on port: " + this.udpListeningPort);
		
		final int bufferLength = DATAGRAM_BUFFER_LENGTH;

		Runnable run = new Runnable()
		{
			public void run()
			{
				byte[] buffer;
				DatagramPacket dgram;
				String message;
				
				try
				{

					while(! stopUdpServer)
					{
						buffer = new byte[bufferLength];      
						dgram = new DatagramPacket(buffer, buffer.length);

						try
						{
							client.receive(dgram);
						}
						catch (SocketTimeoutException ste)
						{
							// ignore timeout, simply means the client didn't 
							// receive anything when it was listening during the 
							// period it took to reach the socket timeout limit.
							continue;
						}
						
						// convert byte array to string and display.
						message = new String(dgram.getData(), 0, dgram.getLength(),"UTF-8");
						bug.logMessage(this, "UPD server recieved packet: " + 
								message);
						bug.logMessage(this, " from: " + 
								dgram.getAddress().getHostName());

						processUdpRequest(message);
					}
					bug.logMessage(this, "UDP Server is stopping.");
					client.leaveGroup(group);
					client.close();
					udpServerStopped = true;
					return;
				}
				catch (Exception e)
				{
					Application.getInstance().requestApplicationShutdown(
							new ApplicationException("IO Error with UDP server: " + 
									e.getMessage(), "", e));
				}
			}
		};
		
		// Launch the thread.
		Thread thread = new Thread(run);
		
		thread.start();
		
		//Debug info.
		bug.logMessage("THREAD", "UDP Thread Number: " + thread.getId());
		bug.logMessage("THREAD", "Total Memory: " + Runtime.getRuntime().totalMemory());
		bug.logMessage("THREAD", "Free Memory: " + Runtime.getRuntime().freeMemory());
		
	}
	
	/**
	 * Processes an incoming UDP packet.
	 * 
	 * @param message
	 * 		The string on the UDP wire
	 * @throws ApplicationException 
	 */
	private void processUdpRequest(String message) throws ApplicationException
	{
		// The string on the wire is parsed into the fields:
		//
		// the constant value:  CONSTANT_PRE_STRING
		// the p2p version:  P2P_VERSION_STRING
		// the request type
		// ... type specific fields ...
		
		// increment number of udp packets we've received
		udpReceiveCount++;
		
		String[] fields = message.split(FIELD_SEPARATOR);

		// check to see if the following is true:
		// we have at least the number of fields we expect.
		// the first part of the message matches our constant value.
		if(fields.length < 3 || ! fields[0].equals(CONSTANT_PRE_STRING))
		{
			// error!  ignore this datagram, log the problem and go back to listening.
			bug.logMessage(this, "An invalid UDP request was received, ignoring: " +
					message);
			return;
		}

		// Check the version number.
		if(! fields[1].equals(P2P_VERSION_STRING))
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run(){
					JOptionPane.showMessageDialog(null, myBundle.getString("p2p.network.different.versions.running"));
				}
			});
			
			return;
		}
		
		String type = fields[2];

		
		if(type.equals("test"))
		{
			// Debug test message.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run(){
					JOptionPane.showMessageDialog(null, "Received message: " + 
							fields[3]);
				}
			});
		}
		else if (type.equals(I_AM_ALIVE_TYPE) && fields.length > 4)
		{
			handleIAmAliveEvent(fields, 3);
		}
		else if (type.equals("???"))
		{
			// placeholder.
		}
		//practice management related messages
		else if (type.equals(PM_MESSAGE) && fields.length > 3){
			String serverMessage = fields[3];
		    try {
				pmService.handleNewPMPatient(serverMessage);
			} catch (ApplicationException e) {
				bug.logMessage(this,e.getMessage());
			}catch (OrmException e) {
				bug.logMessage(this,e.getMessage());
			}
		}
		else
		{
			// An unrecognized packet type is simply ignored.
			bug.logMessage(this, "Received a UDP package type that we do not understand, ignoring it.  Type: " +
					type);
		}
		
	}

	/**
	 * send a multicast UDP notification.
	 * 
	 * messages coming in through this particular method are assumed to use
	 * our standard header, version, and type fields.
	 * 
	 * Note:  no error or exception will be thrown if no other LISA instances
	 * receive this message.  At the UDP level, there is no mechanism for 
	 * a sender to find out if there are any active listeners for a 
	 * particular group address and port.
	 * 
	 * @param type
	 * 		The type of UDP message we are sending.  (Should be in lower case.)
	 * @param fields
	 * 		An array of one or more strings that will be added to the request, 
	 * 		each field separated (delineated) by FIELD_SEPARATOR.  If no fields 
	 * 		are specified, we send only the message type.  (Null should not be used.)
	 */
	private void sendUdpMessage(String type, String[] fields) throws ApplicationException
	{
		StringBuffer message = new StringBuffer();
		message.append(CONSTANT_PRE_STRING);
		message.append(FIELD_SEPARATOR);
		message.append(P2P_VERSION_STRING);
		message.append(FIELD_SEPARATOR);
		message.append(type);
		
		for(String x: fields)
		{
			message.append(FIELD_SEPARATOR);
			message.append(x);
		}
		
		if (message.length() > DATAGRAM_BUFFER_LENGTH)
		{
			throw new ApplicationException("Error 203: UDP message exceeds the maximum buffer length of: " + 
					DATAGRAM_BUFFER_LENGTH + 
					".  This buffer limitation may need to be increased.  Message was: " +
					message.toString());
		}
		
		
		try
		{
			// Send multicast packet to the same socket the server is listening for 
			// incoming requests.
	    	InetAddress group = InetAddress.getByName(inetGroupAddress);
	    	MulticastSocket s = new MulticastSocket(udpListeningPort);
	    	try
	    	{
	    		s.joinGroup(group);
	    		byte[] buf = message.toString().getBytes("UTF-8");
	    		DatagramPacket pack = new DatagramPacket(buf, buf.length, group, udpListeningPort);
	    		s.send(pack);
	    		s.leaveGroup(group);
	    	}
	    	finally
	    	{
	    		s.close();
	    	}
	    	
	    	// increment sent packet count.
	    	udpSendCount++;
	    	
	    	return;
		}
		catch (Exception e)
        {
			throw new ApplicationException("Error 204: Error broadcasting UDP packet: " + 
					e.getMessage(), "", e);     
        }
	}
	
	/**
	 * Announces our presence to the network.  Other nodes will reply with 
	 * their node list.
	 * 
	 * @throws ApplicationException
	 */
	private void sendIAmAliveEvent() throws ApplicationException
	{
		// we can ignore this request if the module isn't actually running in network mode.
		if(mode != Mode.NETWORK)
		{
			// bail out.
			return;
		}
		
		bug.logMessage(this, "Sending I am Alive message.");
		String ourHostName = getOurHostName();
		String ourPort = "" + tcpipListeningPort;
		
		sendUdpMessage(I_AM_ALIVE_TYPE, new String[]{ourHostName, ourPort});
	}
	
	/** handle an incoming I am alive event  (new or existing node is notifying us)
	 * @throws ApplicationException */
	private void handleIAmAliveEvent(String[] fields, int startIndex) throws ApplicationException
	{
		// we can ignore this request if the module isn't actually running in network mode.
		if(mode != Mode.NETWORK)
		{
			// bail out.
			return;
		}
		
		int fieldsIndex = startIndex; 
		String nodeHostName = fields[fieldsIndex++];
		String nodePort = fields[fieldsIndex++];

		// log that we received the event.
		bug.logMessage(this, "Received I Am Alive event from: " + 
				nodeHostName + 
				", port: " + nodePort);
		
		// ignore our own.
		String ourHostName = getOurHostName();
		String ourPort = "" + tcpipListeningPort;
		
		boolean ignore = false;
		if(nodeHostName.equals(ourHostName) && nodePort.equals(ourPort))
		{
			bug.logMessage(this, "Recieved our own UDP I Am Alive event.");
			ignore = true;
		}
		
		// We write this node to the local active nodes array regardless
		Node node = new Node();
		node.resetConsecutiveFailures();
		node.setHostName(nodeHostName);
		node.setPort(nodePort);
		
		// If this is our own, then mark this as a node where our database lives.
		if(ignore && modeService.isDatabaseHost())
		{
			node.setDBHost(true);	
		}
		else
		{
			// new or different node, we currently have no way to know whether this is the community database host or not.
			node.setDBHost(false);
		}
		
		addNode(node);
		
		// reply to other nodes with our node list.
		if(! ignore)
		{
			// Start a new thread and send back a node list to the node that just
			// sent us a packet.
			// (Use a semi-random wait time to decrease the odds that a large network
			// will try to establish dozens of simultaneous connections all at once.)
			try{
				Thread t = new Thread(
						new Runnable()
				{
					public void run(){
						try{
							int ms = (int) (1000.0 * (Math.random() + .01));
							Thread.sleep(ms);
						}catch(Exception ex){
							// ignore the exception 
						}
						
						// Send the node our active node list.
						try{
							bug.logMessage(this, "Sending our current node list to: " + node.getHostName());
							sendNodeList(node);
						}catch(ApplicationException e)
						{
							bug.logMessage(this, e.getLocalizedMessage());
						}

					}}
				);
				t.start();
				
			}catch(Exception ex){
				// ignore the exception
			}
		}
		
	}
	
	
	/* ------------------------------------------------------------------------
	 * TCP/IP stream server
	 * ---------------------------------------------------------------------- */

	/**
	 * Starts the TCP/IP packet server, which can send and receive data with
	 * a remote node using a pre-defined handler.  
	 * Must be called before UDP server starts because we need to insert the 
	 * currently listening port number into UDP packets to announce it's status.
	 * @param configValues 
	 */
	private void startTcpipServer(Properties configValues)throws ApplicationException 
	{
		
		// Lookup the host name of the primary server in our properties, the 
		// props file, or ask the user.
		tcpipPrimaryServerHost = propService.getProperty(this, this.TCPIP_PRIMARY_SERVER_HOST);
		
		if(tcpipPrimaryServerHost == null || tcpipPrimaryServerHost.equals(""))
		{
			if(modeService.isDatabaseHost()){
				// we are the database host, so we are the primary server.
				tcpipPrimaryServerHost = this.getOurHostName();
			}else{
				//first we check for the props file
				tcpipPrimaryServerHost = checkPropsFile();
			
				//if a matching props files is not found, we prompt the user with a dialog box
				if(tcpipPrimaryServerHost == null){
					
					tcpipPrimaryServerHost = JOptionPane.showInputDialog(null,
					         myBundle.getString("p2p.enter.host.name"), myBundle.getString("p2p.enter.host.name.title"),JOptionPane.QUESTION_MESSAGE);
					
					//if the host name is still null, the app should terminate
					if(tcpipPrimaryServerHost == null || tcpipPrimaryServerHost.equals("")){
						//we need to shutdown the application 
						Application.getInstance().requestApplicationShutdownNoUserDialog();
					}
				}
			}
			//Once we get the correct host name, we set the property.
			propService.setProperty(this, this.TCPIP_PRIMARY_SERVER_HOST, tcpipPrimaryServerHost);
		}
		
		
		// Read our TCP/IP listening port
		
		int port = -1;
		String value =  configValues.getProperty(this.TCPIP_PORT_KEY);
		try
		{
			port = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			throw new ApplicationException("Error 206: Invalid format for tcp/ip port value or key is missing from module config file." +
					"  Unable to parse:  " + this.TCPIP_PORT_KEY);
		}
		tcpipListeningPort = port;
		
		bug.logMessage(this, "Starting TCP/IP packet server, listening on port: " + port);
		tcpipPrimaryServerPort = port;
		
		final ServerSocket listener;
		try
		{
			listener = new ServerSocket(port);
			listener.setSoTimeout(TCPIP_RECEIVE_TIMEOUT);
		}
		catch (Exception e)
		{
			throw new ApplicationException("Error 207: Unable to start the TCP/IP server: " + 
					e.getMessage());  
		}
		
		Runnable run = new Runnable()
		{
			public void run()
			{
				try
				{
					while(! stopTcpipServer)
					{
						final Socket client;
						try
						{
							client = listener.accept();  
						}
						catch (SocketTimeoutException ste)
						{
							// ignore timeout, simply means the client didn't 
							// receive anything when it was listening during the 
							// period it took to reach the socket timeout limit.
							continue;
						}

						// increment request counter.
						tcpipReceiveCount++;
						
						// Handle the request in its own thread, so that the main
						// request loop goes back to listening.
						Runnable run = new Runnable()
						{
							public void run()
							{
								bug.logMessage(this, "Handler started for new TCP/IP request.");
								try
								{
									handleTcpipConnectionRequest(client);
								}
								catch (IOException e)
								{
									bug.logMessage(this, "Error handling TCP/IP request: " +
											e.getMessage());
								}
								catch (ApplicationException e)
								{
									Application.getInstance().requestApplicationShutdown(e);
								}
							}
						};
						new Thread(run).start();
					}
					
					bug.logMessage(this, "TCP/IP Server is stopping.");
					listener.close();
					tcpipServerStopped = true;
					return;
				}
				catch (Exception e)
				{
					Application.getInstance().requestApplicationShutdown(
							new ApplicationException("IO Error with TCP server: " + 
									e.getMessage(), "", e)); 
				}
			}
		};
		
		// Launch the thread.
		Thread thread = new Thread(run);
		
		thread.start();
		
		//Debug info.
		bug.logMessage("THREAD", "TCP Thread Number: " + thread.getId());
		bug.logMessage("THREAD", "Total Memory: " + Runtime.getRuntime().totalMemory());
		bug.logMessage("THREAD", "Free Memory: " + Runtime.getRuntime().freeMemory());
	
	}

	/**
	 * Reads a request client over a TCP/IP stream and routes the request 
	 * to the handler indicated by the reqest header string.
	 * 
	 * @param client
	 * 		The client socket.
	 */

	private void handleTcpipConnectionRequest(Socket client)
	throws IOException, ApplicationException
	{
		// Create the i/o streams.  The client side sends the 
		// service handler header first.
		
		InputStream is = client.getInputStream();
		OutputStream os = client.getOutputStream();

		ObjectInputStream dataIn = new ObjectInputStream(is);
		// The filter can only be set before the first object is read, so it is set here for the
		// header and every service: it accepts strings and node lists (an ArrayList, its Object[],
		// which the filter checks as java.lang.Object, and Node); longs are primitive data.
		dataIn.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
				"java.lang.String;java.util.ArrayList;java.lang.Object;com.renreria.lisa.modules.p2pserver.Node;!*"));

		String headerString = null;
		try
		{
			headerString = (String) dataIn.readObject();
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new ApplicationException("Error 208: Class not found." + 
					cnfe.getMessage());
		}
			
		bug.logMessage(this, "Recieved TCP/IP request, header: " + headerString);

		// the fields are split by FIELD_SEPARATOR as with UDP packets, but
		// are not otherwise treated the same.

		String[] fields = headerString.split(FIELD_SEPARATOR);
		if(fields.length != 5 || ! fields[0].equals(CONSTANT_PRE_STRING))
		{
			// error!  ignore this request and log the problem.
			bug.logMessage(this, "An invalid UDP request was received, ignoring.  Header: " +
					headerString);
			client.close();
			return; // Throwing an exception here will shutdown the program.
		}
		
		// See if the versions coincide or not.
		if(! fields[1].equals(P2P_VERSION_STRING))
		{
			client.close();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run(){
					JOptionPane.showMessageDialog(null, myBundle.getString("p2p.network.different.versions.running"));
				}
			});
			
			return; // Throwing an exception here will shutdown the program.
		}

		
		String handlerName = fields[2];
		bug.logMessage(this, "Handler for this request: " +
				handlerName);
		
		String hostName = fields[3];
		String port = fields[4];
		
		NodeService handler = handlers.get(handlerName);
		if(handler == null)
		{
			client.close();
			bug.logMessage(this, "No handler exists for a TCP/IP request.  " +
					"Requested service: " +
					handlerName);
			Application.getUtilities().getLogManager().warning(
					"No handler exists for tcpip service: " + 
					handlerName, new ApplicationException("No service handler for " + handlerName)
					);
			return;
		}

		try
		{
			handler.handleService(handlerName, dataIn, os);
		}
		catch(IOException ioe)
		{
			// Log the IO error, but don't crash.
			client.close();
			bug.logMessage(this, "A handler threw an IO exception: " + ioe.getMessage());
			Application.getUtilities().getLogManager().warning("Handler exception", ioe);
			return;
		}
		catch (ApplicationException ae)
		{
			// if a handler throws an application exception, we close the 
			// connection and pass the error on.
			client.close();
			throw new ApplicationException("Error 209: A TCP/IP service handler threw an exception: " +
					ae.getMessage(), ae);
		}
		
		// All done.  Close the socket.
		
		client.close();
		return;
	}

	/**
	 * Starts a dialog with a remote host which provides the service
	 * indicated by serviceName.
	 * 
	 * @param node
	 * 		The Node that we want to connect with
	 * @param serviceName
	 * 		The name of the handler on the remote host that should receive everything 
	 * 		that is written to the stream.	
	 * @return
	 *  	An object of type NodeDialog that can be used to read/write data with the
	 *  	remote host, or null if the connection failed.
	 * @throws ApplicationException
	 */
	public NodeDialog startNodeDialog(Node node, String serviceName)
	throws ApplicationException
	{
		// dialogs are only possible in network mode.
		
		if(mode != Mode.NETWORK)
		{
			if(modeService.isSafeMode())
			{
				// Do nothing, this is ok.
				return null;
			}
			else
			{
				throw new ApplicationException("Error 205: Unable to start network dialog - this application is not in network mode.");					
			}
		}
		
		if(node == null || serviceName == null)
		{
			throw new ApplicationException("Error 210: node parameter or serviceName is null for startNodeDialog call.");
		}
		
		bug.logMessage(this, "Starting a dialog for service: " + serviceName);
		
		Socket socket = null;
		int portNumber;
		try
		{
			portNumber = Integer.parseInt(node.getPort());
		}
		catch (NumberFormatException nfe)
		{
			bug.logMessage(this, "Invalid port for node " + node.getHostName() + ": " + node.getPort());
			this.failNode(node);
			return null;
		}

		try
		{
			bug.logMessage(this, "Connecting to: " + node.getHostName() + 
					" on port " + node.getPort() + " ...");
			socket = new Socket(node.getHostName(), portNumber);
			socket.setSoTimeout(DEFAULT_SOCKET_TIMEOUT);
		}
		catch (UnknownHostException e)
		{
			// unable to connect
			bug.logMessage(this, "Unknown host exception from startNodeDialog: " + 
					e.getMessage());
			Application.getUtilities().getLogManager().warning(
				"startNodeDialog unknown host error: " + 
				e.getMessage(), e);
						
			this.failNode(node);
			return null;
		}
		catch (IOException e)
		{
			// unable to connect
			bug.logMessage(this, "General io exception from startNodeDialog: " + 
					e.getMessage());
			Application.getUtilities().getLogManager().warning(
				"startNodeDialog io exception: " + 
				e.getMessage(), e);
			this.failNode(node);
			return null;
		}
		
		// Now that we have a socket, send the service header.
		StringBuffer serviceHeader = new StringBuffer();
		serviceHeader.append(CONSTANT_PRE_STRING);
		serviceHeader.append(FIELD_SEPARATOR);
		serviceHeader.append(P2P_VERSION_STRING);
		serviceHeader.append(FIELD_SEPARATOR);
		serviceHeader.append(serviceName);
		// Add our hostname and listening port.
		serviceHeader.append(FIELD_SEPARATOR);
		serviceHeader.append(this.getOurHostName());
		serviceHeader.append(FIELD_SEPARATOR);
		serviceHeader.append("" + this.tcpipListeningPort);
		
		bug.logMessage(this, "About to send header to server: " + serviceHeader.toString());
		
		InputStream is = null;
		ObjectOutputStream dataOut = null;
		try 
		{
			is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();			
			dataOut = new ObjectOutputStream(os);
			dataOut.writeObject(serviceHeader.toString());
		}
		catch (IOException ioe)
		{
			bug.logMessage(this, "Error with socket: " + ioe.getMessage());
			Application.getUtilities().getLogManager().warning(
					"startNodeDialog: ",  // message
					ioe);
			try
			{
				socket.close();
			}
			catch (IOException ce)
			{
				// already failed, nothing more to do.
			}
			this.failNode(node);
			return null;
		} 
			
		return new NodeDialogImpl(socket, is, dataOut);
	}
	
	/**
	 * Processes when a node fails.
	 * @param node
	 */
	private void failNode(Node node)
	{
		node.incrementConsecutiveFailures();
		if(node.getConsecutiveFailures() >= MAX_CONSECUTIVE_FAILURES)
		{
			bug.logMessage(this, "Node " + node.getHostName() + 
					" has too many consecutive failures, removing from active list.");
			removeNode(node);
		}
	}
	
	/* ------------------------------------------------------------------------
	 * P2PService methods
	 * ---------------------------------------------------------------------- */

	/**
	 * Gets the peer-to-peer mode.
	 */
	public Mode getMode()
	{
		return mode;
	}

	/**
	 * Returns true if this application is in network mode, false if running
	 * in standalone mode.
	 */
	public boolean isNetworkMode()
	{
		return mode == Mode.NETWORK;
	}
	
	
	/**
	 * Returns a copy of the list of nodes that are logged into the peer-to-peer network.
	 */
	public List<Node> getActiveNodes()
	{
		synchronized (this) {
			return (ArrayList<Node>) nodes.clone();
		}
	}

	/**
	 * Adds a node to the active list of nodes that are logged into or listening to 
	 * this peer-to-peer network, unless an equal node is already in the list.
	 * @param newNode
	 * 		The node that we want to add.
	 */
	private synchronized void addNode(Node newNode)
	{
		boolean foundNode = false;
		
		bug.logMessage(this, "Current Node list: " + nodes.toString());
		for(Node existingNode : nodes)
		{
			if(existingNode.equals(newNode))
			{
				foundNode = true;
				break;
			}
		}
		
		if(! foundNode)
		{
			nodes.add(newNode);
			bug.logMessage(this, "Added Node: " + newNode.toString());
		}
	}
	
	/** Removes a node from the current active node list, for example due to too many
	 * 	consecutive failures.
	 * 
	 * @param node
	 */
	private synchronized void removeNode(Node node)
	{
		nodes.remove(node);
	}
	
	/**
	 * Returns our host name, which is also the node name.
	 * 
	 * @throws ApplicationException
	 * 		Errors here are a major problem with the network architecture and are 
	 * 		not expected.
	 */
	public String getOurHostName() throws ApplicationException
	{
		// Return cached host name if we have it.
		if(cachedHostName != null)
		{
			return cachedHostName;
		}
		
		String hostName;
		try
		{
			hostName = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e)
		{
			throw new ApplicationException("Error 211: Unable to get our host name: " +
					e.getMessage());
		}
		
		cachedHostName = hostName;
		return hostName;
	}

	/* ------------------------------------------------------------------------
	 * miscellaneous methods
	 * ---------------------------------------------------------------------- */

	
	/**
	 * Sets up debugging menu items, etc.
	 * @throws ApplicationException 
	 */
	private void setupDebuggingStuff() throws ApplicationException
	{
		JMenu menu = new JMenu("p2p");
		
		// -------------------------------------------------------
		JMenuItem menuItem = new JMenuItem("p2p Status");

		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bug.logMessage(this, "Peer-to-peer system status:");
				bug.logMessage(this, "Mode: " + mode.toString());
				
				bug.logMessage(this, "Count of UDP datagrams received: " + udpReceiveCount);
				bug.logMessage(this, "Count of UDP datagrams sent: " + udpSendCount);
				bug.logMessage(this, "UDP Server listening port: " + udpListeningPort);
				bug.logMessage(this, "UDP Server listening group: " + inetGroupAddress);
				bug.logMessage(this, "UDP datagram buffer size: " + DATAGRAM_BUFFER_LENGTH);
				bug.logMessage(this, "UDP receive timeout (ms) : " + UDP_RECEIVE_TIMEOUT);

				bug.logMessage(this, "Count of tcp/ip packets received: " + tcpipReceiveCount);
				bug.logMessage(this, "Count of tcp/ip packets sent: " + tcpipSendCount);
				bug.logMessage(this, "TCP/IP Server listening port: " + tcpipListeningPort);
				bug.logMessage(this, "TCP/IP Receive timout (ms) : " + TCPIP_RECEIVE_TIMEOUT);
			}
		});
		menu.add(menuItem);
		
		
		// -----------------------------------------------------------
		menuItem = new JMenuItem("Send UDP Datagram Request");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try{
					String message = JOptionPane.showInputDialog(null, "Input UDP Message:"); 
					if(message != null)
					{
						// send a datagram packet to other LISA instances.
						sendUdpMessage("test", new String[]{message});
					}
				}catch(ApplicationException ae)
				{
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}
		});
		menu.add(menuItem);
		
		// -----------------------------------------------------------
		menuItem = new JMenuItem("List Active Nodes");
		final Node ourNode = getOurNode();
		
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bug.logMessage(this, "Active nodes:");
				List<Node> nodes = getActiveNodes();
				for(Node node: nodes)
				{
					bug.logMessage(this, "Node: " +
							node.getHostName() +
							", port " +
							node.getPort() + 
							", consecutive failures: " +
							node.getConsecutiveFailures() +
							", localNode: " + 
							(ourNode.equals(node) ? "yes" : "no"));
							
				}
			}
		});
		
		menu.add(menuItem);
		
		// -----------------------------------------------------------
		menuItem = new JMenuItem("Connection Test");
		
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				List<Node> nodes = getActiveNodes();
				for(Node node : nodes)
				{
					if(! ourNode.equals(node))
					{
						try
						{
							// try to connect to node.
							NodeDialog nodeDialog = startNodeDialog(node, "handler-name-goes-here");
							if(nodeDialog == null)
							{
								JOptionPane.showMessageDialog(null, "unable to connect to " +
										node.getHostName());
								return;
							}
							ObjectOutputStream dataOut = nodeDialog.getObjectSendStream();
							dataOut.writeObject("Hello there!");
							
							String response = null;
							try{
								response = (String) nodeDialog.getObjectReceiveStream().readObject();
							}catch(ClassNotFoundException cnfe)
							{
								return;
							}
							nodeDialog.close();
							
							// change this to do something with the response
							JOptionPane.showMessageDialog(null, "Response was: " + response);
						}
						catch(IOException ioe)
						{
							bug.logMessage(this, "Error interacting with server: " + 
									ioe.getMessage());
							Application.getUtilities().getLogManager().warning(
								"test: ",
								ioe);
						}
						catch(ApplicationException ae)
						{
							// log and exit gracefully.
							Application.getInstance().requestApplicationShutdown(ae);
						}
					}
				}
			}
		});
		menu.add(menuItem);
		
		// -----------------------------------------------------------
		menuItem = new JMenuItem("List Services");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				bug.logMessage(this, "List of registered p2p services:");
				for(String service : getRegisteredNodeServices())
				{
					bug.logMessage(this, service);
				}
			}
		});
		
		menu.add(menuItem);

		
		// -----------------------------------------------------------
		menuItem = new JMenuItem("Ping All Nodes");
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try{
				
					Ping pingService = (Ping) Application.getUtilities()
					.getModuleManager().getModule("ping");
					
					for(Node node : getActiveNodes())
					{
						bug.logMessage(this, "Pinging node: " + node.getHostName() + " ...");
						String response = pingService.Ping(node, "Ping test!");
						bug.logMessage(this, "  Response was: " + response);	
					}
				}catch(ApplicationException ae){
					Application.getInstance().requestApplicationShutdown(ae);
				}
			}	
		});
		
		menu.add(menuItem);
		
		// -----------------------------------------------------------
		
		bug.installDebugMenu(menu);
	}
	
	// =================================================================
	// NodeHandlerService Table
	// ==================================================================
	
	/** registers a handler service, which can be accessed using a call to startNodeDialog and which 
	 *  accepts requests coming in over the tcp/ip interface 
	 *  with the appropriate serviceName.
	 *  
	 *  Handler services must be registered before any requests come in over the 
	 *  tcp/ip interface. 
	 *  
	 * @throws ApplicationException */
	public void registerNodeService(String serviceName, NodeService service) throws ApplicationException
	{
		if (handlers.containsKey(serviceName))
		{
			throw new ApplicationException("Error 212: A handler with the same name has already been registered: " +
					serviceName);
		}
		
		handlers.put(serviceName, service);
		bug.logMessage(this, "Registered handler for service: " + serviceName);
	}
	
	/**
	 * Returns the set of registered handler names.
	 */
	public Set<String> getRegisteredNodeServices()
	{
		return handlers.keySet();
	}
	
	/**
	 * Handles a request for this service coming in over the tcp/ip interface.
	 * 
	 * @param serviceName
	 * @param dataIn
	 * 		Input stream, created by the client, that the service can read
	 * 		objects out of.
	 * @param dataOut
	 * 		Output stream that the service can send object through.  NOTE
	 * 		We do not close this stream, that is the responsibility of the 
	 * 		calling method.
	 * 
	 * @throws IOException
	 * @throws ApplicationException
	 */
	@SuppressWarnings("unchecked")
	public void handleService(String serviceName, ObjectInputStream dataIn, OutputStream dataOut)
	throws IOException, ApplicationException
	{
		
		bug.logMessage(this, "Node handler called for service: " + serviceName);
		
		// Handler for updating our copy of the active node list with the
		// nodes we receive.
		
		if(serviceName.equals(SEND_NODE_LIST))
		{
			// We need to read the a list of nodes that someone is sending us.
			ArrayList<Node> remoteNodes = null;
			try
			{
				remoteNodes = (ArrayList<Node>) dataIn.readObject();
			}
			catch(ClassNotFoundException cnfe)
			{
				throw new ApplicationException("Error 213: Unable to read node list from stream: " +
						cnfe.getMessage());
			}
			
			// Take all nodes that were sent to us and use them to populate our local node list.
			for(Node someNode: remoteNodes)
			{
				// reset the consecutive failures for this node before we add it.
				someNode.resetConsecutiveFailures();
				addNode(someNode);
			}
		}
		else
		{
			// We should never be asked to handle a service that we don't know about, this indicates
			// a programming error.
			throw new ApplicationException("Error 206: Asked to handle a service that we don't know about: " +
					serviceName);
		}
		
	}
	
	/**
	 * Sends a copy of the node list to a remote node.  
	 * @param nodeToGetList
	 * 		The node that will get the node list.
	 * @throws ApplicationException
	 */
	private void sendNodeList(Node nodeToGetList) throws ApplicationException
	{
		// Will send the entire node list.
		// we do not need to know that the remote node has processed the node list, the 
		// network stack will ensure it gets it or we get an exception (which 
		// we trap).
		
		try{

			
			NodeDialog nodeDialog = this.startNodeDialog(nodeToGetList, SEND_NODE_LIST);
			
			ArrayList<Node> allNodes = (ArrayList<Node>) this.getActiveNodes();
			
			try
			{
				nodeDialog.getObjectSendStream().writeObject(allNodes);
				nodeDialog.getObjectSendStream().flush();
				
				// Say bye to the remote host.
				nodeDialog.close();
			}
			catch(Exception e)
			{
				// mask any errors when doing this.
				bug.logMessage(this, "Failed trying to send node list to " +
						nodeToGetList.getHostName() + "  (ignoring).");
					Application.getUtilities().getLogManager().warning("Trapped an error sending node list to: " +
							nodeToGetList.getHostName() +
							" (ignoring this).",
							e);
			}
		
		}catch(NullPointerException ne)
		{
			Application.getUtilities().getLogManager().warning("Trapped a Null Pointer Exception.", ne);
		}
	}
		
	/**
	 * Sends the active node list to all nodes.
	 * @throws ApplicationException
	 */
	private void sendNodeList() throws ApplicationException
	{
		// Will send the entire node list.
		// we do not need to know that the remote node has processed the node list, the 
		// network stack will ensure it gets it or we get an exception (which 
		// we trap).
		
		try{
			// iterate over a copy, failed nodes may be removed from the list.
			for(Node someNode: getActiveNodes())
			{
				NodeDialog nodeDialog = this.startNodeDialog(someNode, SEND_NODE_LIST);
				
				ArrayList<Node> allNodes = (ArrayList<Node>) this.getActiveNodes();
				
				try
				{
					nodeDialog.getObjectSendStream().writeObject(allNodes);
					nodeDialog.getObjectSendStream().flush();
					
					// Say bye to the remote host.
					nodeDialog.close();
				}
				catch(Exception e)
				{
					// mask any errors when doing this.
					bug.logMessage(this, "Failed trying to send node list to " +
							someNode.getHostName() + "  (ignoring).");
						Application.getUtilities().getLogManager().warning("Trapped an error sending node list to: " +
							someNode.getHostName() +
							" (ignoring this).",
							e);
				}
			}
		
		}catch(NullPointerException ne)
		{
			Application.getUtilities().getLogManager().warning("Trapped a Null Pointer Exception.", ne);
		}
	}
	
	/**
	 * Reads a flat file that contains a list of nodes, adds them to the 
	 * active nodes and sends our node list to each active node.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private void readStaticNodeList() throws FileNotFoundException, IOException, ApplicationException
	{
				
		String port = ""+ tcpipListeningPort;
		String line = "";
				
		BufferedReader buffread = new BufferedReader(
		new FileReader("nodeList.txt"));
		
		while((line = buffread.readLine()) != null)
		{
			// skip comment lines
			if(line.contains("//"))
			{
				continue;
			}
			Node n = new Node();
			n.resetConsecutiveFailures();
			n.setDBHost(false);
			n.setHostName(line);
			n.setPort(port);
			addNode(n);
		}
		
		buffread.close();
		
		ArrayList<Node> localNodes = (ArrayList<Node>) this.getActiveNodes();
		
		for(Node someNode: localNodes)
		{
			try
			{
				sendNodeList(someNode);
			} 
			catch (ApplicationException e)
			{
				bug.logMessage(this, "Node error - " + someNode.getHostName());
			}
		}
		
	}
	
	public void createNodeListManually(String cname){
		if(!modeService.isNetworkMode())
		{
			return;
		}
		
		bug.logMessage(this, "Manually sending node list.");
		final Node node = new Node();
		node.resetConsecutiveFailures();
		node.setDBHost(true);
		node.setHostName(cname);
		node.setPort("" + tcpipListeningPort);
		addNode(node);
		
		
		// Start a new thread and send our node list to the new node.
		// (Use a semi-random wait time to decrease the odds that a large network
		// will try to establish dozens of simultaneous connections all at once.)
		Thread t = new Thread(
				new Runnable()
		{
			public void run(){
				try{
					int ms = (int) (1000.0 * (Math.random() + .01));
					Thread.sleep(ms);
				}catch(Exception ex){
					// ignore the exception 
				}
				
				// Send the node our active node list.
				try{
					bug.logMessage(this, "Sending our current node list to: " + node.getHostName());
					sendNodeList(node);
				}catch(ApplicationException e)
				{
					bug.logMessage(this, e.getLocalizedMessage());
				}

			}}
		);
		t.start();
	}
	
	
	
	/**
	 * Returns our listening tcp/ip port for requests coming in over the tcp/ip interface.
	 */
	public int getOurTcpipPort()
	{
		return tcpipListeningPort;
	}

	/**
	 * Returns the current node that represents us (the node that houses the tcp/ip server).
	 * @throws ApplicationException 
	 */

	public Node getOurNode() throws ApplicationException
	{
		Node n = new Node();
		n.setHostName(getOurHostName());
		n.setPort(getOurTcpipPort()+"");
		return n;
	}

	/**
	 * Returns the node that represents the primary server for LISA on the network.  
	 * Returns the tcp/ip interface connection information.
	 */
	public Node getTcpipPrimaryServerNode()
	{
		if( tcpipPrimaryServerHost == null  || 
			tcpipPrimaryServerHost.equals("") &&
			tcpipPrimaryServerPort == -1)
		{
			return null;
		}
		else
		{	
			Node n = new Node();
			n.setHostName(tcpipPrimaryServerHost);
			n.setPort(tcpipPrimaryServerPort+"");
			return n;
		}
		
	}

	/**
	 * Looks up the primary database address in the lisa.props file.
     * @return a String object representing the host address, or null if not found
	 */
	private String checkPropsFile()
	{
		String address = null;
		File propsFile = new File("lisa.props");
		
		if(!propsFile.exists())
		{
			return address;
		}
		
		try {
			BufferedReader buffread = new BufferedReader(
					new FileReader(propsFile));
			
			String line = "";
			
			while((line = buffread.readLine()) != null)
			{
				if(line.contains("primarydatabasesetup.primary.database.address"))
				{
					address = line.split("=")[1];
				}
			}
			buffread.close();
		} catch (FileNotFoundException e) {
			bug.logMessage(this, e.toString());
		} catch (IOException e) {
			bug.logMessage(this, e.toString());
		}finally{
			// any error still returns what was found so far.
			return address;
		}
	}

    /**
     * Overrides the tcp/ip primary host name property.
     */
    public void setTcpipPrimageHostName(String hostName) {
        tcpipPrimaryServerHost = hostName;
		try {
			propService.setProperty(this, this.TCPIP_PRIMARY_SERVER_HOST, tcpipPrimaryServerHost);

		} catch (ApplicationException e) {
			// ignored.
		}
    }
	
	
}
