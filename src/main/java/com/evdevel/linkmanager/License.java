package com.evdevel.linkmanager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import java.util.Base64;

/**
 * A licence as the licence server issues it: its fields and the server's signature over them.
 * A licence counts only when the signature verifies with the licence server's public key
 * (resource com/evdevel/linkmanager/license.pub, X.509, Base64). That key is the vendor's and is
 * not part of this build, so no licence verifies here; nothing in this class makes a key.
 */
public class License {
	public static final int EDITION_FREE = 0;
	public static final int EDITION_STANDARD = 1;
	public static final int EDITION_PROFESSIONAL = 2;
	public static final int EDITION_ENTERPRISE = 3;
	public static final int EDITION_TOP = 4;
	public static final int EDITION_SERVER = 5;

	public static final String TYPE_LICENSED = "licensed";
	public static final String TYPE_TRIAL = "trial";
	public static final String TYPE_EVALUATION = "evaluation";
	public static final String TYPE_FREE = "free";

	static final String PUBLIC_KEY_RESOURCE = "com/evdevel/linkmanager/license.pub";
	static final String[] SIGNED_FIELDS = { "id", "key", "edition", "type", "name", "email", "expires",
			"maintenance", "projects", "server" };

	private final Properties fields;
	private final boolean verified;

	private License(Properties fields, boolean verified) {
		this.fields = fields;
		this.verified = verified;
	}

	/** Reads a licence in the server's text form; null when the text holds no licence. */
	public static License parse(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		Properties p = new Properties();
		try {
			p.load(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		} catch (IOException e) {
			return null;
		}
		if (p.getProperty("key") == null)
			return null;
		return new License(p, verify(p));
	}

	/** True when the server's signature over the licence fields verifies. */
	static boolean verify(Properties p) {
		String signature = p.getProperty("signature");
		if (signature == null)
			return false;
		PublicKey key = loadPublicKey();
		if (key == null)
			return false;
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initVerify(key);
			s.update(signedText(p).getBytes(Charset.forName("UTF-8")));
			return s.verify(Base64.getMimeDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	static String signedText(Properties p) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < SIGNED_FIELDS.length; i++)
			sb.append(SIGNED_FIELDS[i]).append('=').append(p.getProperty(SIGNED_FIELDS[i], "")).append('\n');
		return sb.toString();
	}

	static PublicKey loadPublicKey() {
		InputStream in = License.class.getClassLoader().getResourceAsStream(PUBLIC_KEY_RESOURCE);
		if (in == null)
			return null;
		try {
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = in.read()) != -1)
				sb.append((char) c);
			byte[] der = Base64.getMimeDecoder().decode(sb.toString().trim());
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public boolean isVerified() {
		return verified;
	}

	public String getId() {
		return fields.getProperty("id", "");
	}

	public String getKey() {
		return fields.getProperty("key", "");
	}

	public String getName() {
		return fields.getProperty("name", "");
	}

	public String getEmail() {
		return fields.getProperty("email", "");
	}

	public String getType() {
		return fields.getProperty("type", TYPE_LICENSED);
	}

	public int getEdition() {
		return intField("edition", EDITION_FREE);
	}

	/** Julian day the licence (or trial) ends; 0 when it never ends. */
	public int getExpires() {
		return intField("expires", 0);
	}

	/** Julian day the maintenance (free updates) ends; 0 when unlimited. */
	public int getMaintenance() {
		return intField("maintenance", 0);
	}

	public int getProjects() {
		return intField("projects", 0);
	}

	public String getServerLicense() {
		return fields.getProperty("server", "");
	}

	private int intField(String name, int def) {
		try {
			return Integer.parseInt(fields.getProperty(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// the current licence, as the callers ask for it

	public static boolean isTrial() {
		return LicenseManager.isTrial();
	}

	public static boolean isEvaluation() {
		return LicenseManager.isEvaluation();
	}

	public static boolean isEnterpriseOrHigher() {
		return LicenseManager.isEnterpriseOrHigher();
	}
}
