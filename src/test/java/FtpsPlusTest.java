/*
 * Tests the FTPS server end to end, either by calling FtpsPlus.main inside this JVM or by running
 * it as a separate java process. Each test then connects with an implicit-TLS Apache Commons Net
 * client that accepts any server certificate and records it in seen. Homes and scripts go in a
 * fresh temporary directory. The keystore test instead uses ftps.keystore and ftps.cer in the
 * working directory, which every in-JVM start shares.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTPSClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job of the server, each started through FtpsPlus.main on 127.0.0.1 and a free port,
 * with an implicit-TLS client.
 */
class FtpsPlusTest {

    /**
     * JUnit injects a new temporary directory for each test, so marker files and homes never leak
     * between tests.
     */
    @TempDir
    Path dir;

    // certificate that the last handshake showed
    private X509Certificate seen;

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes before returning so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // starts the server in this JVM with the given ip and directories, then port, range, time
    // and commands, and returns its port
    private static int start(String ip, String... rest) throws Exception {
        int port = freePort();
        String[] args = new String[12];
        args[0] = ip;
        args[1] = "secret";
        for (int i = 2; i < args.length; i++) {
            args[i] = i - 2 < rest.length ? rest[i - 2] : "";
        }
        // This overwrites whatever rest[4] held, so callers pass an empty placeholder there; the
        // range and time follow at rest[5] and rest[6].
        args[6] = String.valueOf(port);
        // The caller connects as soon as main returns, so this relies on the server already
        // listening at that point.
        FtpsPlus.main(args);
        return port;
    }

    private FTPSClient connect(int port, String user, String pass) throws IOException {
        // True selects implicit TLS, so the handshake runs on connect, before the first FTP reply.
        FTPSClient client = new FTPSClient(true);
        client.setTrustManager(new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
                // Keeps the leaf certificate of each handshake, which is how the keystore test
                // compares the certificates of two starts.
                seen = chain[0];
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        client.connect("127.0.0.1", port);
        // A null user only connects; otherwise PBSZ 0 and PROT P also encrypt data connections,
        // and passive mode makes the client open them.
        if (user != null) {
            assertTrue(client.login(user, pass), user);
            client.execPBSZ(0);
            client.execPROT("P");
            client.enterLocalPassiveMode();
        }
        return client;
    }

    private boolean canLogin(int port, String user, String pass) throws IOException {
        // Each check opens a new connection, so one failed login cannot affect the next.
        return connect(port, null, null).login(user, pass);
    }

    private static Process child(String... args) throws IOException {
        // A separate JVM with the same class path lets the tests read exit codes and wait for the
        // process to end.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "FtpsPlus";
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).start();
    }

    @Test
    void startNeedsIpAndPasswordThenListens() throws Exception {
        Process process = child("127.0.0.1");
        // With only the ip given, the process must exit with status 1 and print the usage line.
        assertEquals(1, process.waitFor());
        assertTrue(new String(process.getErrorStream().readAllBytes()).contains("FtpsPlus <ip> <password>"));
        // 220 is the FTP greeting sent once the server is ready.
        assertEquals(220, connect(start("127.0.0.1"), null, null).getReplyCode());
    }

    @Test
    void firstStartWritesKeystoreAndLaterStartReusesIt() throws Exception {
        // Removing both files forces this start to create them.
        Files.deleteIfExists(Path.of("ftps.keystore"));
        Files.deleteIfExists(Path.of("ftps.cer"));
        connect(start("127.0.0.1"), null, null);
        assertTrue(new File("ftps.keystore").exists() && new File("ftps.cer").exists());
        X509Certificate first = seen;
        assertEquals("CN=ftps,OU=ftps,O=ftps", first.getSubjectX500Principal().getName());
        // Comparing calendar years in UTC confirms a ten-year validity.
        assertEquals(10, first.getNotAfter().toInstant().atZone(java.time.ZoneOffset.UTC).getYear()
                - first.getNotBefore().toInstant().atZone(java.time.ZoneOffset.UTC).getYear());
        connect(start("127.0.0.1"), null, null);
        // An equal certificate shows the second start loaded the saved keystore instead of making
        // a new one.
        assertEquals(first, seen);
    }

    @Test
    void accountsLogInWithPrefixAndSharedPassword() throws Exception {
        int port = start("127.0.0.1");
        for (String prefix : new String[] { "app", "work", "server", "log", "admin" }) {
            // Each password is its prefix plus the shared "secret", for example "logsecret", while
            // "secret" alone fails.
            assertTrue(canLogin(port, prefix + "user", prefix + "secret"), prefix);
            assertFalse(canLogin(port, prefix + "user", "secret"), prefix);
        }
        // A password belonging to another account is refused.
        assertFalse(canLogin(port, "workuser", "appsecret"));
        assertFalse(canLogin(port, "otheruser", "othersecret"));
    }

