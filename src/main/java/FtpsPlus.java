/*
 * Runs an implicit-TLS FTP server that accepts sessions only from one remote address and checks a
 * fixed set of accounts against a single shared password given on the command line. main reads
 * positional arguments and loads or creates a keystore through the SSL helper. It then wires a
 * listener, a wrapping user manager and a ftplet into the server before starting it.
 * ServerUserManager checks passwords itself, remaps home directories for four accounts and passes
 * everything else to the properties-based manager. ServerFtplet starts external commands when the
 * admin account finishes downloading a trigger file, and TimeoutThread can end the process after a
 * set number of hours.
 */
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.ipfilter.IpFilterType;
import org.apache.ftpserver.ipfilter.RemoteIpFilter;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ssl.SSL;

public class FtpsPlus {

    private static Logger logger = LoggerFactory.getLogger(FtpsPlus.class);

    private static final String DEFAULT_PORT = "990";

    private static final String DEFAULT_RANGE = "";

    private static final String DEFAULT_TIME = "0";

    public static void main(String[] args) throws Exception {

        // check arguments
        if (args.length < 2) {
            System.err.println("FtpsPlus <ip> <password> [<appdir> <workdir> <serverdir> <logdir> <port> <range> <time> <restart> <stop> <start>]");
            // Exits with status 1 before any server setup when the address or password is missing.
            System.exit(1);
        }
        String ip = args[0];
        String password = args[1];
        // Optional arguments are positional, so setting a later one such as port needs the earlier
        // ones given too, possibly as empty strings, which then act like absent ones.
        String appdir = args.length > 2 ? args[2] : "";
        String workdir = args.length > 3 ? args[3] : "";
        String serverdir = args.length > 4 ? args[4] : "";
        String logdir = args.length > 5 ? args[5] : "";
        String port = args.length > 6 ? args[6] : "";
        String range = args.length > 7 ? args[7] : "";
        String time = args.length > 8 ? args[8] : "";
        String restart = args.length > 9 ? args[9] : "";
        String stop = args.length > 10 ? args[10] : "";
        String start = args.length > 11 ? args[11] : "";

        // convert directories to forward slashes
        appdir = appdir.replace('\\', '/');
        // Backslashes become forward slashes so Windows paths work as FTP home directories, e.g.
        // C:\data\app becomes C:/data/app.
        workdir = workdir.replace('\\', '/');
        serverdir = serverdir.replace('\\', '/');
        logdir = logdir.replace('\\', '/');

        // set optional parameters when empty
        if (port.isEmpty()) {
            // An explicitly passed empty string gets the same default as a missing argument.
            port = DEFAULT_PORT;
        }
        if (range.isEmpty()) {
            range = DEFAULT_RANGE;
        }
        if (time.isEmpty()) {
            time = DEFAULT_TIME;
        }

        // server factory
        FtpServerFactory serverFactory = new FtpServerFactory();

        // listener factory
        ListenerFactory listenerFactory = new ListenerFactory();

        // accept allowed ip address
        listenerFactory.setSessionFilter(new RemoteIpFilter(IpFilterType.ALLOW, ip));

        // set the port of the listener
        listenerFactory.setPort(Integer.parseInt(port));

        // data connection configuration and passive ports
        DataConnectionConfigurationFactory dataConnectionConfigurationFactory = new DataConnectionConfigurationFactory();
        // The range string is passed on as given; with no argument it is the empty default.
        dataConnectionConfigurationFactory.setPassivePorts(range);
        listenerFactory.setDataConnectionConfiguration(dataConnectionConfigurationFactory.createDataConnectionConfiguration());

        // create keystore and certificate
        File keyStoreFile = new File("ftps.keystore");
        File certificateFile = new File("ftps.cer");
        KeyStore keyStore = null;
        try {
            // An existing keystore is reused, so the certificate stays the same across restarts.
            if (keyStoreFile.exists()) {
                keyStore = SSL.readKeyStore(keyStoreFile, "ftpspass".toCharArray());
            }
        } catch (IOException e) {
        }
        // Reached when no keystore file exists or reading it threw IOException; a new certificate
        // is generated and written to disk with an exported certificate file; a failed keystore
        // write stops the start, as the SSL configuration reads that file, while a failed
        // certificate export is ignored.
        if (keyStore == null) {
            keyStore = SSL.createCertificate("ftps", "ftps", "ftps", 10, "ftps", "ftpspass".toCharArray());
            SSL.writeKeyStore(keyStoreFile, keyStore, "ftpspass".toCharArray());
            try {
                SSL.writeCertificate(certificateFile, keyStore, "ftps");
            } catch (IOException e) {
            }
        }

        // ssl configuration
        SslConfigurationFactory sslConfigurationFactory = new SslConfigurationFactory();
        // Same file and password as above; the SSL configuration reads the keystore from this
        // file, not from the keyStore object built above.
        sslConfigurationFactory.setKeystoreFile(keyStoreFile);
        sslConfigurationFactory.setKeystorePassword("ftpspass");
        listenerFactory.setSslConfiguration(sslConfigurationFactory.createSslConfiguration());
        // With implicit SSL, TLS starts right on connect with no AUTH command, matching the
        // default port 990.
        listenerFactory.setImplicitSsl(true);

        // user manager factory
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // users.properties in the working directory supplies the user records returned by
        // getUserByName; its stored passwords are not consulted because ServerUserManager
        // overrides authenticate.
        userManagerFactory.setFile(new File("users.properties"));
        UserManager userManager = userManagerFactory.createUserManager();

        // server ftplets
        Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
        // Empty command strings are kept as they are; ServerFtplet skips them when a trigger file
        // is downloaded.
        ftplets.put("ftplet", new ServerFtplet(restart, stop, start));

        // add the listener and set the custom user manager
        serverFactory.addListener("default", listenerFactory.createListener());
        // The wrapper receives the shared password and home directories; the properties manager
        // handles storage underneath it.
        serverFactory.setUserManager(new ServerUserManager(userManager, password, appdir, workdir, serverdir, logdir));
        serverFactory.setFtplets(ftplets);

        // create the server
        FtpServer server = serverFactory.createServer();

        // stop server after timeout (given in hours)
        float timeout = Float.parseFloat(time);
        // A zero timeout, the default, starts no timer, so the server runs until the process is
        // stopped some other way.
        if (timeout != 0) {
            // Hours become whole seconds by truncation, e.g. 1.5 gives 5400. The timer starts
            // before the server, so the time counts from startup.
            Thread thread = new TimeoutThread((int) (timeout * 3600));
            thread.start();
        }

        // start the server
        server.start();
    }

