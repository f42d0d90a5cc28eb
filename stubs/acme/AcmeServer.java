// Stand-in for the ACME (v1) certificate authority that the plug-in reaches at its staging address,
// which can't be reached here. It serves only what the plug-in calls, on loopback: nonces, registration
// and agreement, authorizations with HTTP-01 challenges (read from a webroot folder instead of over HTTP),
// certificates issued by its own CA key, and revocation.
package acme;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AcmeServer {

	private static final X500Name CA_NAME = new X500Name("CN=ACME stand-in CA");

	private final HttpServer server;
	private final String base;
	private final File webroot;
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final Set<String> nonces = new HashSet<>();
	private final Map<String, Integer> registrations = new HashMap<>(); // account thumbprint -> N
	private final Map<Integer, Object> agreements = new HashMap<>();
	private final List<Challenge> challenges = new ArrayList<>(); // index M
	private final Map<String, Set<String>> authorized = new HashMap<>(); // account -> domains
	private final Map<BigInteger, X509Certificate> issued = new HashMap<>();
	private final Map<BigInteger, String> owners = new HashMap<>();
	private final Set<BigInteger> revoked = new HashSet<>();

	private static class Challenge {
		String account, domain, token, status = "pending";
	}

	private static class Problem extends Exception {
		final int status;

		Problem(int status, String detail) {
			super(detail);
			this.status = status;
		}
	}

	/** Usage: AcmeServer PORT WEBROOT */
	public static void main(String[] args) throws Exception {
		AcmeServer ca = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("ACME stand-in CA at " + ca.baseUrl() + " reading challenges from " + ca.webroot);
	}

	/** Starts a CA on 127.0.0.1 (port 0: a free one) that reads HTTP-01 challenge files from webroot. */
	public static AcmeServer start(int port, String webroot) throws Exception {
		return new AcmeServer(port, webroot);
	}

	private AcmeServer(int port, String webroot) throws Exception {
		this.webroot = new File(webroot);
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		caKeys = gen.generateKeyPair();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 3650L * 86400000), CA_NAME,
				SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()));
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		caCert = sign(builder);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return base;
	}

	public synchronized boolean isRevoked(BigInteger serial) {
		return revoked.contains(serial);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			switch (ex.getRequestMethod()) {
			case "HEAD":
				reply(ex, 200, null, null);
				break;
			case "GET":
				get(ex, path);
				break;
			case "POST":
				post(ex, path);
				break;
			default:
				throw new Problem(405, "method not allowed");
			}
		} catch (Problem p) {
			JSONObject problem = new JSONObject();
			problem.put("detail", p.getMessage());
			reply(ex, p.status, null, problem);
		} catch (Exception e) {
			reply(ex, 500, null, null);
		}
	}

	private void get(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("acme/challenge/")) {
			reply(ex, 200, null, json(challenge(path)));
		} else if (path.startsWith("acme/cert/") && issued.containsKey(serial(path))) {
			reply(ex, 200, null, issued.get(serial(path)).getEncoded());
		} else if (path.equals("acme/issuer-cert")) {
			reply(ex, 200, null, caCert.getEncoded());
		} else {
			throw new Problem(404, "not found");
		}
	}

	private void post(HttpExchange ex, String path) throws Exception {
		String account;
		JSONObject payload;
		try {
			JsonWebSignature jws = new JsonWebSignature();
			jws.setCompactSerialization(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			PublicJsonWebKey jwk = jws.getJwkHeader();
			jws.setKey(jwk.getKey());
			if (!jws.verifySignature() || !nonces.remove(jws.getHeader("nonce"))) {
				throw new Problem(400, "bad signature or nonce");
			}
			account = jwk.calculateBase64urlEncodedThumbprint("SHA-256");
			payload = (JSONObject) JSONValue.parse(jws.getPayload());
		} catch (Problem p) {
			throw p;
		} catch (Exception e) {
			throw new Problem(400, "malformed request: " + e);
		}
		Integer registration = registrations.get(account);
		if (path.equals("acme/new-reg")) {
			if (registration != null) {
				ex.getResponseHeaders().set("Location", base + "acme/reg/" + registration);
				throw new Problem(409, "key already registered");
			}
			registration = registrations.size() + 1;
			registrations.put(account, registration);
			ex.getResponseHeaders().set("Location", base + "acme/reg/" + registration);
			reply(ex, 201, terms(), new JSONObject());
		} else if (path.startsWith("acme/reg/")) {
			if (registration == null || !path.equals("acme/reg/" + registration)) {
				throw new Problem(403, "not this account's registration");
			}
			agreements.put(registration, payload.get("agreement"));
			reply(ex, 202, terms(), new JSONObject());
		} else if (path.equals("acme/new-authz")) {
			if (registration == null || !terms().equals(agreements.get(registration))) {
				throw new Problem(403, "the terms of service are not agreed to");
			}
			Challenge c = new Challenge();
			c.account = account;
			c.domain = (String) ((JSONObject) payload.get("identifier")).get("value");
			byte[] token = new byte[32];
			random.nextBytes(token);
			c.token = Base64Url.encode(token);
			challenges.add(c);
			JSONObject authz = new JSONObject();
			authz.put("identifier", payload.get("identifier"));
			authz.put("status", "pending");
			JSONArray list = new JSONArray();
			list.add(json(c));
			authz.put("challenges", list);
			reply(ex, 201, null, authz);
		} else if (path.startsWith("acme/challenge/")) {
			Challenge c = challenge(path);
			if (!c.account.equals(account)) {
				throw new Problem(403, "not this account's challenge");
			}
			// Reads the key authorization from a file named by the token directly under the
			// webroot folder. An ACME CA instead fetches it over HTTP from
			// /.well-known/acme-challenge/ on the domain itself. The trimmed content must still
			// equal the token, a dot and the account key's SHA-256 thumbprint.
			File file = new File(webroot, c.token);
			boolean met = file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().equals(c.token + "." + account);
			c.status = met ? "valid" : "invalid";
			if (met) {
				authorized.computeIfAbsent(account, a -> new HashSet<>()).add(c.domain);
			}
			reply(ex, 202, null, json(c));
		} else if (path.equals("acme/new-cert")) {
			X509Certificate cert = issue(account, new PKCS10CertificationRequest(Base64Url.decode((String) payload.get("csr"))));
			ex.getResponseHeaders().set("Location", base + "acme/cert/" + cert.getSerialNumber().toString(16));
			reply(ex, 201, null, cert.getEncoded());
		} else if (path.equals("acme/revoke-cert")) {
			byte[] der = Base64Url.decode((String) payload.get("certificate"));
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			X509Certificate ours = issued.get(cert.getSerialNumber());
			if (ours == null || !Arrays.equals(ours.getEncoded(), der)) {
				throw new Problem(404, "no such certificate issued here");
			}
			// Only the account that got the certificate may revoke it here. An ACME CA also
			// accepts a request signed by the certificate's own key.
			if (!owners.get(cert.getSerialNumber()).equals(account)) {
				throw new Problem(403, "not this account's certificate");
			}
			revoked.add(cert.getSerialNumber());
			reply(ex, 200, null, null);
		} else {
			throw new Problem(404, "not found");
		}
	}

	private X509Certificate issue(String account, PKCS10CertificationRequest csr) throws Exception {
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
			throw new Problem(400, "bad CSR signature");
		}
		Attribute[] requests = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
		GeneralNames names = requests.length == 0 ? null
				: GeneralNames.fromExtensions(Extensions.getInstance(requests[0].getAttrValues().getObjectAt(0)), Extension.subjectAlternativeName);
		List<String> domains = new ArrayList<>();
		for (GeneralName name : names == null ? new GeneralName[0] : names.getNames()) {
			if (name.getTagNo() == GeneralName.dNSName) {
				domains.add(ASN1IA5String.getInstance(name.getName()).getString());
			}
		}
		if (domains.isEmpty()) {
			throw new Problem(400, "the CSR names no domain");
		}
		for (String domain : domains) {
			// Authorizations are kept in memory with no expiry, unlike an ACME CA's, which expire.
			// Any domain once validated for the account stays usable until the server stops.
			if (!authorized.getOrDefault(account, Set.of()).contains(domain)) {
				throw new Problem(403, "no valid authorization for " + domain);
			}
		}
		BigInteger serial = new BigInteger(64, random);
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA_NAME, serial, new Date(),
				new Date(System.currentTimeMillis() + 90L * 86400000), new X500Name("CN=" + domains.get(0)), csr.getSubjectPublicKeyInfo());
		builder.addExtension(Extension.subjectAlternativeName, false, names);
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(X509ObjectIdentifiers.id_ad_caIssuers,
				new GeneralName(GeneralName.uniformResourceIdentifier, base + "acme/issuer-cert")));
		X509Certificate cert = sign(builder);
		issued.put(serial, cert);
		owners.put(serial, account);
		return cert;
	}

	private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	private Challenge challenge(String path) throws Problem {
		try {
			return challenges.get(Integer.parseInt(path.substring("acme/challenge/".length())));
		} catch (RuntimeException e) {
			throw new Problem(404, "no such challenge");
		}
	}

	private BigInteger serial(String path) {
		try {
			return new BigInteger(path.substring("acme/cert/".length()), 16);
		} catch (NumberFormatException e) {
			return BigInteger.ZERO;
		}
	}

	private JSONObject json(Challenge c) {
		JSONObject o = new JSONObject();
		o.put("type", "http-01");
		o.put("uri", base + "acme/challenge/" + challenges.indexOf(c));
		o.put("token", c.token);
		o.put("status", c.status);
		return o;
	}

	private String terms() {
		return base + "terms";
	}

	/** Sends status with a fresh Replay-Nonce, the terms Link when given, and a JSON or DER body. */
	private void reply(HttpExchange ex, int status, String termsLink, Object body) throws IOException {
		byte[] nonce = new byte[16];
		random.nextBytes(nonce);
		String fresh = Base64Url.encode(nonce);
		nonces.add(fresh);
		ex.getResponseHeaders().set("Replay-Nonce", fresh);
		if (termsLink != null) {
			ex.getResponseHeaders().set("Link", "<" + termsLink + ">;rel=\"terms-of-service\"");
		}
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "application/pkix-cert" : "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
