/*
 * Obtains certificates from the Let's Encrypt ACME v1 endpoint for a list of domain names and
 * saves them into a JKS keystore, and can also revoke certificates held in such a keystore.
 * fetchCertificate sets up the account key pair and then runs newRegistration, accept_agreement,
 * new_authorization and challenge in that order. It then builds a CSR from a shared domain key
 * pair, submits it through requestCertificate and downloadCertificate, and writes a new keystore.
 * Every step reads and writes the single static Properties object data, which holds the settings
 * as well as the server values handed from one step to the next: registration location, terms
 * link, challenge token and challenge URI. Each signed request fetches a fresh nonce through
 * getNonce and signs an RS256 JWS with the account key.
 */
package LetsEncrypt;

import com.crushftp.client.Common;
import com.crushftp.client.File_S;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertParser;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Start {
	
	/**
	 * RSA modulus length in bits, used for both the account key pair and the domain key pair.
	 */
	private static final int KEY_SIZE = 2048;
	/**
	 * Connect and read timeout in milliseconds applied to the ACME connections, so 10000 is ten
	 * seconds.
	 */
	private static final int TIMEOUT = 10000;
	private static final String V01 = "https://acme-v01.api.letsencrypt.org/";
	private static final String STAGING = "https://acme-staging.api.letsencrypt.org/";
	/**
	 * Shared by every instance and every static method, so setSettings or run in one caller
	 * changes what all later calls see; it also carries protocol state such as challenge_token
	 * between the steps of a fetch.
	 */
	private static Properties data = new Properties();
	/**
	 * Copied into the settings by getDefaults, getSettings and run so callers can read which
	 * version produced them.
	 */
	private static String version = "1.0.8";
	
	/**
	 * Stand-alone entry point that fills data with fixed sample settings and treats the
	 * command-line arguments as the domain list. Exceptions are passed to msg, which logs nothing
	 * here because debug is set to false.
	 */
	public static void main(String[] args) throws Exception {
	
		try {
			
		
			data.put("key_pass", "password");
			data.put("keystore_pass", "password");
			data.put("keystore_path", "/Users/exampleuser/crushftp/cert_or_keys/domain.jks");
			data.put("challenge_path", "/Users/exampleuser/workspace/CrushFTP8/CrushFTP Files/WebInterface/");
			data.put("cacert_key", "changeit");
			data.put("commonName", "");
			data.put("organisationUnit", "organisationUnit");
			data.put("locality", "");
			data.put("state", "");
			data.put("countryCode", "");
			data.put("email", "");
			data.put("validity", "365");
			data.put("debug", "false");
			// With staging set to true, getBaseUrl chooses the staging endpoint, or the
			// acme.staging system property if that is set.
			data.put("staging", "true");
			data.put("version", version);
			
			try{
				
				fetchCertificate(args);
				
			}catch (Exception e) {
				msg(e);
			}
			
			
		}catch (Exception e) {
			msg(e);
		}
		
		
		
		
	}
	
	/**
	 * Returns a fresh template naming every setting key that fetchCertificate and its helpers
	 * read. All entries are empty strings except debug, staging and version. The
	 * delete_account_keys and delete_domain_keys keys are absent, and fetchCertificate treats
	 * their absence as false.
	 */
	public  Properties getDefaults(){
		Properties p = new Properties();
		p.put("key_pass", "");
		p.put("keystore_pass", "");
		p.put("keystore_path", "");
		p.put("challenge_path", "");
		p.put("cacert_key", "");
		p.put("commonName", "");
		p.put("organisationUnit", "");
		p.put("locality", "");
		p.put("state", "");
		p.put("countryCode", "");
		p.put("email", "");
		p.put("validity", "");
		p.put("debug", "false");
		p.put("staging", "true");
		p.put("version", version);
		return p;
	}
	

	
	/**
	 * Replaces the shared static settings object itself rather than copying entries into it, so
	 * later changes a caller makes to p are also seen here.
	 */
	public void setSettings(Properties p) throws Exception{
		data = p;
	}
	
	
	/**
	 * Stamps the current version into the shared settings before returning the same object, not a
	 * copy.
	 */
	public Properties getSettings(){
		data.put("version", version);
		return data;
	}
	
	
	/**
	 * Dispatches on info's action, but only when enabled is exactly "true". fetch_certs copies the
	 * caller's fields into data and runs fetchCertificate. revoke_certs loads the keystore and
	 * revokes each listed alias. On failure, the exception is stored under ERROR. STATUS is
	 * written after the catch, so a failed run carries both ERROR and STATUS. The method always
	 * returns null.
	 */
	public Object run(Properties info){
		
		if(info.getProperty("enabled", "false").equals("true")){
			String action = info.getProperty("action", "");
			if(action.equals("fetch_certs")){
					try {
					
					// The domains property is required: a missing value throws
					// NullPointerException, which lands in the catch. A value such as
					// "a.example,b.example" gives two entries, and spaces around the commas are
					// kept.
					String[] domains = info.getProperty("domains").trim().split(",");
					
					data.put("key_pass", info.getProperty("key_pass", ""));
					data.put("keystore_pass",info.getProperty("keystore_pass",""));
					
					// Plus signs become spaces before URL-decoding. An existing directory at the
					// decoded path is rejected because the keystore is later written to this path
					// as a file.
					if(new File_S(Common.url_decode(info.getProperty("keystore_path", "").replace('+', ' '))).exists() &&
							new File_S(Common.url_decode(info.getProperty("keystore_path", "").replace('+', ' '))).isDirectory()
							){
						throw new Exception("Keystore path: The jks file was not specified!");
					}
					data.put("keystore_path",Common.url_decode(info.getProperty("keystore_path", "").replace('+', ' '))); 
					
					// The challenge folder comes from the crushftp.prefs system property rather
					// than from info. Its parent folder, through getKeysPath, also holds the
					// account and domain key files.
					data.put("challenge_path", System.getProperty("crushftp.prefs" )+"WebInterface/"); 
					
					data.put("cacert_key", info.getProperty("cacert_key",""));
					data.put("commonName", info.getProperty("commonName", ""));
					data.put("organisationUnit", info.getProperty("organisationUnit", ""));
					data.put("locality", info.getProperty("locality", ""));
					data.put("state", info.getProperty("state", ""));
					data.put("countryCode", info.getProperty("countryCode", ""));
					data.put("email", info.getProperty("email", ""));
					data.put("validity", info.getProperty("validity", "365"));
					data.put("debug", info.getProperty("debug", "false"));
					data.put("staging", info.getProperty("staging", "true"));
					data.put("delete_account_keys", info.getProperty("delete_account_keys", "false"));
					data.put("delete_domain_keys", info.getProperty("delete_domain_keys", "false"));
					data.put("version", version);
					
					fetchCertificate(domains);
					
					
				}catch (Exception e) {
					msg(e);
					info.put("ERROR", e);
					
				}
				info.put("STATUS", "Success");
			}
			
		if(action.equals("revoke_certs"))
		{
			try{
				
				data.put("keystore_pass",info.getProperty("keystore_pass",""));
				data.put("keystore_path", Common.url_decode(info.getProperty("keystore_path", "").replace('+', ' '))); //jks
				data.put("revoke_reason",Common.url_decode(info.getProperty("revoke_reason", "CrushFTP plugin -> Revoke ").replace('+', ' ')));

				KeyStore jks = KeyStore.getInstance("JKS");
				// The stored password is passed through Common.encryptDecrypt with false before it
				// opens the keystore. fetchCertificate does the same with keystore_pass when it
				// writes the file.
				String keystore_pass = Common.encryptDecrypt(data.getProperty("keystore_pass",""),false);
				try (FileInputStream fis = new FileInputStream(new File_S(data.getProperty("keystore_path", "")))) {
					jks.load(fis, keystore_pass.toCharArray());
				}
				Enumeration keys = jks.aliases(); 
				
				
				String[] domains = info.getProperty("domains").trim().split(",");
				
				KeyPair accountKeyPair = null;
				// Both account key files must exist for the pair to load. Otherwise accountKeyPair
				// stays null when it is handed to revokeCert.
				if(new File_S(getKeysPath() + "account.key").exists() && new File_S(getKeysPath() + "account.pub").exists())
				{
					accountKeyPair = loadKeyPair(new File_S(getKeysPath() + "account.pub"), new File_S(getKeysPath() + "account.key"));
				}
				
				// Walks the alias enumeration to its end without keeping any value. The aliases
				// actually revoked come from the domains list.
				while(keys.hasMoreElements())
				{
					keys.nextElement().toString();
				}
				
				for(int x=0;x < domains.length; x++)
				{	
					// Each domain name is used directly as the keystore alias, matching how
					// fetchCertificate stores the entries.
					Certificate cert = jks.getCertificate(domains[x]);
					
					revokeCert(cert ,accountKeyPair, domains[x]);	
				}
			}
			catch (Exception e) {
				msg(e);
				info.put("ERROR", e);
				
			}
			
			
			info.put("STATUS", "Success");
		}
			
		}
		return null;
	
	}
	
	
	/**
	 * Posts a JWS-signed revoke-cert request carrying the base64url DER of cert, signed with the
	 * account key. A 2xx reply only logs the result; any other status is raised as an exception.
	 * alias is used only in the log text.
	 */
	private void revokeCert(Certificate cert, KeyPair accountKeyPair, String alias) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, CertificateEncodingException, Exception, JoseException, UnsupportedEncodingException{
		
		HttpURLConnection conn = (HttpURLConnection) new URI(getBaseUrl() + "acme/revoke-cert").toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setDoOutput(true);
		
		
		
		//Revoke data
		JSONObject claim = new JSONObject();
        claim.put("resource", "revoke-cert");
        claim.put("certificate",Base64Url.encode(cert.getEncoded()));
        
        // Set JWS headers
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString()); 
        
        
        // The nonce is fetched by a HEAD request to the same revoke URL just before signing, so
        // each request carries one newly issued nonce.
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/revoke-cert"));
        // Embedding the public JWK in the protected header lets the server identify the account by
        // key alone, without a registration URI.
        jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(accountKeyPair.getPublic()));
       
        
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(accountKeyPair.getPrivate());
        
        
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        
        
        
        
        conn.connect();
         
        OutputStream out = conn.getOutputStream();
     
        out.write(outputData);
     
        out.close();
        
        // Any status outside 200 to 299 counts as failure.
        if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
			throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
		} else {
			msg("Revoke  Certificate : " + alias + " Result : " + conn.getResponseCode() + conn.getResponseMessage());
		}
        
     	conn.disconnect();
     	
	
	}

	
	
	
	
	
	/**
	 * Runs the whole issuance flow for domains against the endpoint chosen by getBaseUrl. The
	 * steps are account keys, registration and agreement, per-domain authorization with an http-01
	 * challenge, domain keys, CSR, issuance and keystore write. Registration errors and per-domain
	 * challenge errors are logged and skipped, so issuance is still attempted afterwards. Errors
	 * from the CSR step onwards propagate to the caller.
	 */
	public static void fetchCertificate(String[] domains) throws Exception {
		
		// Registers Bouncy Castle so that generateCert can ask for the "BC" provider by name.
		// Adding it again on a later call leaves the existing registration in place.
		Security.addProvider(new BouncyCastleProvider());
		KeyPair accountKeyPair = null;
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		
		// An existing pair is reused only when both files exist and delete_account_keys is exactly
		// "false". Any other flag value deletes and regenerates the pair. If either file is
		// missing, a new pair is generated and written over both files.
		if(new File_S(getKeysPath() + "account.key").exists() && new File_S(getKeysPath() + "account.pub").exists())
		{
			if(data.getProperty("delete_account_keys","false").equals("false") ){
				accountKeyPair = loadKeyPair(new File_S(getKeysPath() + "account.pub"), new File_S(getKeysPath() + "account.key"));
			}else{
				//Delete account pub and key
				new File_S(getKeysPath() + "account.pub").delete();
				new File_S(getKeysPath() + "account.key").delete();
				keyGen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
				accountKeyPair = keyGen.generateKeyPair();
				writeKeyPair(accountKeyPair, getKeysPath(), "account");
			}
		}
		else
		{
			keyGen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
			accountKeyPair = keyGen.generateKeyPair();
			writeKeyPair(accountKeyPair, getKeysPath(), "account");
		}
		
		try
		{
			// accept_agreement posts to the new-reg_location that newRegistration stores, so the
			// order matters. Both share one try, so a registration failure skips the agreement as
			// well.
			newRegistration(accountKeyPair);
			accept_agreement(accountKeyPair);
		}
		catch(Exception e)
		{
			msg(e);
		}
		
		for(int x=0;x < domains.length; x++)
		{
				try {
					// new_authorization stores challenge_token and challenge_uri in data, and
					// challenge reads them next, so these two calls must stay paired for each
					// domain. new_authorization also reads terms-of-service, which only the
					// registration calls set.
					new_authorization(domains[x], accountKeyPair);
					challenge(accountKeyPair);
					try
					{
						// Removes the token file once validation has been attempted, so the served
						// folder does not keep old tokens.
						if(new File_S(data.getProperty("challenge_path", "") + data.getProperty("challenge_token")).exists() )
						{
							new File_S(data.getProperty("challenge_path", "") + data.getProperty("challenge_token")).delete();
						}				
					}
					catch(Exception e)
					{
						msg(e);
					}
		
				}catch (Exception e) {
					msg("Domain : " + domains[x] + " failed on authorization and challeange.");
					msg(e);
				}
		}
		
		// Generate a KeyPair
		KeyPairGenerator domainKeyGen = KeyPairGenerator.getInstance("RSA");
		domainKeyGen.initialize(KEY_SIZE, SecureRandom.getInstance("SHA1PRNG"));
		KeyPair domainKeyPair = null;
		
		// The same reuse rule as for the account keys applies here through delete_domain_keys. One
		// domain key pair serves every domain, and it is the key the CSR and the keystore entries
		// use.
		if(new File_S(getKeysPath() + "domain.key").exists() && new File_S(getKeysPath() + "domain.pub").exists())
		{
			
			if(data.getProperty("delete_domain_keys","false").equals("false") ){
				domainKeyPair = loadKeyPair(new File_S(getKeysPath() + "domain.pub"), new File_S(getKeysPath() + "domain.key"));
			}else{
				//Delete domain pub and key
				new File_S(getKeysPath() + "domain.key").delete();
				new File_S(getKeysPath() + "domain.pub").delete();
				
				domainKeyPair = domainKeyGen.generateKeyPair();
				writeKeyPair(domainKeyPair, getKeysPath(), "domain");
			}
			
		}
		else
		{
			domainKeyPair = domainKeyGen.generateKeyPair();
			writeKeyPair(domainKeyPair, getKeysPath(), "domain");
		}
		
		// Each domain becomes a DNS entry in a single subjectAltName, so one issued certificate
		// covers the whole list.
		GeneralName[] gns = new GeneralName[domains.length];
		Certificate[] certChain = new Certificate[domains.length];
		for(int x=0;x < domains.length; x++)
		{
			gns[x] = new GeneralName(GeneralName.dNSName, domains[x]);
			// Arguments bind to generateCert's parameters by position, so the domain becomes the
			// CN and each following setting fills the next parameter. A validity value that is not
			// a number throws NumberFormatException here.
			Certificate cert = generateCert(		
				domains[x], 
				data.getProperty("commonName",""), 
				data.getProperty("organisationUnit",""), 
				data.getProperty("locality",""), 
				data.getProperty("state",""), 
				data.getProperty("countryCode",""), 
				data.getProperty("email",""), 
				Integer.parseInt(data.getProperty("validity","")), 
				domainKeyPair.getPublic(), 
				domainKeyPair.getPrivate(),
				"SHA1WITHRSA"
			);
			// These self-signed certificates give setKeyEntry a chain whose public key matches the
			// domain private key. addReply later replaces that chain with the issued certificates.
			certChain[x] = cert;
		}
		GeneralNames subjectAltName = new GeneralNames(gns);
		
		// The CSR subject is an empty X500Name. The names being requested travel only in the
		// subjectAltName extension request, and the CSR is signed with the domain private key.
		PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(new X500NameBuilder(X500Name.getDefaultStyle()).build(), domainKeyPair.getPublic());
		ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
		extensionsGenerator.addExtension(Extension.subjectAlternativeName, false, subjectAltName);
		p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
		JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
		ContentSigner signer = csBuilder.build(domainKeyPair.getPrivate());
		PKCS10CertificationRequest csr = p10Builder.build(signer);
		
		
		
		// Request a signed certificate
		String cert_uri = requestCertificate(accountKeyPair, csr);
		// The certificate URL comes from the Location header returned by requestCertificate.
		X509Certificate cert = downloadCertificate(cert_uri);
		String caIntermediateCertificateURL = getCACertificateURL(cert);
		X509Certificate caIntermediateCertificate = null;
		// When the issued certificate names no caIssuers URL, or fetching from it fails,
		// caIntermediateCertificate stays null and addReply stores a chain holding only the issued
		// certificate.
		if(caIntermediateCertificateURL != null) {
			try (InputStream is = new URL(caIntermediateCertificateURL).openStream()) {
				X509CertParser certParser = new X509CertParser();
				certParser.engineInit( is );
				caIntermediateCertificate = (X509Certificate) certParser.engineRead();
			} catch (Exception e) {
					msg(e);
			}
			
		
		}else {
			msg("Could not found intermidiate cert url!");
		}
		
		KeyStore jks = KeyStore.getInstance("JKS");
		// Loading with null creates an empty keystore, so the file written below holds only the
		// entries for this run's domains and replaces whatever the file held before.
		jks.load(null, null);
		String key_pass = Common.encryptDecrypt(data.getProperty("key_pass",""),false);
		for(int x=0;x < domains.length; x++)
		{
			// setKeyEntry must come first: addReply reads the private key back from this alias
			// using the same key_pass, and then overwrites the entry with the new chain.
			jks.setKeyEntry(domains[x],domainKeyPair.getPrivate(), key_pass.toCharArray(), certChain);
			addReply(jks, cert, domains[x], key_pass, caIntermediateCertificate);
		}		
		
		String keystore_pass = Common.encryptDecrypt(data.getProperty("keystore_pass",""),false);
		try (FileOutputStream fos = new FileOutputStream(new File_S(data.getProperty("keystore_path", "")))) {
			jks.store(fos, keystore_pass.toCharArray());
		}
		
	}
	
	/**
	 * GETs cert_uri and parses the body as one X.509 certificate through the standard
	 * CertificateFactory. Any status outside 200 to 299 is raised as an exception.
	 */
	private static X509Certificate downloadCertificate(String cert_uri) throws Exception{
		
		HttpURLConnection conn = (HttpURLConnection) new URI(cert_uri).toURL().openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setDoOutput(false);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
			throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
		} else {
			msg("Download Certificate : " + conn.getResponseCode() + conn.getResponseMessage()); 
			X509Certificate cert = (X509Certificate) cf.generateCertificate(conn.getInputStream());
			conn.disconnect();
			return cert;
		}
		
	}
	
	
	/**
	 * Posts the base64url DER of csr as a new-cert request signed with the account key. It returns
	 * the Location header of a 2xx reply, which is the URL downloadCertificate fetches. Any other
	 * status throws.
	 */
	private static String requestCertificate(KeyPair userKeyPair, PKCS10CertificationRequest csr) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, Exception, JoseException, UnsupportedEncodingException {
		
		String cert_uri = "";
		HttpURLConnection conn = (HttpURLConnection) new URI(getBaseUrl() + "acme/new-cert").toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setDoOutput(true);
		
		
		JSONObject claim = new JSONObject();
        claim.put("resource", "new-cert");
        claim.put("csr",Base64Url.encode(csr.getEncoded()));
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString()); 
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-cert"));
        jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        conn.connect();
         
        OutputStream out = conn.getOutputStream();

        out.write(outputData);

        out.close();
  
       if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
    	   throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
       } else {
    	   msg("Request Certificate : " + conn.getResponseCode() + conn.getResponseMessage()); 
  		   cert_uri =  conn.getHeaderField("Location");
       }
       
       conn.disconnect();
       return cert_uri;
	}
	
	
	/**
	 * Answers the http-01 challenge whose token and URI new_authorization stored in data. It
	 * writes the key authorization to a file named after the token in challenge_path, tells the
	 * server to validate it, and then polls the challenge URI. Polling stops when the returned
	 * status is "valid" or after 10 attempts 3 seconds apart, so it waits at most about 30
	 * seconds. A poll that returns another status only leads to the next attempt.
	 */
	private static void challenge(KeyPair userKeyPair) throws JoseException, NoSuchAlgorithmException, UnsupportedEncodingException, FileNotFoundException, IOException, MalformedURLException, URISyntaxException, ProtocolException, Exception, InterruptedException {
		// Write the key authorization to the token file
       JsonWebKey jwk = JsonWebKey.Factory.newJwk(userKeyPair.getPublic());
       MessageDigest md = MessageDigest.getInstance("SHA-256");
       // This is the RFC 7638 JWK thumbprint. The TreeMap sorts the public members (for RSA: e,
       // kty, n) into lexicographic order before serialising, and the SHA-256 of that JSON becomes
       // the second half of the key authorization.
       md.update(JSONValue.toJSONString(new TreeMap<String, Object>(jwk.toParams(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))).getBytes("UTF-8"));
   	 			
       RandomAccessFile raf = new RandomAccessFile(data.getProperty("challenge_path", "") + data.getProperty("challenge_token"), "rw");
       // Truncating first makes sure no bytes from an older, longer file with the same name remain
       // after the new content.
       raf.setLength(0);
       // The file content is token + "." + base64url(thumbprint), so token "abc" gives
       // "abc.<digest>". getBytes uses the platform default charset, which leaves these ASCII
       // characters unchanged.
       raf.write((data.getProperty("challenge_token") + "." + Base64Url.encode(md.digest())).getBytes());
       raf.close();
       
       //SIGN AND POST    
       HttpURLConnection conn = (HttpURLConnection) new URI(data.getProperty("challenge_uri")).toURL().openConnection();
       conn.setConnectTimeout(TIMEOUT);
       conn.setReadTimeout(TIMEOUT);
       conn.setUseCaches(false);
       conn.setRequestProperty("User-Agent", "acme4j");
       conn.setRequestMethod("POST");
       conn.setRequestProperty("Accept", "application/json");
       conn.setRequestProperty("Accept-Charset", "utf-8");
       conn.setRequestProperty("Content-Type", "application/json");
       conn.setDoOutput(true);
       
       JSONObject claim = new JSONObject();
       claim.put("resource", "challenge");
       JsonWebSignature jws = new JsonWebSignature();
       jws.setPayload(claim.toString()); 
       jws.getHeaders().setObjectHeaderValue("nonce", getNonce(data.getProperty("challenge_uri")));
       jws.getHeaders().setJwkHeaderValue("jwk", PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic()));
       jws.setAlgorithmHeaderValue("RS256");
       jws.setKey(userKeyPair.getPrivate());
       byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
       conn.connect();
        
       OutputStream out = conn.getOutputStream();
    
       out.write(outputData);
    
       out.close();
       
       if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
    	   throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
       } else {
    	   msg("Challenge : " + conn.getResponseCode() + conn.getResponseMessage());
    	   consumeResponse(conn.getInputStream());
       }
       
       conn.disconnect();
       int attempts = 0;
       while(data.getProperty("challenge_status", "").equals("") && attempts < 10) {
    	   Thread.sleep(3000);
    	   attempts++;
    	   HttpURLConnection pollConn = (HttpURLConnection) new URI(data.getProperty("challenge_uri")).toURL().openConnection();
           pollConn.setConnectTimeout(TIMEOUT);
           pollConn.setReadTimeout(TIMEOUT);
           pollConn.setUseCaches(false);
           pollConn.setRequestProperty("User-Agent", "acme4j");
           pollConn.setRequestMethod("GET");
           pollConn.setRequestProperty("Accept-Charset", "utf-8");
           pollConn.setDoOutput(false);
           pollConn.connect();
           if (pollConn.getResponseCode() < 200 || pollConn.getResponseCode() > 299) {
        	   throw new Exception(pollConn.getResponseCode() + pollConn.getResponseMessage() + consumeResponse(pollConn.getInputStream()));
           } else {
        	   msg("Challenge validation : " + pollConn.getResponseCode() + pollConn.getResponseMessage()); 
        	   String challenge_result = consumeResponse(pollConn.getInputStream());
        	   JSONObject jo = (JSONObject) JSONValue.parse(challenge_result);
        	   pollConn.disconnect();
        	   // A reply without a status field makes jo.get return null, and calling equals on it
        	   // throws NullPointerException, which ends the challenge with an exception.
        	   if(jo.get("status").equals("valid")) {
        		 break;
        	   }
           }
       }
       	
	}
	
	
	/**
	 * Posts a new-authz request for a single dns identifier, together with the agreement URL,
	 * signed with the account key. From the returned challenges array it copies the token and uri
	 * of the http-01 entry into data. If several entries have that type, the last one wins. If
	 * there is none, data keeps whatever token and URI an earlier domain left there.
	 */
	private static void new_authorization(String domain, KeyPair userKeyPair) throws IOException, MalformedURLException, URISyntaxException, ProtocolException, JoseException, Exception, UnsupportedEncodingException {
        
		HttpURLConnection conn = (HttpURLConnection) new URI(getBaseUrl() + "acme/new-authz").toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setDoOutput(true); // POST method.
        JSONObject claim = new JSONObject();
        // terms-of-service holds a Link header such as "<URL>;rel=\"terms-of-service\"". The
        // substring from index 1 up to the first ">" removes the angle brackets and leaves just
        // URL. A missing header makes this line throw.
        claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
        JSONObject identifier = new JSONObject();
        identifier.put("type", "dns");
    	identifier.put("value", domain);
    	claim.put("identifier", identifier);
    	claim.put("resource", "new-authz");
         
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        
        
        
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claim.toString()); 
         
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-authz"));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        
        
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");

        
        
        
        
        conn.connect();
         
        OutputStream out = conn.getOutputStream();
     
        out.write(outputData);
     
        out.close();
        
        if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
			throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
		} else {
			msg("New Authorization : " + conn.getResponseCode() + conn.getResponseMessage());
			String result = consumeResponse(conn.getInputStream());
			conn.disconnect();
			JSONObject resjo = (JSONObject) JSONValue.parse(result);
			Object obj = resjo.get("challenges");
			if(obj instanceof JSONArray) {
				JSONArray ja = (JSONArray) obj;
				for (int x=0; x<ja.size(); x++) {    
	                obj = ja.get(x);
	                if(obj instanceof JSONObject) {
	                	JSONObject jo = (JSONObject) obj;
	                	// An entry without a type field makes jo.get return null, and calling
	                	// equals on it throws NullPointerException.
	                	if(jo.get("type").equals("http-01")) {
	                		data.put("challenge_token", jo.get("token"));
	                		data.put("challenge_uri",jo.get("uri"));
	                	}
	                }            
				} 
			}
		}
    	
	}
	
	
	/**
	 * Posts the agreement URL to the registration URI that newRegistration stored, using a reg
	 * resource signed with the account key. A 2xx reply replaces terms-of-service with this
	 * response's Link header, which new_authorization later parses.
	 */
	private static void accept_agreement(KeyPair userKeyPair) throws Exception {
		
		HttpURLConnection conn = (HttpURLConnection) new URI(data.getProperty("new-reg_location")).toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
        
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        JsonWebSignature jws = new JsonWebSignature();
        JSONObject claim = new JSONObject();
        claim.put("agreement", data.getProperty("terms-of-service").substring(1, data.getProperty("terms-of-service").indexOf(">")));
        claim.put("resource", "reg");
        jws.setPayload(claim.toString()); 
         
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(data.getProperty("new-reg_location")));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
        conn.connect();
         
        OutputStream out = conn.getOutputStream();
     
        out.write(outputData);
     
        out.close();
  
        if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
			throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
		} else {
			msg("Accept Agreement : " + conn.getResponseCode() + conn.getResponseMessage());
			data.put("terms-of-service", conn.getHeaderField("Link"));
			data.put("nonce",conn.getHeaderField("Replay-Nonce"));
		}
		
		conn.disconnect();
		
		
		
	}
	
	
	/**
	 * Posts an empty new-reg request signed with the account key. On a 2xx reply it stores the
	 * Location (registration URI), Link (terms) and Replay-Nonce headers in data for
	 * accept_agreement and new_authorization. Any other status throws, and fetchCertificate logs
	 * the exception and skips the agreement step.
	 */
	private static void newRegistration(KeyPair userKeyPair) throws Exception {
		
		HttpURLConnection conn = (HttpURLConnection) new URI(getBaseUrl() + "acme/new-reg").toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setRequestProperty("Content-Type", "application/json");
       
        conn.setDoOutput(true); // POST method.
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(userKeyPair.getPublic());
        JsonWebSignature jws = new JsonWebSignature();
        JSONObject claim = new JSONObject();
        claim.put("resource", "new-reg");
        jws.setPayload(claim.toString()); 
         
        jws.getHeaders().setObjectHeaderValue("nonce", getNonce(getBaseUrl() + "acme/new-reg"));
        jws.getHeaders().setJwkHeaderValue("jwk", jwk);
        jws.setAlgorithmHeaderValue("RS256");
        jws.setKey(userKeyPair.getPrivate());
        byte[] outputData = jws.getCompactSerialization().getBytes("utf-8");
        
        // Fixed-length mode sends a Content-Length header equal to the byte count of the
        // serialized JWS, and must be set before connect.
        conn.setFixedLengthStreamingMode(outputData.length);	
       
		conn.connect(); 
        
        OutputStream out = conn.getOutputStream();
     
        out.write(outputData);
     
        out.close();
      
     
        
        if (conn.getResponseCode() < 200 || conn.getResponseCode() > 299) {
        	throw new Exception(conn.getResponseCode() + conn.getResponseMessage() + consumeResponse(conn.getInputStream()));
		} else {
			msg("New Registration : " + conn.getResponseCode() + conn.getResponseMessage());
			data.put("new-reg_location", conn.getHeaderField("Location"));
			data.put("terms-of-service", conn.getHeaderField("Link"));
			// The stored nonce is not what signs later requests; every signed call fetches its own
			// nonce through getNonce.
			data.put("nonce",conn.getHeaderField("Replay-Nonce"));	
		}
      
        conn.disconnect();
	
	}
	
	
	/**
	 * Sends a HEAD request to url and returns the trimmed Replay-Nonce header. The status is read
	 * first so that the response headers are available. If the header is absent, getHeaderField
	 * returns null and trim throws NullPointerException.
	 */
	private static String getNonce(String url) throws Exception {
		String nonce = "";
		HttpURLConnection conn = (HttpURLConnection) new URI(url).toURL().openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", "acme4j");
		conn.setRequestMethod("HEAD");
		conn.setRequestProperty("Accept-Charset", "utf-8");
		conn.setDoOutput(false);
		conn.connect();
		
		conn.getResponseCode();
		conn.getResponseMessage();
		nonce = conn.getHeaderField("Replay-Nonce");
		conn.disconnect();

		return nonce.trim();
	}
	
	/**
	 * Replaces the certificate chain of the key entry at private_alias with ca_reply followed by
	 * caIntermediateCertificate when it is not null. It reads the existing private key back with
	 * key_pass and stores it again, so the alias must already hold a key entry protected by that
	 * same password.
	 */
	public static void addReply(KeyStore jks, X509Certificate ca_reply, String private_alias, String key_pass, X509Certificate caIntermediateCertificate) throws Exception {
        Vector trusted_certs_used = new Vector();
        trusted_certs_used.addElement(ca_reply);
        if(caIntermediateCertificate!=null)
        	trusted_certs_used.addElement(caIntermediateCertificate);
     
        X509Certificate[] certs = new X509Certificate[trusted_certs_used.size()];
        for(int x=0;x<trusted_certs_used.size();x++)
        {
            certs[x]=(X509Certificate)trusted_certs_used.elementAt(x);
        }
        
        jks.setKeyEntry(private_alias, jks.getKey(private_alias, key_pass.toCharArray()), key_pass.toCharArray(), certs);
    }
	
	/**
	 * Finds the URL of the issuing CA's certificate in the authority information access extension.
	 * getExtensionValue returns the extension wrapped in a DER OCTET STRING, so that wrapper is
	 * removed before the AIA sequence is parsed. The method returns the first access description
	 * whose method is caIssuers, or null if there is none.
	 */
	public static String getCACertificateURL(X509Certificate certificate) throws IOException {
		byte[] bOctets = ((ASN1OctetString)ASN1Primitive.fromByteArray(certificate.getExtensionValue( Extension.authorityInfoAccess.getId()))).getOctets();
		AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(ASN1Sequence.fromByteArray(bOctets));
		for(int x = 0; x < access.getAccessDescriptions().length; x++) {
			AccessDescription ad = access.getAccessDescriptions()[x];
			if(ad.getAccessMethod().equals(X509ObjectIdentifiers.id_ad_caIssuers)) {
				return ad.getAccessLocation().getName().toString();
			}
		}
		
	return null;	
	}
	
	/**
	 * Builds a self-signed X.509 v1 certificate, with the same distinguished name as issuer and
	 * subject, signed by privateKey with sig_alg through the Bouncy Castle provider. The serial
	 * number is the current epoch time in seconds. The certificate is valid from now for iValidity
	 * days. The distinguished name string is built in the order OU, O, L, ST, C, EMAILADDRESS, CN,
	 * and the OU, O and L values are wrapped in double quotes.
	 */
	public static X509Certificate generateCert(String sCommonName, String sOrganisationUnit, 
			String sOrganisation, String sLocality, String sState, String sCountryCode, String sEmailAddress, int iValidity, 
			PublicKey publicKey, PrivateKey privateKey, String sig_alg) throws Exception {

		String cn = "";
		
		cn += "  OU=\"" + sOrganisationUnit + "\"";
		cn += ", O=\"" + sOrganisation + "\"";
		cn += ", L=\"" + sLocality + "\"";
		cn += ", ST=" + sState;
		cn += ", C=" + sCountryCode;
		cn += ", EMAILADDRESS=" + sEmailAddress;
		cn += ", CN=" + sCommonName;
		
		// The cast to long comes before the multiplication because 365 * 24 * 60 * 60 * 1000 is
		// 31,536,000,000 ms, which overflows int.
		X509v1CertificateBuilder certbuild = new X509v1CertificateBuilder(new X500Name(cn), new BigInteger(Long.toString(System.currentTimeMillis()/1000))
		, new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis() + ((long)iValidity) * 24 * 60 * 60 * 1000), new X500Name(cn), new SubjectPublicKeyInfo(ASN1Sequence.getInstance(publicKey.getEncoded())));
		
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(certbuild.build(new JcaContentSignerBuilder(sig_alg).setProvider("BC").build(privateKey)));
		
	}
	
	
	/**
	 * Extracts the CN part of a distinguished name, upper-casing the whole input first. "ou=x,
	 * cn=host.example, o=y" gives "CN=HOST.EXAMPLE", keeping the CN= prefix and cutting at the
	 * next comma. Input without "CN=" is returned upper-cased and whole.
	 */
	public static String findCN(String name) {
		name = name.toUpperCase();
		if(name.indexOf("CN=") < 0) {
			return name;
		}
		name = name.substring(name.indexOf("CN="));
		if(name.indexOf(",") >= 0) {
			name = name.substring(0, name.indexOf(","));
		}
		return name.trim();
	}
	

	// The key pairs are kept in the folder above the challenge folder, which the host serves to the web.
	private static String getKeysPath() {
		// With challenge_path "/a/b/WebInterface/", the parent is "/a/b" and the method returns
		// "/a/b/". The trailing slash lets writeKeyPair and the callers append file names
		// directly.
		return new File_S(data.getProperty("challenge_path", "")).getParent() + "/";
	}
	
	/**
	 * Only the exact string "true" selects staging, and in that case the acme.staging system
	 * property can override the staging URL. Any other value selects the production v01 endpoint.
	 */
	private static String getBaseUrl() {
		if(data.getProperty("staging","false").equals("true")) {
			return System.getProperty("acme.staging", STAGING);
		}else {
			return V01;
		}
	}
	
	
	/**
	 * Reads the stream fully into memory through Common.streamCopier and decodes it with the
	 * platform default charset.
	 */
	public static String consumeResponse(InputStream in) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Common.streamCopier(in, baos, false, true, true);
		return new String(baos.toByteArray());
	}
	
	
	/**
	 * Rebuilds an RSA key pair from the two files that writeKeyPair produces. The public file
	 * holds X.509 SubjectPublicKeyInfo DER and the private file holds PKCS#8 DER. Each buffer is
	 * sized from the file's length.
	 */
	public static KeyPair loadKeyPair(File_S pubKey, File_S privKey) throws Exception {
    	// Load the public key
        FileInputStream fis = new FileInputStream(pubKey);
        byte[] encodedPublicKey = new byte[(int) pubKey.length()];
        fis.read(encodedPublicKey);
        fis.close();

        // Load the private key
        fis = new FileInputStream(privKey);
        byte[] encodedPrivateKey = new byte[(int) privKey.length()];
        fis.read(encodedPrivateKey);
        fis.close();

        // Generate KeyPair.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

        return new KeyPair(publicKey, privateKey);
    }
	
	/**
	 * Writes name.pub (X.509 encoded public key) and name.key (PKCS#8 encoded private key) under
	 * path, which must end with a separator because the file names are appended directly. Any
	 * failure is logged and then rethrown to the caller.
	 */
	public static void writeKeyPair(KeyPair keypair,String path,String name) throws IOException {
	        try{
	            // Store Public Key.
	            PrivateKey privateKey = keypair.getPrivate();
	            PublicKey publicKey = keypair.getPublic();

	            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
	            FileOutputStream fos = new FileOutputStream(path+ name+".pub");
	            fos.write(x509EncodedKeySpec.getEncoded());
	            fos.close();
	            // Store Private Key.
	            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
	            fos = new FileOutputStream(path +name+".key");
	            fos.write(pkcs8EncodedKeySpec.getEncoded());
	            fos.close();
	        } catch (Exception e) {
	            msg(e);
	            throw e;
	        }
	}
	
	/**
	 * Logs with a "LetsEncrypt:" prefix only when the debug setting is exactly "true"; otherwise
	 * the message is dropped.
	 */
	public static void msg(String s){
		if(data.getProperty("debug","false").equals("true")) {
			Common.log("SERVER", 0, "LetsEncrypt:" + s);
		}
	}
	
	/**
	 * Logs the exception only when debug is exactly "true", so with debug off, failures that
	 * callers catch and pass here leave no trace in the log.
	 */
	public static void msg(Exception e){
		if(data.getProperty("debug","false").equals("true")) {
			Common.log("SERVER", 0, e);
		}	
	}
	
}
