/*
 * Registers the IBMJCE provider and prints the hex SHA digest of the UTF-8 bytes of the first
 * argument, or of "hello" when none is given. It then encrypts the same bytes under a freshly
 * generated ARCFOUR key, prints the hex ciphertext, decrypts it with the same key and prints the
 * recovered text. Every getInstance call names IBMJCE, so the provider has to be added before the
 * first lookup.
 */
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ibm.crypto.provider.IBMJCE;

/** Adds the IBMJCE provider, digests the argument with SHA and round-trips it through ARCFOUR. */
public class Example {
    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "hello";
        byte[] input = text.getBytes(StandardCharsets.UTF_8);
        Security.addProvider(new IBMJCE());

        byte[] digest = MessageDigest.getInstance("SHA", "IBMJCE").digest(input);
        System.out.println("SHA digest: " + HexFormat.of().formatHex(digest));

        SecretKey key = KeyGenerator.getInstance("ARCFOUR", "IBMJCE").generateKey();
        Cipher cipher = Cipher.getInstance("ARCFOUR", "IBMJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(input);
        System.out.println("ARCFOUR encrypted: " + HexFormat.of().formatHex(encrypted));
        cipher.init(Cipher.DECRYPT_MODE, key);
        System.out.println("ARCFOUR decrypted: " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }
}
