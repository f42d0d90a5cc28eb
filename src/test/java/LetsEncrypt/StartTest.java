/*
 * Drives Start the way the host does. Each test points crushftp.prefs at a fresh temporary prefs
 * folder that holds an empty WebInterface folder, gives the plug-in its defaults, and calls run
 * with an info Properties built by the run helper. Tests that need a CA start AcmeServer on a free
 * loopback port and set acme.staging to its address. That server's webroot is either the served
 * folder, so challenges are met, or some other folder, so they fail. tearDown stops the server.
 * Results are read back from info's STATUS and ERROR entries, from the JKS file and from the key
 * files left in the prefs folder.
 */
package LetsEncrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import acme.AcmeServer;

/** Start as the host drives it: settings handed in, run(info) with encrypted passwords, the stand-in CA on loopback. */
public class StartTest {

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so no keys or keystore
	 * carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AcmeServer ca;
	private File prefs;
	private File webInterface;
	private File jks;
	private Start plugin;

	@Before
	public void setUp() throws Exception {
		prefs = tmp.newFolder("prefs");
		webInterface = new File(prefs, "WebInterface");
		webInterface.mkdirs();
		// The trailing slash matches the form PluginHost sets, a folder path ending in "/".
		System.setProperty("crushftp.prefs", prefs.getPath() + "/");
		// The space in the folder name makes run pass the path with %20, while keystore() reads
		// the file back from the plain path.
		jks = new File(tmp.newFolder("my keys"), "domain.jks");
		plugin = new Start();
		plugin.setSettings(plugin.getDefaults());
	}

	@After
	public void tearDown() {
		if (ca != null) {
			ca.stop();
		}
	}

	private void startCa(File webroot) throws Exception {
		ca = AcmeServer.start(0, webroot.getPath());
		System.setProperty("acme.staging", ca.baseUrl());
	}

	private Properties run(String... keysAndValues) {
		Properties info = new Properties();
		info.put("enabled", "true");
		info.put("keystore_path", jks.getPath().replace(" ", "%20"));
		info.put("keystore_pass", Common.encryptDecrypt("store secret", true));
		info.put("key_pass", Common.encryptDecrypt("key secret", true));
		// Arguments are taken as key, value pairs and put after the defaults, so a repeated key
		// replaces its default. For example, run("keystore_path", dir) replaces the jks path; an
		// odd count throws when reading the missing value.
		for (int x = 0; x < keysAndValues.length; x += 2) {
			info.put(keysAndValues[x], keysAndValues[x + 1]);
		}
		plugin.run(info);
		return info;
	}

