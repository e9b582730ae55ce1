/*
 * Stand-in for the RACF key ring (z/OS security server), which cannot be had here:
 * the file reading behind the native RACF.getRecords of stubs/racf/racf.c.
 * A ring is the folder <racf.stub.dir>/<owner>/<ring>/: each <label>.der is an X.509
 * certificate; a <label>.key (PKCS#8 DER) beside it makes the entry personal.
 */
package racf.stub;

import com.ibm.crypto.provider.RACF;
import com.ibm.crypto.provider.RACFObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public final class KeyRingFolder {

    private static final String[] KEY_ALGORITHMS = {"RSA", "EC", "DSA", "DH"};
    private static final int[] KEY_TYPES = {RACF.RACF_SOFTWARE_KEY, RACF.RACF_SOFTWARE_ECC_KEY,
            RACF.RACF_DSA_KEY, RACF.RACF_DH_KEY};

    private KeyRingFolder() {
    }

    /**
     * Fills racf.getRACFHashtable() with label -> RACFObject for the labels that
     * <code>selector</code> names ("*" for all) in <code>ring</code> of <code>owner</code>;
     * returns 0, or 12 when the folder is missing.
     */
    public static int getRecords(RACF racf, String owner, String selector, String ring) throws IOException {
        String dir = System.getProperty("racf.stub.dir");
        if (dir == null || owner == null || ring == null) {
            return 12;
        }
        File folder = new File(new File(dir, owner), ring);
        File[] files = folder.listFiles();
        if (files == null) {
            return 12;
        }
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".der")) {
                continue;
            }
            String label = name.substring(0, name.length() - 4);
            if (!"*".equals(selector) && !label.equals(selector)) {
                continue;
            }
            byte[] cert = Files.readAllBytes(file.toPath());
            File keyFile = new File(folder, label + ".key");
            byte[] key = keyFile.isFile() ? Files.readAllBytes(keyFile.toPath()) : null;
            int usage = (key == null) ? RACF.RACF_CERTAUTH : RACF.RACF_PERSONAL;
            racf.getRACFHashtable().put(label, new RACFObject(cert, key, keyType(key), usage, owner));
        }
        return 0;
    }

    private static int keyType(byte[] key) {
        for (int i = 0; key != null && key.length > 0 && i < KEY_ALGORITHMS.length; i++) {
            try {
                KeyFactory.getInstance(KEY_ALGORITHMS[i]).generatePrivate(new PKCS8EncodedKeySpec(key));
                return KEY_TYPES[i];
            } catch (Exception e) {
                // not a key of this algorithm
            }
        }
        return 0;
    }
}
