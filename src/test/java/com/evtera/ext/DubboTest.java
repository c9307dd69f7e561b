/*
 * Runs an embedded ZooKeeper and exports an Echo service in group g, version 1.0. It then checks
 * RunDubbo direct and registry calls and GetDubboInterfaces discovery against that service. The
 * echo reply joins the argument with attachments k and k2, so hi|vw shows both attachments
 * arrived. RunDubbo.destroy after each test drops whatever RunDubbo keeps between calls.
 */
package com.evtera.ext;

import static org.junit.jupiter.api.Assertions.*;

import com.evtera.ext.agent.AgentDubboConfig;
import com.evtera.ext.agent.RunDubbo;
import com.evtera.ext.ui.GetDubboInterfaces;
import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Applies a 120-second limit to each test.
 */
@Timeout(120)
class DubboTest {
    public interface Echo { String echo(String s); }

    static final String IF = Echo.class.getName();
    static final String[] T = {"java.lang.String"};
    static File dir;
    static String home = System.getProperty("user.home");
    static ServerCnxnFactory zk;
    static ServiceConfig<Echo> svc;
    static int zkPort, rpcPort;

    @BeforeAll
    static void start() throws Exception {
        // Network interfaces matching .* are ignored and QoS is off. user.home points at the temp
        // dir until stop restores it.
        System.setProperty("dubbo.network.interface.ignored", ".*");
        System.setProperty("dubbo.application.qos.enable", "false");
        dir = Files.createTempDirectory("zk").toFile();
        System.setProperty("user.home", dir.getPath());
        // Ephemeral port, up to 60 client connections, tick time 500 ms.
        zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 60);
        zk.startup(new ZooKeeperServer(dir, dir, 500));
        zkPort = zk.getLocalPort();
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            rpcPort = s.getLocalPort();
        }
        // Registry group reg: discovery finds Echo with group reg and nothing with staging.
        RegistryConfig reg = new RegistryConfig("zookeeper://127.0.0.1:" + zkPort);
        reg.setGroup("reg");
        ProtocolConfig pc = new ProtocolConfig("dubbo", rpcPort);
        pc.setHost("127.0.0.1");
        svc = new ServiceConfig<>();
        svc.setApplication(new ApplicationConfig("DubboProtocol"));
        svc.setRegistry(reg);
        svc.setProtocol(pc);
        svc.setInterface(Echo.class);
        svc.setRef(s -> s + "|" + RpcContext.getContext().getAttachment("k") + RpcContext.getContext().getAttachment("k2"));
        svc.setGroup("g");
        svc.setVersion("1.0");
        svc.export();
    }

    @AfterAll
    static void stop() throws Exception {
        // Shutdown closes RunDubbo first, then the service, the bootstrap and ZooKeeper, and only
        // then restores user.home.
        RunDubbo.destroy();
        svc.unexport();
        DubboBootstrap.getInstance().destroy();
        zk.shutdown();
        System.setProperty("user.home", home);
        try (var w = Files.walk(dir.toPath())) {
            w.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @AfterEach
    void clear() {
        RunDubbo.destroy();
    }

    static AgentDubboConfig cfg(String reg, String addr, String rpc) {
        AgentDubboConfig c = new AgentDubboConfig();
        // Counting from 0, fields 7, 8, 11, 12 and 13 carry reg, addr, 5000, the literal reg
        // matching the RegistryConfig group, and rpc; the rest stay empty.
        c.setConfig("zookeeper,,,,,,," + reg + "," + addr + ",,,5000,reg," + rpc);
        return c;
    }

    static Object call(AgentDubboConfig c, String other) throws Exception {
        // Attachments are backtick-separated key and value pairs, here k=v and k2=w. In other, the
        // fifth and sixth fields carry group and version.
        return RunDubbo.callDubbo(T, new Object[] {"hi"}, c, IF, "echo", 5, other, false, "k`v`k2`w");
    }

    @Test
    void directCallIsCachedUntilDestroy() throws Exception {
        assertEquals("hi|vw", call(cfg("none", "127.0.0.1:" + rpcPort, "dubbo://"), "0,1,0,0,g,1.0"));
        AgentDubboConfig bad = cfg("none", "127.0.0.1:" + rpcPort, "nosuch");
        // An unusable rpc value still succeeds because the earlier reference is reused; only after
        // destroy does the error naming nosuch surface.
        assertEquals("hi|vw", call(bad, "0,1,0,0,g,1.0"));
        RunDubbo.destroy();
        Exception x = assertThrows(IllegalStateException.class, () -> call(bad, "0,1,0,0,g,1.0"));
        assertTrue(x.getMessage().contains("nosuch"), x.getMessage());
    }

    @Test
    void registryCallPicksGroupAndVersion() throws Exception {
        AgentDubboConfig c = cfg("zookeeper", "127.0.0.1:" + zkPort, "dubbo");
        assertEquals("hi|vw", call(c, "1,1,1,1,g,1.0"));
        // Version 2.0, or an empty group, finds no provider. The message shows
        // group/interface:version and leaves out the group when it is empty.
        Exception e = assertThrows(IllegalStateException.class, () -> call(c, "0,1,0,0,g,2.0"));
        assertTrue(e.getMessage().contains("No provider available for the service g/" + IF + ":2.0"), e.getMessage());
        e = assertThrows(IllegalStateException.class, () -> call(c, "0,1,0,0,,1.0"));
        assertTrue(e.getMessage().contains("No provider available for the service " + IF + ":1.0"), e.getMessage());
    }

    @Test
    void discoveryFollowsGroupAndShowsErrorDialog() throws Exception {
        String addr = "127.0.0.1:" + zkPort;
        // Runs off the test thread because, with the empty staging group, the call blocks on an
        // error dialog whose message is the path.
        CompletableFuture<List<String>> f = CompletableFuture.supplyAsync(
                () -> GetDubboInterfaces.getInterfaces(null, "/empty", addr, "zookeeper", "staging"));
        JDialog d = null;
        // Polls the open windows every 100 ms, up to 200 times, for the showing dialog.
        for (int i = 0; i < 200 && d == null; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
        assertNotNull(d);
        assertEquals("error", d.getTitle());
        assertEquals("/empty", ((JOptionPane) d.getContentPane().getComponent(0)).getMessage());
        JDialog dd = d;
        // Disposes the dialog on the event thread, after which getInterfaces returns null.
        SwingUtilities.invokeAndWait(dd::dispose);
        assertNull(f.get(10, TimeUnit.SECONDS));
        assertEquals(List.of(IF), GetDubboInterfaces.getInterfaces(null, "/", addr, "zookeeper", "reg"));
        // getMethods lists the protocol first, then the method names; an unknown interface gives
        // null.
        assertEquals(List.of("dubbo://", "echo"), GetDubboInterfaces.getMethods(null, IF, "add", addr));
        assertNull(GetDubboInterfaces.getMethods(null, "no.Such", "add", addr));
    }
}
