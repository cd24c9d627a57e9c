package com.renreria.lisa.modules.p2pserver;

import com.renreria.lisa.core.ApplicationException;

import java.util.List;
import java.util.Set;

public interface P2PService {
	public static enum Mode {
		STAND_ALONE, NETWORK
	};

	/**
	 * @return whether this node runs stand-alone or in the network
	 */
	public Mode getMode();

	/**
	 * @return true when in network mode
	 */
	public boolean isNetworkMode();

	/**
	 * @return the active nodes
	 */
	public List<Node> getActiveNodes();

	/**
	 * Start a dialog to send commands to a node (other than this one)
	 * 
	 * @param thatNode
	 *            the other node
	 * @param commandName
	 *            the name of the service requested
	 * @return a NodeDialog with streams for the external node
	 */
	public NodeDialog startNodeDialog(Node thatNode, String commandName) throws ApplicationException;

	public void registerNodeService(String serviceName, NodeService service) throws ApplicationException;

	/**
	 * Return the names of all the registered Node Services
	 * 
	 * @return the names of the services in a Java Set of Strings
	 */
	public Set<String> getRegisteredNodeServices();

	/**
	 * Get the hostname of this computer
	 * 
	 * @return
	 * @throws ApplicationException
	 */
	public String getOurHostName() throws ApplicationException;

	/**
	 * Creates the node list manually from the given hostnames.
	 * 
	 * @param hostnames
	 *            the list of hostnames to be added to the nodes.
	 */
	public void createNodeListManually(String hostnames);

	/**
	 * @return the TCP/IP port of this node
	 */
	public int getOurTcpipPort();

	public Node getOurNode() throws ApplicationException;

	/**
	 * The node which is the primary server
	 * 
	 * @return
	 */
	public Node getTcpipPrimaryServerNode();

	/**
	 * Set the hostname of the primary server
	 * 
	 * @param primaryHostname
	 */
	public void setTcpipPrimageHostName(String primaryHostname);

}