	private KeyStore keystore() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(jks)) {
			store.load(in, "store secret".toCharArray());
		}
		return store;
	}

	private byte[] domainKey() throws Exception {
		return Files.readAllBytes(new File(prefs, "domain.key").toPath());
	}

	@Test
	public void runChecksEnabledAndTheKeystorePath() throws Exception {
		// With enabled set to "false" the run leaves STATUS unset.
		Properties info = run("enabled", "false", "action", "fetch_certs", "domains", "a.example");
		assertNull(info.get("STATUS"));

		// A folder is given where a .jks file is expected. The exception lands in ERROR while
		// STATUS still reads Success.
		info = run("action", "fetch_certs", "domains", "a.example", "keystore_path", tmp.getRoot().getPath());
		assertEquals("Keystore path: The jks file was not specified!", ((Exception) info.get("ERROR")).getMessage());
		assertEquals("Success", info.get("STATUS"));
	}

	@Test
	public void fetchesTwoDomainsThenRevokesOneInALaterRun() throws Exception {
		startCa(webInterface);
		Properties info = run("action", "fetch_certs", "domains", "a.example,b.example");
		assertNull(info.get("ERROR"));
		assertEquals("Success", info.get("STATUS"));

		KeyStore store = keystore();
		X509Certificate issued = null;
		// Both aliases carry the same domain key and a two-certificate chain, with the issued
		// certificate naming both domains as dNSName entries (type 2) and verifying under the CA
		// certificate that follows it.
		for (String domain : new String[] { "a.example", "b.example" }) {
			assertEquals(Start.loadKeyPair(new File_S(prefs + "/domain.pub"), new File_S(prefs + "/domain.key")).getPrivate(),
					store.getKey(domain, "key secret".toCharArray()));
			Certificate[] chain = store.getCertificateChain(domain);
			assertEquals(2, chain.length);
			issued = (X509Certificate) chain[0];
			assertEquals("[[2, a.example], [2, b.example]]", issued.getSubjectAlternativeNames().toString());
			issued.verify(chain[1].getPublicKey());
			assertEquals(((X509Certificate) chain[1]).getSubjectX500Principal(), issued.getIssuerX500Principal());
		}
		// the key pairs stay out of the served folder, which keeps no challenge file either
		assertEquals(0, webInterface.list().length);
		// account.key/pub and domain.key/pub are the only entries besides WebInterface, so nothing
		// else is left in the prefs folder.
		assertEquals(Set.of("WebInterface", "account.key", "account.pub", "domain.key", "domain.pub"), new TreeSet<>(Arrays.asList(prefs.list())));

		// the host saves the settings, and hands them to the plug-in it loads for the next run
		StringWriter saved = new StringWriter();
		// The settings go through Properties text and into a new Start, as a restarted host would
		// load them from its saved file.
		plugin.getSettings().store(saved, null);
		Properties settings = new Properties();
		settings.load(new StringReader(saved.toString()));
		plugin = new Start();
		plugin.setSettings(settings);

		info = run("action", "revoke_certs", "domains", "a.example");
		assertNull(info.get("ERROR"));
		assertTrue(ca.isRevoked(issued.getSerialNumber()));

		// c.example was never issued, so revoking it must end in an ERROR.
		info = run("action", "revoke_certs", "domains", "c.example");
		assertNotNull(info.get("ERROR"));
	}

	@Test
	public void unmetChallengeEndsInErrorAndNoKeystore() throws Exception {
		// Challenge files go to the served folder but the CA reads another one, so the
		// authorization fails before any keystore is written.
		startCa(tmp.newFolder("elsewhere"));
		Properties info = run("action", "fetch_certs", "domains", "a.example");
		assertNotNull(info.get("ERROR"));
		assertFalse(jks.exists());
	}

	@Test
	public void domainKeysAreReusedUnlessDeleted() throws Exception {
		startCa(webInterface);
		assertNull(run("action", "fetch_certs", "domains", "a.example").get("ERROR"));
		byte[] first = domainKey();

		// A second fetch keeps domain.key byte for byte.
		assertNull(run("action", "fetch_certs", "domains", "a.example").get("ERROR"));
		assertArrayEquals(first, domainKey());

		// With delete_domain_keys the key pair is made anew, and the keystore's key then has the
		// same encoded bytes as the new domain.key.
		assertNull(run("action", "fetch_certs", "domains", "a.example", "delete_domain_keys", "true").get("ERROR"));
		assertFalse(Arrays.equals(first, domainKey()));
		assertArrayEquals(domainKey(), keystore().getKey("a.example", "key secret".toCharArray()).getEncoded());
	}

	@Test
	public void mainFetchesWithItsBuiltInSettings() throws Exception {
		// The assertions below expect main to write this keystore with the password "password".
		// The test creates both folders, removes any old keystore and serves challenges from that
		// WebInterface folder.
		File keystore = new File("/Users/exampleuser/crushftp/cert_or_keys/domain.jks");
		File challenges = new File("/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/");
		keystore.getParentFile().mkdirs();
		challenges.mkdirs();
		keystore.delete();
		startCa(challenges);
		// An empty settings set, so nothing saved by an earlier run is handed in.
		plugin.setSettings(new Properties());

		Start.main(new String[] { "a.example" });

		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, "password".toCharArray());
		}
		// The keystore must hold exactly one alias, the domain passed to main.
		List<String> aliases = Collections.list(store.aliases());
		assertEquals(List.of("a.example"), aliases);
		assertNotNull(store.getKey("a.example", "password".toCharArray()));
	}
}