    @Test
    void givenDirectoriesBecomeHomes() throws Exception {
        String[] users = { "appuser", "workuser", "serveruser", "loguser" };
        String[] dirs = new String[users.length];
        for (int i = 0; i < users.length; i++) {
            dirs[i] = Files.createDirectory(dir.resolve(users[i])).toString();
        }
        // workdir is given with backslashes
        int port = start("127.0.0.1", dirs[0], dirs[1].replace('/', '\\'), dirs[2], dirs[3]);
        byte[] data = "uploaded data".getBytes();
        for (int i = 0; i < users.length; i++) {
            // The password comes from the user name, for example workuser gives worksecret, and
            // each upload must land in that user's own directory.
            FTPSClient client = connect(port, users[i], users[i].replace("user", "secret"));
            assertTrue(client.storeFile("up.txt", new ByteArrayInputStream(data)));
            assertArrayEquals(data, Files.readAllBytes(Path.of(dirs[i], "up.txt")));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reading the file back through the backslashed home shows that path resolves to the same
        // directory.
        assertTrue(connect(port, "workuser", "worksecret").retrieveFile("up.txt", out));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void otherAddressIsRefused() throws Exception {
        int port = start("192.0.2.1");
        assertThrows(IOException.class, () -> canLogin(port, "appuser", "appsecret"));
    }

    @Test
    void passiveConnectionUsesGivenRange() throws Exception {
        int low = freePort();
        // The range lands at args[7], covering low and low + 1.
        int port = start("127.0.0.1", "", "", "", "", "", low + "-" + (low + 1));
        FTPSClient client = connect(port, "adminuser", "adminsecret");
        assertEquals(3, client.listNames().length);
        // The listing opened a passive data connection, and its port must fall inside the range.
        assertTrue(client.getPassivePort() == low || client.getPassivePort() == low + 1);
    }

    // a script that writes a marker file named after the trigger
    private String script(String name) throws IOException {
        Path path = dir.resolve(name + ".sh");
        // The script creates a marker file, and setExecutable lets the server run the script
        // directly.
        Files.writeString(path, "#!/bin/sh\ntouch " + dir.resolve(name + ".done") + "\n");
        path.toFile().setExecutable(true);
        return path.toString();
    }

    private boolean done(String name) throws InterruptedException {
        // Waits a second so a started command has time to create its marker.
        Thread.sleep(1000);
        return Files.exists(dir.resolve(name + ".done"));
    }

    @Test
    void adminDownloadsStartTheirCommands() throws Exception {
        String[] names = { "restart", "stop", "start" };
        // appuser shares adminuser's home, so it can download the trigger files too
        int port = start("127.0.0.1", "home/adminuser", "", "", "", "", "", "0",
                script("restart"), script("stop"), script("start"));
        FTPSClient app = connect(port, "appuser", "appsecret");
        FTPSClient admin = connect(port, "adminuser", "adminsecret");
        for (String name : names) {
            // Downloads by appuser must not run a command; only adminuser's do.
            assertTrue(app.retrieveFile(name + ".txt", new ByteArrayOutputStream()));
            assertFalse(done(name), name);
            assertTrue(admin.retrieveFile(name + ".txt", new ByteArrayOutputStream()));
            assertTrue(done(name), name);
            // Deleting the marker lets the next trigger be checked on its own.
            Files.delete(dir.resolve(name + ".done"));
        }
        // with the stop and start commands empty, their files start nothing
        admin = connect(start("127.0.0.1", "", "", "", "", "", "", "0", script("restart")), "adminuser", "adminsecret");
        assertTrue(admin.retrieveFile("stop.txt", new ByteArrayOutputStream()));
        assertTrue(admin.retrieveFile("start.txt", new ByteArrayOutputStream()));
        // Only the restart script is given, so no marker shows that the empty stop and start
        // commands ran nothing, not even that script.
        assertFalse(done("restart"));
    }

    @Test
    void timeoutEndsProcessAndZeroKeepsItRunning() throws Exception {
        // A timeout of 0.001 must make the child exit by itself with status 0.
        Process ending = child("127.0.0.1", "secret", "", "", "", "", String.valueOf(freePort()), "", "0.001");
        assertTrue(ending.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, ending.exitValue());
        Process running = child("127.0.0.1", "secret", "", "", "", "", String.valueOf(freePort()), "", "0");
        // A timeout of 0 keeps the child alive past six seconds, so it is destroyed here.
        assertFalse(running.waitFor(6, TimeUnit.SECONDS));
        running.destroy();
    }
}