    /**
     * Wraps the properties-based manager, adding per-account home directories and its own password
     * rule.
     */
    private static class ServerUserManager implements UserManager {

        private UserManager userManager;

        private String password;

        private String appdir;

        private String workdir;

        private String serverdir;

        private String logdir;

        public ServerUserManager(UserManager userManager,
                String password,
                String appdir,
                String workdir,
                String serverdir,
                String logdir) {
            this.userManager = userManager;
            this.password = password;
            this.appdir = appdir;
            this.workdir = workdir;
            this.serverdir = serverdir;
            this.logdir = logdir;
        }

        /**
         * Looks up the stored record, then for appuser, workuser, serveruser and loguser returns a
         * BaseUser whose home directory is replaced when the matching command-line directory is
         * non-empty; any other name, adminuser included, comes back as stored, and an unknown
         * name as null.
         */
        @Override
        public User getUserByName(String username) throws FtpException {
            User user = userManager.getUserByName(username);
            if (user == null) {
                return null;
            }
            String name = user.getName();
            if (name.equals("appuser")) {
                // setHomeDirectory is on BaseUser, not on the User interface, so the record is
                // wrapped in one first.
                BaseUser baseUser = new BaseUser(user);
                if (!appdir.isEmpty()) {
                    baseUser.setHomeDirectory(appdir);
                }
                user = baseUser;
            }
            else if (name.equals("workuser")) {
                BaseUser baseUser = new BaseUser(user);
                if (!workdir.isEmpty()) {
                    baseUser.setHomeDirectory(workdir);
                }
                user = baseUser;
            }
            else if (name.equals("serveruser")) {
                BaseUser baseUser = new BaseUser(user);
                if (!serverdir.isEmpty()) {
                    baseUser.setHomeDirectory(serverdir);
                }
                user = baseUser;
            }
            else if (name.equals("loguser")) {
                BaseUser baseUser = new BaseUser(user);
                if (!logdir.isEmpty()) {
                    baseUser.setHomeDirectory(logdir);
                }
                user = baseUser;
            }
            return user;
        }

        @Override
        public String[] getAllUserNames() throws FtpException {
            // This and the remaining methods pass straight to the wrapped manager.
            return userManager.getAllUserNames();
        }

