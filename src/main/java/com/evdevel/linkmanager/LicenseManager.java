/*
 * Keeps this installation's licence in static state and answers every licence question from it.
 * current() loads the licence file through reloadLicense on first use, and License.parse turns the
 * file into a License. Edition and type queries go through isLicenseValid, so a licence whose
 * signature does not verify counts as the free edition. Each server exchange posts an action to
 * getServerUrl(). On an "OK" reply it writes the rest of the reply to the licence file and reloads
 * it, so any successful request replaces the current licence. setAltLicensePath switches which
 * folder holds the file and clears loaded, so the next query reads the file again.
 */
package com.evdevel.linkmanager;

import com.evdevel.AbstractApplication;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * The licence of this installation. The licence is the text the licence server issues (see
 * License); it is kept in the licence file and counts only when its signature verifies. Trial,
 * free and purchased licences are all asked for at the licence server, whose address is the
 * setting "LicenseServer" (preferences of Application) or the system property
 * "alm.license.server".
 */
public class LicenseManager {
	/**
	 * Used only when neither the system property nor the preference names a server.
	 */
	public static final String DEFAULT_SERVER_URL = "https://license.vendor.example/license";
	public static final String SERVER_URL_PROPERTY = "alm.license.server";
	public static final String SERVER_URL_KEY = "LicenseServer";
	public static final String LICENSE_FILE = "license.lic";
	/**
	 * Preference that names the trial data folder; getLicenseFile reads it when the alternative
	 * path is on, and hasTrialFile reads it too.
	 */
	public static final String TRIAL_DIR_KEY = "TrialDataDir7.5";
	public static final String LICENSE_ID_KEY = "LicenseID";
	public static final String LICENSE_KEY_KEY = "LicenseKey";
	/**
	 * Project count getFreeLimit falls back to when there is no licence or its projects field is
	 * zero, negative or unparseable.
	 */
	public static final int DEFAULT_FREE_LIMIT = 1;

	/** Results of the licence server exchanges, as the dialogs read them. */
	public static final int RESULT_OK = 0;
	/**
	 * The refusal code depends on the request: -1 for trial, free and trialstatus requests, -2 for
	 * check requests, as passed to exchange.
	 */
	public static final int RESULT_REFUSED = -1;
	public static final int RESULT_INVALID_ID = -2;
	public static final int RESULT_CONNECTION_REFUSED = -3;
	public static final int RESULT_SERVER_ERROR = -4;
	public static final int RESULT_PROXY_AUTH = -5;

	/**
	 * Null when the file is missing or unreadable, or its text has no "key" field; a licence whose
	 * signature fails is still held here, and isLicenseValid tells the two apart.
	 */
	private static License license;
	/**
	 * False until the first reload and again after setAltLicensePath, which makes current() reread
	 * the file.
	 */
	private static boolean loaded = false;
	private static boolean altLicensePath = false;
	/**
	 * Gates updateLicense unless it is forced, and gates checkTrialOnStartup.
	 */
	private static boolean updateAllowed = true;
	private static boolean serverLicenseApplied = false;

	private static Preferences prefs() {
		return Preferences.userNodeForPackage(Application.class);
	}

	/**
	 * Loads the licence lazily, so any query made before initLicense still sees the file's
	 * contents.
	 */
	private static License current() {
		if (!loaded)
			reloadLicense();
		return license;
	}

	// ///////////////////////// loading and storing

	public static void initLicense() {
		reloadLicense();
	}

	/** Reads the licence file again; an unreadable or missing file leaves no licence. */
	public static synchronized void reloadLicense() {
		// Set before the read so that a missing or broken file is not read again on every query;
		// clearing license first means a failed read leaves no licence rather than the previous
		// one.
		loaded = true;
		license = null;
		File f = getLicenseFile();
		if (f == null || !f.isFile())
			return;
		try {
			license = License.parse(readFile(f));
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot read the licence file " + f.getPath(), e);
		}
	}

	/** The licence file: in the data folder, or in the trial data folder when that is in use. */
	public static File getLicenseFile() {
		// With the alternative path on, the folder comes from the trial preference; an empty or
		// null folder from either source falls back to the ".alm" folder.
		String folder = altLicensePath ? prefs().get(TRIAL_DIR_KEY, "") : AbstractApplication.GetApplicationFolder();
		if (folder == null || folder.length() == 0)
			folder = AbstractApplication.resolveFolder(".alm");
		return new File(folder, LICENSE_FILE);
	}

