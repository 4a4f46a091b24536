/*
 * Dialog that downloads one web page, pulls out the href targets, turns them into absolute URLs
 * and lists them in an editable text area; OK then stores the area's lines as a set. The
 * constructor loads saved preferences, builds the UI and shows the dialog. An import starts from
 * the button or the Enter key: startImport checks the field on the calling thread, runImport does
 * the download and parsing on a BackgroundTask while a PleaseWait is shown, and the result text
 * goes into the area through SwingUtilities.invokeLater. Compact mode hides the URL field and both
 * filter check boxes.
 */
package com.evdevel.linkmanager.ui;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.ui.PleaseWait;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.WebUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class UrlImportDialog {

	/**
	 * Progress dialog for the running import, created by startImport and closed by runImport on
	 * each of its return paths.
	 */
	PleaseWait pleaseWait;

	private static ResourceBundle strings = Application.getResourceBundle();

	private JPanel topPanel = new JPanel();

	private JTextField jTextField1;

	private JButton importButton = new JButton();

	private JLabel jLabel1 = new JLabel();

	private Border border1;

	private JPanel centerPanel = new JPanel();

	private JScrollPane jScrollPane1 = new JScrollPane();

	private JTextArea urlTextArea = new JTextArea();

	private JPanel bottomPanel = new JPanel();

	private JButton helpButton = new JButton();

	private JPanel buttonPanel = new JPanel();

	private JButton okButton = new JButton();

	private JButton cancelButton = new JButton();

	/**
	 * In compact mode the two check boxes are neither shown nor loaded from preferences, so they
	 * stay unselected and neither filter applies.
	 */
	private JCheckBox excludeOnsiteCheck = new JCheckBox(Message.Arg(Application.getResourceBundle(), "pref.tab.exclude"));

	private JCheckBox excludeParamsCheck = new JCheckBox(Message.Arg(Application.getResourceBundle(), "import.from.ses.ignore.params"));

	private EscapeDialog dialog;

	private static final int DIALOG_WIDTH = 500;

	private static final int DIALOG_HEIGHT = 400;

	/**
	 * Needs whitespace before href, skips any double and then single quotes, and lazily captures
	 * up to the first quote, whitespace or '>'; for example, ` href="/a/b.html">` captures
	 * /a/b.html.
	 */
	private static final String HREF_PATTERN = "\\s+href\\s*=\\s*\"*'*(.*?)(?:'|\"|\\s+|>)";

	private String lastUrl;

	private static final String LAST_URL_KEY = "import.url.lasturl";
	private static final String EXCLUDE_ONSITE_KEY = "import.url.exclude.onsite";
	private static final String EXCLUDE_PARAMS_KEY = "import.url.exclude.params";

	/**
	 * Null until OK is pressed; then it holds each non-empty line of the text area once.
	 */
	private HashSet importedUrls;

	private Project project;

	private JFrame owner;

	private boolean compact;

	private String title;

	public UrlImportDialog(Project project) {
		this(project, project.getFrame());
	}

	public UrlImportDialog(Project project, JFrame owner) {
		this(project, false, null, owner);
	}

	/**
	 * @param compact
	 *            hide the url field and the filter options
	 */
	public UrlImportDialog(Project project, boolean compact, String title) {
		this(project, compact, title, project.getFrame());
	}

	/**
	 * Preferences live in a node named by the project's preferences key, under the package of the
	 * project's class; if nothing is saved, onsite exclusion defaults to off and parameter
	 * exclusion to on.
	 */
	public UrlImportDialog(Project project, boolean compact, String title, JFrame owner) {

		this.owner = owner;
		this.project = project;
		this.compact = compact;
		this.title = title;

		Preferences prefs = Preferences.userNodeForPackage(this.project.getClass()).node(this.project.getPreferencesKey());
		lastUrl = prefs.get(LAST_URL_KEY, "");
		if (!this.compact) {
			excludeOnsiteCheck.setSelected(prefs.getBoolean(EXCLUDE_ONSITE_KEY, false));
			excludeParamsCheck.setSelected(prefs.getBoolean(EXCLUDE_PARAMS_KEY, true));
		}

		// buildUi must run before showDialog, because it creates the dialog that showDialog sizes
		// and shows.
		buildUi();

		showDialog();

	}

	/**
	 * Still null if the dialog was cancelled or closed without OK.
	 */
	public HashSet getImportedUrls() {
		return importedUrls;
	}

	/**
	 * Builds the user interface for this dialog.
	 */
	private void buildUi() {

		String dialogTitle = title != null ? title : Message.Arg(strings, "import.from.url");

		dialog = new EscapeDialog(owner, dialogTitle, true);

		// The last URL is put in the field fully selected, so typing replaces it.
		jTextField1 = new JTextField(lastUrl);
		jTextField1.setSelectionStart(0);
		jTextField1.setSelectionEnd(lastUrl.length());
		jTextField1.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					startImport();
				}
			}

		});

		JPanel contentPane = (JPanel) dialog.getContentPane();

		// One row of two cells with a 6-pixel gap gives OK and Cancel the same width.
		GridLayout buttonGrid = new GridLayout(1, 2, 6, 0);

		border1 = BorderFactory.createEmptyBorder(4, 4, 4, 4);

		contentPane.setLayout(new BorderLayout());

		topPanel.setLayout(new BorderLayout(4, 0));

		centerPanel.setLayout(new BorderLayout());
		bottomPanel.setLayout(new BorderLayout());
		buttonPanel.setLayout(buttonGrid);

		importButton.addActionListener(new ImportButtonListener());
		okButton.addActionListener(new OkListener());
		cancelButton.addActionListener(new CancelListener());

		jLabel1.setText(Message.Arg(strings, "cr.url") + ":");
		importButton.setText(Message.Arg(strings, "button.import"));

		okButton.setText(UserInterface.OK_TEXT);
		helpButton.setText(UserInterface.HELP_TEXT);
		cancelButton.setText(UserInterface.CANCEL_TEXT);

		// If the help button cannot be registered, the error is only logged and the dialog still
		// opens.
		try {
			project.getHelpDialog().registerHelpButton("domain", helpButton);
		} catch (Exception e) {
			AbstractApplication.log(Level.INFO, "Help problem " + e.getMessage());
		}

		topPanel.setBorder(border1);
		centerPanel.setBorder(border1);
		bottomPanel.setBorder(border1);

		JPanel urlsPanel = new JPanel(new BorderLayout());
		urlsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(strings, "urls")));
		urlsPanel.add(jScrollPane1, BorderLayout.CENTER);

		// In compact mode the top panel, with the label, the field and the Import button, is never
		// added.
		if (!compact) {
			contentPane.add(topPanel, BorderLayout.NORTH);
			topPanel.add(jTextField1, BorderLayout.CENTER);
			topPanel.add(importButton, BorderLayout.EAST);
			topPanel.add(jLabel1, BorderLayout.WEST);
		}
		contentPane.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(urlsPanel, BorderLayout.CENTER);
		centerPanel.add(bottomPanel, BorderLayout.SOUTH);

		if (!compact) {
			JPanel checkboxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			checkboxPanel.add(excludeOnsiteCheck);
			checkboxPanel.add(Box.createHorizontalStrut(5));
			checkboxPanel.add(excludeParamsCheck);
			bottomPanel.add(checkboxPanel, BorderLayout.NORTH);
		}
		bottomPanel.add(helpButton, BorderLayout.WEST);
		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		jScrollPane1.getViewport().add(urlTextArea, null);

	}

	private void startImport() {

		// Only an empty or all-whitespace field is rejected here; the full URL check happens in
		// runImport.
		final String url = jTextField1.getText().trim();
		if (url.length() == 0) {
			JOptionPane.showMessageDialog(dialog, Message.Arg(strings, "invalid.url"), Message.Arg(strings, "error"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// show the trimmed url
		jTextField1.setText(url);

		// The background task starts before pleaseWait.display(), and runImport closes pleaseWait
		// when it finishes.
		pleaseWait = new PleaseWait(null, project.getFrame(), Message.Arg(AbstractApplication.getBaseResourceBundle(), "button.import"), true);

		new BackgroundTask() {
			@Override
			public void run() {
				runImport(pleaseWait);
			}
		}.start();

		pleaseWait.display();
	}

	/**
	 * Resolves an href that starts with "../" against the base URL's path; any other href,
	 * including a bare ".." or a mailto: link, gives null. nrDots starts at 1, so the file name is
	 * dropped along with one segment for each "../". For example, with base path /a/b/c/page.html
	 * and href ../../x.html, nrDots ends at 3, the path becomes /a and the result is host +
	 * /a/x.html.
	 */
	private String resolveParentUrl(URL base, String href) {

		if (!href.startsWith("../")) {
			return null;
		}

		// count the nr of "../" in the link url
		String newHref = href;
		int nrDots = 1;
		boolean cont = true;
		while (cont) {
			if (newHref.startsWith("../")) {
				// A "../" with nothing after it stays in newHref and ends the count.
				if (newHref.length() > 3) {
					newHref = newHref.substring(3);
					nrDots++;
				} else {
					cont = false;
				}
			} else {
				cont = false;
			}
		}

		String path = new StringBuffer(base.getPath()).reverse().toString();

		// cut off the last char of the path (the reversed path starts with it)
		if (path.length() > 0) {
			// Drops the first character of the reversed path; the '/'-split loop below then
			// removes the rest of the file name.
			path = path.substring(1);
		}

		// drop the last "nrDots" number of path elements, starting from the
		// right side (considering the path reversed)
		int j = 0;
		// Stops early when the path runs out, so more "../" steps than path segments resolve to
		// the host root.
		while ((j < nrDots) && (path.length() != 0)) {
			int i = path.indexOf('/');
			path = path.substring(i + 1);
			j++;
		}

		// path is backwards, reverse it
		path = new StringBuffer(path).reverse().toString();

		// calculate the new url from the url base, the remaining path, and the
		// href (stripped of the "../" signs)
		String temp = hostPrefix(base) + path;
		temp = temp + "/" + newHref;

		return temp;
	}

	/**
	 * Runs on the background thread and reads the field text left by startImport.
	 */
	private void runImport(PleaseWait pleaseWait) {

		URL urlObj = null;
		String url = jTextField1.getText();
		while (url.endsWith("/")) { // strip trailing slashes
			url = url.substring(0, url.length() - 1);
		}

		if (! url.matches("\\S+://\\S+")) {
			// no protocol?? assume http
			url = "http://" + url;
		}

		try {
			urlObj = new URL(url);

		} catch (MalformedURLException mue) {
		}

		if (urlObj == null) {
			JOptionPane.showMessageDialog(dialog, Message.Arg(strings, "invalid.url"), Message.Arg(strings, "error"),
					JOptionPane.ERROR_MESSAGE);
			pleaseWait.close();
			return;
		}

		BufferedReader reader = null;

		try {
			// Any exception from the download is logged and handled like a missing reader below.
			reader = HttpUtils.readPageSimple(urlObj, 10000, 1, null, AbstractApplication.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

		} catch (Exception e) {
			AbstractApplication.logThrowable(Level.INFO, "could not connect to url:" + url, e);
		}

		if (reader == null) {
			// The error message is shown only while pleaseWait reports active.
			if (this.pleaseWait.isActive()) {
				JOptionPane.showMessageDialog(dialog, Message.Arg(strings, "could.not.connect.to.url"), Message
						.Arg(strings, "error"), JOptionPane.ERROR_MESSAGE);
			}
			this.pleaseWait.close();
			return;
		}

		StringBuffer contentBuffer = new StringBuffer();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without line breaks, so the page content becomes one string.
				contentBuffer.append(line);
			}
		} catch (IOException e) {
			if (this.pleaseWait.isActive()) {
				JOptionPane.showMessageDialog(dialog, Message.Arg(strings, "could.not.connect.to.url"), Message
						.Arg(strings, "error"), JOptionPane.ERROR_MESSAGE);
			}
			this.pleaseWait.close();

			return;
		} finally {
			// Closes the reader both after a full read and after an IOException.
			try {
				reader.close();
			} catch (IOException e) {
			}
		}

		// Comments and scripts are removed before matching, and the pattern matches regardless of
		// case.
		Matcher matchHref = Pattern.compile(HREF_PATTERN, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(
				WebUtils.RemoveCommentsAndScripts(contentBuffer.toString()));
		String href;
		HashSet hrefSet = new HashSet();

		boolean foundUrls = false;

		// extract base url - the url of the page without filename
		String baseUrl = WebUtils.GetURLPath(urlObj.toString());

		String domain = WebUtils.GetDomain(baseUrl);
		// startDomain is the index just after the scheme separator, or 0 if there is none.
		int startDomain = baseUrl.indexOf("://");
		startDomain = (startDomain == -1) ? 0 : startDomain + 3;
		String coreUrl = "";

		// path after the domain, if any
		if (baseUrl.length() > domain.length() + 1) {

			int startPath = startDomain + domain.length() + 1; // +1 : leading / (subfolder)
			coreUrl = baseUrl.substring(startPath);
		}

		while (matchHref.find()) {

			href = matchHref.group(1);
			if (href == null) {
				continue;
			}

			// This check and the next run in order, so a double-encoded value is decoded twice; if
			// decoding fails, the href is kept as it was.
			if (href.toLowerCase().indexOf("%253a%252f%252") != -1) { // %253A%252F%252F <==> %3A%2F%2F <==> ://

				try {
					href = URLDecoder.decode(href, "UTF-8");
				} catch (UnsupportedEncodingException enc) {
				}
			}

			if (href.toLowerCase().indexOf("%3a%2f%2f") != -1) { // %3A%2F%2F <==> ://
				// decode href
				try {
					href = URLDecoder.decode(href, "UTF-8"); // utf-8 encoding
				} catch (Exception enc) {
				}
			}

			if (href.matches("\\w+://.*")) {
				// matched protocol - this is an url
				if (!foundUrls) {
					foundUrls = true;
				}

				// Full URLs lose their parameters whether or not the parameter check box is
				// selected.
				String hrefWithoutParams = WebUtils.GetURLWithoutParams(href);

				if (!hrefSet.contains(hrefWithoutParams)) {
					hrefSet.add(hrefWithoutParams);
				}

			} else if (href.startsWith("/")) { // absolute URL
				String newHref = hostPrefix(urlObj) + href;

				if (excludeParamsCheck.isSelected()) {
					newHref = WebUtils.GetURLWithoutParams(newHref);
				}
				if (!hrefSet.contains(newHref)) {
					hrefSet.add(newHref);
				}
				if (!foundUrls) {
					foundUrls = true;
				}

			} else if (href.startsWith("..") || href.startsWith("mailto:")) {
				// URL relative to parent folder
				String newHref = resolveParentUrl(urlObj, href);

				// A null result, which is always the case for mailto: and for a bare "..", is
				// dropped and does not count as a found URL.
				if (newHref != null && excludeParamsCheck.isSelected()) {
					newHref = WebUtils.GetURLWithoutParams(newHref);
				}

				if (newHref != null && !hrefSet.contains(newHref)) {
					hrefSet.add(newHref);
					if (!foundUrls) {
						foundUrls = true;
					}
				}


			} else { // we're left with simple strings <==> just a path => relative paths

				// An empty coreUrl gives the prefix "/" and docs gives "/docs/", so href x.html
				// becomes host + /docs/x.html.
				String prefix;
				if (coreUrl.endsWith("/")) {
					prefix = coreUrl;
				} else {
					prefix = coreUrl + "/";
				}

				if (!prefix.equals("/")) {
					prefix = "/" + prefix;
				}
				String newHref = hostPrefix(urlObj) + prefix + href;

				if (excludeParamsCheck.isSelected()) {
					newHref = WebUtils.GetURLWithoutParams(newHref);
				}
				if (!hrefSet.contains(newHref)) {
					hrefSet.add(newHref);
				}

				if (!foundUrls) {
					foundUrls = true;
				}
			}
		}

		// An error is shown if no href got through any branch.
		if (!foundUrls) {
			if (this.pleaseWait.isActive()) {
				JOptionPane.showMessageDialog(dialog, Message.Arg(strings, "urlimport.notfound"), Message.Arg(strings, "error"),
						JOptionPane.ERROR_MESSAGE);
			}
			this.pleaseWait.close();
			return;
		}

		// extract the first part of the URL (without URI)
		String onsiteDomain = WebUtils.GetDomain(urlObj.toString(), true);

		// filter
		Iterator it = hrefSet.iterator();
		StringBuffer tempBuf = new StringBuffer();
		while (it.hasNext()) {
			String urlFromSet = (String) it.next();

			// URLs are dropped here only when the onsite check box is selected.
			if (isAllowedUrl(urlFromSet, onsiteDomain)) {
				tempBuf.append(urlFromSet + "\n");
			}
		}

		final String tempString = tempBuf.toString();
		// The text is built on the background thread and appended on the event thread; it is
		// appended rather than replaced, so repeated imports add to the list.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				urlTextArea.append(tempString);
			}
		});

		this.pleaseWait.close();
	}

	/**
	 * With onsite exclusion on, rejects URLs whose domain equals the imported page's domain;
	 * otherwise accepts every URL.
	 */
	private boolean isAllowedUrl(String url, String onsiteDomain) {

		if (!excludeOnsiteCheck.isSelected()) {
			return true;
		}

		String domain = WebUtils.GetDomain(url, true);
		return !onsiteDomain.equals(domain);
	}

	private static String hostPrefix(URL url) {
		return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
	}

	private void showDialog() {
		dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
		// Centered on the project frame, not on the owner passed to the constructor.
		dialog.setLocationRelativeTo(project.getFrame());
		dialog.setVisible(true);
	}

	class CancelListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Closes the dialog without filling importedUrls, so it stays null.
			dialog.dispose();
		}
	}

	class OkListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			Preferences prefs = Preferences.userNodeForPackage(project.getClass()).node(project.getPreferencesKey());

			// The last URL is always saved, but the check box states are saved only outside
			// compact mode.
			prefs.put(LAST_URL_KEY, jTextField1.getText());
			if (!compact) {
				prefs.putBoolean(EXCLUDE_ONSITE_KEY, excludeOnsiteCheck.isSelected());
				prefs.putBoolean(EXCLUDE_PARAMS_KEY, excludeParamsCheck.isSelected());
			}
			// The tokenizer skips empty lines, and the set collapses duplicate lines; lines are
			// not trimmed.
			StringTokenizer tokenizer = new StringTokenizer(urlTextArea.getText(), "\n");
			importedUrls = new HashSet();
			while (tokenizer.hasMoreTokens()) {
				String url = tokenizer.nextToken();
				importedUrls.add(url);
			}
			dialog.dispose();
		}
	}

	class ImportButtonListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Same action as pressing Enter in the URL field.
			startImport();

		}
	}

}