        @Override
        public void delete(String username) throws FtpException {
            userManager.delete(username);
        }

        @Override
        public void save(User user) throws FtpException {
            userManager.save(user);
        }

        @Override
        public boolean doesExist(String username) throws FtpException {
            return userManager.doesExist(username);
        }

        /**
         * Each account's password is its prefix followed by the shared password, e.g. with shared
         * password s3, workuser must send works3 and adminuser admins3. Any other name or a
         * mismatch throws AuthenticationFailedException.
         */
        @Override
        public User authenticate(Authentication authentication) throws AuthenticationFailedException {
            UsernamePasswordAuthentication usernamePasswordAuthentication = (UsernamePasswordAuthentication) authentication;
            String name = usernamePasswordAuthentication.getUsername();
            String pass = usernamePasswordAuthentication.getPassword();
            if ((name.equals("appuser") && pass.equals("app" + password)) ||
                (name.equals("workuser") && pass.equals("work" + password)) ||
                (name.equals("serveruser") && pass.equals("server" + password)) ||
                (name.equals("loguser") && pass.equals("log" + password)) ||
                (name.equals("adminuser") && pass.equals("admin" + password))) {
                try {
                    return getUserByName(name);
                }
                catch (FtpException ex) {
                    // A failed lookup after a correct password is also reported as an
                    // authentication failure.
                    throw new AuthenticationFailedException();
                }
            }
            else {
                throw new AuthenticationFailedException();
            }
        }

        @Override
        public String getAdminName() throws FtpException {
            return userManager.getAdminName();
        }

        @Override
        public boolean isAdmin(String username) throws FtpException {
            return userManager.isAdmin(username);
        }
    }

    /**
     * Turns downloads of trigger files by the admin account into external commands, one command
     * per trigger name.
     */
    private static class ServerFtplet extends DefaultFtplet {

        private String restart;

        private String stop;

        private String start;

        public ServerFtplet(String restart, String stop, String start) {
            this.restart = restart;
            this.stop = stop;
            this.start = start;
        }

        @Override
        public FtpletResult onDownloadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
            User user = session.getUser();
            String name = user.getName();
            String argument = request.getArgument();
            // Only adminuser triggers commands, and the argument must match exactly, so a path
            // such as dir/restart.txt does not match.
            if (name.equals("adminuser")) {
                if (argument.equals("restart.txt")) {
                    if (!restart.isEmpty()) {
                        logger.info("Command restart");
                        // The command starts on a new thread and is not waited on; the download
                        // finishes the same way whatever the command does.
                        Thread thread = new CommandThread(restart);
                        thread.start();
                    }
                }
                else if (argument.equals("stop.txt")) {
                    if (!stop.isEmpty()) {
                        logger.info("Command stop");
                        Thread thread = new CommandThread(stop);
                        thread.start();
                    }
                }
                else if (argument.equals("start.txt")) {
                    if (!start.isEmpty()) {
                        logger.info("Command start");
                        Thread thread = new CommandThread(start);
                        thread.start();
                    }
                }
            }
            // After any trigger, processing continues with the default ftplet result.
            return super.onDownloadEnd(session, request);
        }

    }

    /**
     * Starts one external program on its own thread and does not track it afterwards.
     */
    private static class CommandThread extends Thread {

        private String command;

        public CommandThread(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            try {
                // The whole string is one program path with no argument splitting: restart.bat
                // runs, but "svc restart" names a program literally called that. The process is
                // not waited on; it shares the server's console, so no pipe is left to fill.
                ProcessBuilder processBuilder = new ProcessBuilder(command);
                processBuilder.inheritIO();
                processBuilder.start();
            }
            catch (IOException ex) {
                // A start failure is only printed; the FTP session sees no error.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Holds the timeout in whole seconds.
     */
    private static class TimeoutThread extends Thread {

        private int timeout;

        public TimeoutThread(int timeout) {
            this.timeout = timeout;
        }

        @Override
        public void run() {
            try {
                // Seconds become milliseconds in long arithmetic, so large values do not overflow
                // int, e.g. 5400 gives 5,400,000 ms.
                Thread.sleep(timeout * 1000L);
                // Ends the whole JVM, server included, with status 0 and without calling
                // server.stop.
                System.exit(0);
            }
            catch (InterruptedException ex) {
                // If the sleep is interrupted, the exit is skipped and the process keeps running.
                ex.printStackTrace();
            }
        }

    }

}
