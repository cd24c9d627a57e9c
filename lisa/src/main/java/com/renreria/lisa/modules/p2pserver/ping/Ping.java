/*
 * Answers and sends ping requests over the peer-to-peer service. At initialization it looks up the
 * p2p module and registers itself as the handler for its service name. Incoming requests arrive
 * through handleService, which replies with the request prefixed by this node's host name. Ping
 * opens a dialog with another node, sends a string and waits for that reply.
 */
package com.renreria.lisa.modules.p2pserver.ping;

import com.renreria.lisa.core.Application;
import com.renreria.lisa.core.ApplicationException;
import com.renreria.lisa.core.modulemanager.Module;
import com.renreria.lisa.core.modulemanager.ModuleManager;
import com.renreria.lisa.modules.p2pserver.Node;
import com.renreria.lisa.modules.p2pserver.NodeDialog;
import com.renreria.lisa.modules.p2pserver.NodeService;
import com.renreria.lisa.modules.p2pserver.P2PService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Ping extends Module implements NodeService {

    /**
     * Used both when registering the handler and when starting a dialog, so the two sides of a
     * ping meet on the same key.
     */
    private static final String SERVICE_NAME = "ping.request";
    private P2PService p2pService;

    @Override
    public List<String> moduleDependencies() {
        // The p2p module listed here is the one fetched by the same name in initialize.
        return Arrays.asList(new String[]{"p2p"});
    }

    @Override
    public void initialize(Properties properties) throws ApplicationException {
        ModuleManager moduleMgr = Application.getUtilities().getModuleManager();
        p2pService = (P2PService) moduleMgr.getModule("p2p");
        p2pService.registerNodeService(SERVICE_NAME, this);
    }

    @Override
    public void destroy() throws ApplicationException {
    }

    @Override
    public void handleService(String serviceName, ObjectInputStream ois, OutputStream os) throws IOException, ApplicationException {
        // this is the transmitted object
        String request;
        try {
            request = (String) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new ApplicationException("Error 215: Class not found!", "", e);
        }

        ObjectOutputStream oos = new ObjectOutputStream(os);

        String hostname = p2pService.getOurHostName();

        // The reply is the local host name, a colon and the request; for example, host "nodeA" and
        // request "hi" give "nodeA:hi".
        oos.writeObject(hostname + ":" + request);
        oos.flush();
    }

    public String Ping(Node n, String request) throws ApplicationException {
        NodeDialog nodeDialog = p2pService.startNodeDialog(n, SERVICE_NAME);
        // No dialog could be started with the node, so the caller gets null, just as for a failed
        // exchange.
        if (nodeDialog == null) {
            return null;
        }
        String response = null;
        try {
            nodeDialog.getObjectSendStream().writeObject(request);
            nodeDialog.getObjectSendStream().flush();
            response = (String) nodeDialog.getObjectReceiveStream().readObject();
        } catch (Exception e) {
            response = null;
        } finally {
            // The dialog is closed whether or not the exchange worked, and errors while closing
            // are ignored so they cannot replace the result.
            try {
                nodeDialog.close();
            } catch (Exception e) {
            }
        }
        return response;
    }
}
