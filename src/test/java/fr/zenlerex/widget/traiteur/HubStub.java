package fr.zenlerex.widget.traiteur;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs stubs/Hub.java on a free port for the whole test run and points Cfg.HUB at it through the
 * "hub" property, which must be set before Cfg loads. The process is kept in the system
 * properties, as Robolectric loads this class anew in each sandbox.
 */
final class HubStub {
    static synchronized void start() throws Exception {
        if (System.getProperties().get("hub.process") != null) return;
        int port = port();
        if (port == 0) try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Hub.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        String first = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (first == null || !first.startsWith("hub stand-in")) throw new IllegalStateException("hub stand-in: " + first);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.getProperties().put("hub.process", p);
        System.setProperty("hub", "http://127.0.0.1:" + port + "/");
    }

    /** Stops the stand-in; start() brings it back on the same port. */
    static void stop() throws Exception {
        Process p = (Process) System.getProperties().remove("hub.process");
        p.destroy(); p.waitFor();
    }

    static int port() {
        String hub = System.getProperty("hub");
        return hub == null ? 0 : Integer.parseInt(hub.replaceAll("\\D+$", "").replaceAll(".*:", ""));
    }
}
