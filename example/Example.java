/*
 * Encrypts the file named by the first argument with compression into a sibling file, decrypts
 * that copy back beside it, and prints each byte count the listener reports.
 */
import com.welrevik.CipherStor;

public class Example {

	public static void main(final String[] args) throws Exception {
		CipherStor cipherStor = new CipherStor();
		cipherStor.addEventListener(bytes -> System.out.println("bytes transferred: " + bytes));
		String encrypted = args[0] + CipherStor.CIPHER_FILE_EXTENSION;
		cipherStor.encryptLocalFile(args[0], encrypted, true);
		cipherStor.decryptLocalFile(encrypted, args[0] + ".decrypted");
	}
}
