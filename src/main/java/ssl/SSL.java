/*
 * Keystore and certificate helper for the FTPS listener: creates a key pair with a self-signed
 * certificate, and reads and writes the keystore and the exported certificate.
 */
package ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Static helpers for the keystore of the FTPS server, which uses the default keystore type so that
 * the server's SSL configuration reads it back with the same password.
 */
public class SSL {

    /**
     * Loads the keystore in the file; an unreadable file or a wrong password throws IOException.
     */
    public static KeyStore readKeyStore(File file, char[] password) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, password);
            return keyStore;
        }
        catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Makes a RSA key pair and a self-signed certificate for CN=commonName, OU=organizationalUnit,
     * O=organization, valid from now for the given years, and returns a new keystore holding the
     * private key with that certificate under the alias.
     */
    public static KeyStore createCertificate(String commonName,
            String organizationalUnit,
            String organization,
            int years,
            String alias,
            char[] password) throws GeneralSecurityException, IOException, OperatorCreationException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        // issuer and subject are the same name, since the certificate signs itself
        X500Principal name = new X500Principal("CN=" + commonName + ", OU=" + organizationalUnit + ", O=" + organization);
        ZonedDateTime now = ZonedDateTime.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()),
                Date.from(now.toInstant()),
                Date.from(now.plusYears(years).toInstant()),
                name,
                keyPair.getPublic());
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, new Certificate[] { certificate });
        return keyStore;
    }

    /**
     * Stores the keystore to the file, protected by the password.
     */
    public static void writeKeyStore(File file, KeyStore keyStore, char[] password) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
        catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Writes the certificate under the alias to the file in PEM form, so a client can trust it.
     */
    public static void writeCertificate(File file, KeyStore keyStore, String alias) throws IOException {
        try {
            String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(keyStore.getCertificate(alias).getEncoded());
            Files.writeString(file.toPath(), "-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n");
        }
        catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}