	/** Stores the licence the server sent and loads it. */
	public static synchronized void saveLicenseFile(String text) {
		File f = getLicenseFile();
		// Creates the data folder so the first licence can be written on a fresh installation.
		f.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(text.getBytes("ISO-8859-1"));
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Cannot write the licence file " + f.getPath(), e);
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
		}
		// Reloads even when the write failed, so the state reflects whatever the file now holds.
		reloadLicense();
	}

	public static boolean hasTrialFile() {
		String dir = prefs().get(TRIAL_DIR_KEY, "");
		return dir.length() > 0 && new File(dir, LICENSE_FILE).isFile();
	}

	public static void setAltLicensePath(boolean alt) {
		altLicensePath = alt;
		loaded = false;
	}

	public static boolean isAltLicensePath() {
		return altLicensePath;
	}

	public static String getLicenseKey() {
		License l = current();
		// With no licence loaded, the key stored in preferences is returned instead.
		return l != null ? l.getKey() : prefs().get(LICENSE_KEY_KEY, "");
	}

	public static void setLicenseKey(String key) {
		prefs().put(LICENSE_KEY_KEY, key == null ? "" : key);
	}

	public static String getLicenseId() {
		String id = prefs().get(LICENSE_ID_KEY, "");
		License l = current();
		// The stored preference wins; the licence's own id is used only when no ID was ever
		// stored.
		return id.length() == 0 && l != null ? l.getId() : id;
	}

	public static void storeLicenseId(String id) {
		prefs().put(LICENSE_ID_KEY, id == null ? "" : id.trim());
	}

	public static void saveLicenseId(String id) {
		storeLicenseId(id);
	}

	/** Keeps the licence ID the server accepted and loads its licence. */
	public static void storeLicense(String id) {
		storeLicenseId(id);
		reloadLicense();
	}

	// ///////////////////////// state

	public static boolean isLicenseValid() {
		License l = current();
		// Both conditions are needed: a file that parses but whose signature does not verify gives
		// a License that does not count.
		return l != null && l.isVerified();
	}

	private static boolean isType(String type) {
		// current() is not null here, since isLicenseValid has just confirmed a licence exists.
		return isLicenseValid() && current().getType().equals(type);
	}

	public static boolean isLicensed() {
		return isType(License.TYPE_LICENSED);
	}

	public static boolean isUnlicensed() {
		return !isLicensed();
	}

	public static boolean isRegistered() {
		return isLicensed();
	}

	public static boolean isFree() {
		return isType(License.TYPE_FREE);
	}

	public static boolean isTrial() {
		return isType(License.TYPE_TRIAL);
	}

	public static boolean isTrialLicense() {
		return isTrial();
	}

	public static boolean isEvaluation() {
		return isType(License.TYPE_EVALUATION);
	}

	/** An installation without a valid licence runs restricted. */
	public static boolean isRestricted() {
		return !isLicenseValid();
	}

	private static int today() {
		return new JulianDay().GetJulianDay();
	}

	public static boolean isExpired() {
		License l = current();
		if (l == null)
			return true;
		// With no licence this reports expired, and an expires value of 0 never expires. For
		// example, expires 2460000 is still valid on day 2460000 and expired on 2460001.
		return l.getExpires() != 0 && today() > l.getExpires();
	}

	/** The maintenance of the licence ended: this version came out after it. */
	public static boolean isLicenseBeforeRelease() {
		License l = current();
		// Maintenance ends strictly before today; a value of 0 means unlimited maintenance and
		// never triggers this.
		return l != null && l.getMaintenance() != 0 && l.getMaintenance() < today();
	}

	/** A purchased licence within its maintenance period. */
	public static boolean isRegularPhase() {
		return isLicensed() && !isLicenseBeforeRelease();
	}

	/** Julian day of the end of the maintenance (purchased licence) or of the licence. */
	public static int getExpirationTime() {
		License l = current();
		if (l == null)
			return today();
		// Gives the maintenance day for a purchased licence that has one; otherwise the expiry
		// day, which may be 0 for a licence that never ends.
		return isLicensed() && l.getMaintenance() != 0 ? l.getMaintenance() : l.getExpires();
	}

	public static int getDaysLeft() {
		License l = current();
		if (l == null || l.getExpires() == 0)
			return 0;
		// Clamped at zero: expires 100 checked on day 105 gives 0, not -5. An unlimited licence
		// also gives 0.
		return Math.max(0, l.getExpires() - today());
	}

	private static int edition() {
		// An unverified or missing licence is treated as edition 0, whatever edition its fields
		// claim.
		return isLicenseValid() ? current().getEdition() : License.EDITION_FREE;
	}

	public static boolean isStandardOrHigher() {
		return edition() >= License.EDITION_STANDARD;
	}

	public static boolean isProfessionalOrHigher() {
		return edition() >= License.EDITION_PROFESSIONAL;
	}

	public static boolean isProVersion() {
		return isProfessionalOrHigher();
	}

	public static boolean isEnterpriseOrHigher() {
		return edition() >= License.EDITION_ENTERPRISE;
	}

	public static boolean isTopEdition() {
		// Checks for exact equality. Because server (5) ranks above top (4), the server edition
		// passes the "or higher" checks but not this one.
		return edition() == License.EDITION_TOP;
	}

	public static boolean isServerEdition() {
		return edition() == License.EDITION_SERVER;
	}

	/** Editions below Enterprise are offered an evaluation of it. */
	public static boolean isEvaluationOffered() {
		return isLicenseValid() && !isEvaluation() && !isEnterpriseOrHigher();
	}

	public static boolean isNavigationEnabled() {
		return isProfessionalOrHigher();
	}

	public static String getEdition() {
		// Looks up the resource key "edition.N", where N is the number from edition(), for example
		// "edition.2" for professional.
		return Message.Arg(AbstractApplication.getResourceBundle(), "edition." + edition());
	}

	public static int getFreeLimit() {
		License l = current();
		// Projects 3 gives 3; projects 0 or no licence gives DEFAULT_FREE_LIMIT, which is 1.
		return l != null && l.getProjects() > 0 ? l.getProjects() : DEFAULT_FREE_LIMIT;
	}

	public static int getProjectCount() {
		License l = current();
		return l == null ? 0 : l.getProjects();
	}

	public static String getUserName() {
		License l = current();
		// Without a licence, falls back to the name stored under the "TrialLicenseName"
		// preference.
		return l != null ? l.getName() : prefs().get("TrialLicenseName", "");
	}

	public static String getEmail() {
		License l = current();
		return l != null ? l.getEmail() : prefs().get("TrialLicenseEmail", "");
	}

	public static String getServerLicense() {
		License l = current();
		return l == null ? "" : l.getServerLicense();
	}

	public static void setServerLicenseApplied(boolean applied) {
		serverLicenseApplied = applied;
	}

	public static void setUpdateAllowed(boolean allowed) {
		updateAllowed = allowed;
	}

	public static String getTrialInfo() {
		return "trial:" + getEmail();
	}

	public static String getLicenseInfo() {
		return "license:" + getLicenseId();
	}

	public static String getDownloadURL() {
		return "http://www.vendor.example/download.html";
	}

	public static String getOnlineUpdateURL() {
		return "http://www.vendor.example/update/";
	}

	// ///////////////////////// licence server

	/** The licence server's address, from the settings. */
	public static String getServerUrl() {
		// The system property takes precedence over the stored preference, which in turn falls
		// back to the default address.
		String url = System.getProperty(SERVER_URL_PROPERTY);
		if (url == null || url.length() == 0)
			url = prefs().get(SERVER_URL_KEY, DEFAULT_SERVER_URL);
		return url;
	}

	public static int requestLicense(String name, String email, int type, ProxySettings proxy) {
		// Null name or email are sent as empty strings; the numeric type is sent as its decimal
		// text.
		return exchange("trial", new NameValuePair[] { new NameValuePair("name", name == null ? "" : name),
				new NameValuePair("email", email == null ? "" : email),
				new NameValuePair("type", Integer.toString(type)) }, proxy, RESULT_REFUSED);
	}

	public static int requestLicenseSilently(String name, String email, int type, ProxySettings proxy) {
		return requestLicense(name, email, type, proxy);
	}

	public static int checkLicense(String id, String machineId, ProxySettings proxy) {
		int result = exchange("check", new NameValuePair[] { new NameValuePair("id", id == null ? "" : id),
				new NameValuePair("machine", machineId == null ? "" : machineId) }, proxy, RESULT_INVALID_ID);
		// The ID is stored only on success; exchange has already saved and loaded the licence that
		// came with the reply.
		if (result == RESULT_OK)
			storeLicenseId(id);
		return result;
	}

	public static int checkLicenseSilently(String id, String machineId, ProxySettings proxy) {
		return checkLicense(id, machineId, proxy);
	}

	public static int checkFreeLicense(ProxySettings proxy) {
		return exchange("free", new NameValuePair[] { new NameValuePair("email", getEmail()) }, proxy,
				RESULT_REFUSED);
	}

	/** Asks the licence server again for the licence of the stored ID. */
	public static void refreshLicense(boolean silently) {
		String id = getLicenseId();
		// No machine ID is sent on a refresh; checkLicense turns the null into an empty parameter.
		if (id.length() > 0)
			checkLicenseSilently(id, null, AbstractApplication.GetDefaultProxySettings());
		// Reloads even when no ID is stored, so the licence file is read again either way.
		reloadLicense();
	}

	public static void updateLicense(boolean force) {
		if (force || updateAllowed)
			refreshLicense(true);
	}

	/** A trial found at start asks the licence server whether it may go on. */
	public static void checkTrialOnStartup() {
		if (!updateAllowed)
			return;
		// The result is ignored; an "OK" reply still replaces the licence file through exchange.
		exchange("trialstatus", new NameValuePair[] { new NameValuePair("email", getEmail()),
				new NameValuePair("key", getLicenseKey()) }, AbstractApplication.GetDefaultProxySettings(),
				RESULT_REFUSED);
	}

	/**
	 * Posts a request to the licence server. A reply whose first line is "OK" carries the licence,
	 * which is stored; any other reply is a refusal (refusedCode).
	 */
	static int exchange(String action, NameValuePair[] params, ProxySettings proxy, int refusedCode) {
		HttpClient client = new HttpClient();
		// Both timeouts come from the application's settings, so a server that cannot be reached
		// fails instead of blocking.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(AbstractApplication.connectTimeoutMs);
		client.getHttpConnectionManager().getParams().setSoTimeout(AbstractApplication.readTimeoutMs);
		PostMethod post = new PostMethod(getServerUrl());
		try {
			// The proxy is applied before the parameters are added or the request is sent.
			if (proxy != null)
				proxy.apply(client, post);
			post.addParameter("action", action);
			post.addParameters(params);
			int status = client.executeMethod(post);
			// 407 is HTTP's proxy authentication required, reported separately so the dialogs can
			// ask for proxy credentials.
			if (status == 407)
				return RESULT_PROXY_AUTH;
			if (status != 200)
				return RESULT_SERVER_ERROR;
			String reply = post.getResponseBodyAsString();
			if (reply == null)
				return RESULT_SERVER_ERROR;
			int eol = reply.indexOf('\n');
			// The first line is trimmed so that an "OK\r\n" reply still matches.
			String first = (eol < 0 ? reply : reply.substring(0, eol)).trim();
			if (!first.equals("OK"))
				return refusedCode;
			// The licence text is everything after the first newline. A reply of just "OK" writes
			// an empty file, which reloads as no licence.
			saveLicenseFile(eol < 0 ? "" : reply.substring(eol + 1));
			return RESULT_OK;
		} catch (ConnectException e) {
			return RESULT_CONNECTION_REFUSED;
		} catch (UnknownHostException e) {
			return RESULT_CONNECTION_REFUSED;
		} catch (IOException e) {
			AbstractApplication.log(Level.INFO, "Licence server request failed", e);
			return RESULT_SERVER_ERROR;
		} finally {
			// Runs on every path, including the early returns, so the connection goes back to the
			// client.
			post.releaseConnection();
		}
	}

	private static String readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			StringBuffer sb = new StringBuffer();
			byte[] buf = new byte[4096];
			int n;
			// Decoding as ISO-8859-1 maps each byte to one character, so a chunk boundary cannot
			// split a character; this matches the encoding saveLicenseFile writes.
			while ((n = in.read(buf)) > 0)
				sb.append(new String(buf, 0, n, "ISO-8859-1"));
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
