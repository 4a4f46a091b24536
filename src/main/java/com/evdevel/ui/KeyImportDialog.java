/*
 * Lets the user type a URL and choose a source (everything, page title, or meta keywords). Import,
 * by button or Enter, runs a BackgroundTask that downloads the page and decodes it with the
 * charset the page declares or one the user picks. The task extracts the title and meta keywords
 * with regular expressions and appends the chosen ones, one per line, to an editable text area.
 * While the task runs, a modal WaitDialog blocks input; the task hides it when done and shows
 * error boxes only while it is still visible. OK saves the URL under LAST_URL_KEY and passes each
 * line to the KeywordSink; Cancel discards everything.
 */
package com.evdevel.ui;

import com.evdevel.AppLog;
import com.evdevel.BackgroundTask;
import com.evdevel.prefs.PreferenceStore;
import com.evdevel.util.Charsets;
import com.evdevel.util.EscapeDialog;
import com.evdevel.util.HttpUtils;
import com.evdevel.util.Message;
import com.evdevel.util.ProxySettings;
import com.evdevel.util.WebUtils;
import com.evdevel.util.KeywordSink;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Dialog that imports keywords from the title and meta keywords of a web page.
 */
public class KeyImportDialog {
    /**
     * Static fields initialise in textual order, so bundle must stay above sourceNames, whose
     * initialiser reads it.
     */
    private static final ResourceBundle bundle = AppLog.ds();
    private JPanel inputPanel = new JPanel(),
            resultPanel = new JPanel();
    private CustomScrollPane scrollPane;
    private JTextField urlField;
    private JTextArea keywordArea = new JTextArea();
    private JLabel urlLabel = new JLabel();
    private JButton
            importButton = new JButton(),
            okButton = new JButton(),
            helpButton = new JButton(),
            cancelButton = new JButton();
    private Border emptyBorder;
    private JPanel
            bottomPanel = new JPanel(),
            okCancelPanel = new JPanel();

    private JLabel sourceLabel = new JLabel();
    private JCombo sourceCombo = new JCombo();
    /**
     * These constants are compared against sourceCombo.getSelectedIndex() in fetchKeywords, which
     * works because buildUi adds the combo items in this same order.
     */
    public static final int SOURCE_ALL = 0;
    public static final int SOURCE_TITLE = 1;
    public static final int SOURCE_KEYWORDS = 2;
    private static final String[]   //must be in the order given by the above constants
            sourceNames = {
                Message.Arg(bundle, "keyimport.from.all"),
                Message.Arg(bundle, "keyimport.from.pagetitle"),
                Message.Arg(bundle, "keyimport.from.metakewords")};


    private EscapeDialog dialog;

    private static final int
            DIALOG_WIDTH = 500,
            DIALOG_HEIGHT = 400;

    private KeywordSink importer;
    private PreferenceStore settings;
    private ProxySettings proxySettings;
    private JFrame ownerFrame;
    /**
     * The list offered by chooseEncoding when a page declares no charset.
     */
    private final String[] charsets = Charsets.names();
    /**
     * Text placed in the URL field at start, loaded from settings under LAST_URL_KEY with an empty
     * default.
     */
    private String lastUrl;

    public static final String LAST_URL_KEY = "import.lasturl";

    /**
     * Replaced with a new dialog on each startImport; fetchKeywords works on the instance passed
     * to it.
     */
    WaitDialog waitDialog;

    /**
     * Reads the saved URL first because buildUi uses lastUrl to fill and select the URL field,
     * then builds the layout and shows the dialog.
     */
    public KeyImportDialog(KeywordSink importer,
                           PreferenceStore settings,
                           ProxySettings proxySettings,
                           JFrame ownerFrame) {
        this.importer = importer;
        this.settings = settings;
        this.proxySettings = proxySettings;
        this.ownerFrame = ownerFrame;
        lastUrl = "";
        lastUrl = this.settings.getString(LAST_URL_KEY, "");
        buildUi();
        showDialog();
    }

    /**
     * Offers the charset names with UTF-8 preselected. Closing the prompt yields null, which falls
     * back to UTF-8, so the result is never null.
     */
    private String chooseEncoding() {
        String s = (String) JOptionPane.showInputDialog(
                dialog,
                Message.Arg(bundle, "choose.url.encoding"),
                Message.Arg(bundle, "choose.url.encoding"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                charsets,
                "UTF-8");
        if (s == null) {
            s = "UTF-8";
        }
        return s;
    }

    private void buildUi() {
        //dialog
        final String title = Message.Arg(bundle, "keyimport.title");
        dialog = new EscapeDialog(ownerFrame, title, true);
        urlField = new JTextField(lastUrl);
        urlField.setSelectionStart(0);
        // Selecting the whole saved URL lets the user replace it just by typing.
        urlField.setSelectionEnd(lastUrl.length());
        // Enter in the URL field starts the same import as the Import button.
        urlField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    KeyImportDialog.this.startImport();
                }
            }
        });

        JPanel contentPane = (JPanel) dialog.getContentPane();
        GridLayout gridLayout1 = new GridLayout(
                1, 2, 6, 0);
        emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);

        contentPane.setLayout(new BorderLayout());
        inputPanel.setLayout(new BorderLayout(4, 4));
        resultPanel.setLayout(new BorderLayout());
        bottomPanel.setLayout(new BorderLayout());

        okCancelPanel.setLayout(gridLayout1);
        importButton.addActionListener(new ImportListener());
        okButton.addActionListener(new OkListener());
        cancelButton.addActionListener(new CancelListener());

        urlLabel.setText(Message.Arg(bundle, "url.text"));
        importButton.setText(Message.Arg(bundle, "button.import"));
        okButton.setText(AbstractUserInterface.OK_TEXT);
        helpButton.setText(AbstractUserInterface.HELP_TEXT);
        cancelButton.setText(AbstractUserInterface.CANCEL_TEXT);
        try {
            // A failure to register the help button is logged at INFO, and the rest of the dialog
            // is still built.
            AbstractUserInterface.getHelpDialog().registerHelpButton("query", helpButton);
        } catch (Exception ex) {
            AppLog.log(Level.INFO, "Help problem " + ex.getMessage());
        }

        inputPanel.setBorder(emptyBorder);
        resultPanel.setBorder(emptyBorder);
        bottomPanel.setBorder(emptyBorder);

        JPanel keywordsPanel = new JPanel(new BorderLayout());
        keywordsPanel.setBorder(BorderFactory.createTitledBorder(Message.Arg(bundle, "import.kw.found")));
        scrollPane = new CustomScrollPane(keywordArea);
        keywordsPanel.add(scrollPane, BorderLayout.CENTER);

        sourceLabel.setText(Message.Arg(bundle, "keyimport.from"));
        // The items must be added in SOURCE_ALL, SOURCE_TITLE, SOURCE_KEYWORDS order so that each
        // item's index matches its constant.
        sourceCombo.addItem(sourceNames[SOURCE_ALL]);
        sourceCombo.addItem(sourceNames[SOURCE_TITLE]);
        sourceCombo.addItem(sourceNames[SOURCE_KEYWORDS]);

        JPanel panelB = new JPanel(new BorderLayout(4, 4));
        panelB.add(urlField, BorderLayout.CENTER);
        panelB.add(importButton, BorderLayout.EAST);

        panelB.add(urlLabel, BorderLayout.WEST);
        JPanel panelA = new JPanel(new BorderLayout(4, 4));
        panelA.add(sourceLabel, BorderLayout.WEST);
        panelA.add(sourceCombo, BorderLayout.CENTER);

        inputPanel.add(panelB, BorderLayout.NORTH);
        inputPanel.add(panelA, BorderLayout.WEST);

        contentPane.add(inputPanel, BorderLayout.NORTH);
        contentPane.add(resultPanel, BorderLayout.CENTER);
        resultPanel.add(keywordsPanel, BorderLayout.CENTER);
        resultPanel.add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.add(helpButton, BorderLayout.WEST);
        bottomPanel.add(okCancelPanel, BorderLayout.EAST);
        okCancelPanel.add(okButton, null);
        okCancelPanel.add(cancelButton, null);

    }

    /**
     * Rejects an empty or blank URL. The trimmed text is written back because fetchKeywords reads
     * urlField again. The task is queued to start once the modal waitDialog.show() runs, since
     * show() blocks until the task hides it.
     */
    private void startImport() {
        String s = urlField.getText().trim();
        if (s.length() == 0) {
            JOptionPane.showMessageDialog(
                    dialog,
                    Message.Arg(bundle, "keyimport.invalidurl"),
                    Message.Arg(bundle, "error"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        urlField.setText(s);
        waitDialog = new WaitDialog(dialog);
        final BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                KeyImportDialog.this.fetchKeywords(waitDialog);
            }
        };
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                task.start();
            }
        });
        waitDialog.show();
    }

    /**
     * Runs on the background task and always ends by hiding waitDialog, which releases the blocked
     * show() in startImport. Connection failures show an error box only if the wait dialog is
     * still visible; an invalid URL is only logged.
     */
    private void fetchKeywords(final WaitDialog waitDialog) {

        URL url = null;
        String s = urlField.getText();
        if (!s.matches("\\S+://\\S+")) {
            s = "http://" + s;
        }
        try {
            url = new URL(s);
        } catch (MalformedURLException ex) {
            String m = Message.Arg(bundle, "keyimport.invalidurl") + " " + s;
            AppLog.log(Level.SEVERE, m, ex);
            waitDialog.hide();
            return;
        }
        InputStream stream;
        try {
            stream = HttpUtils.openStream(url, 10000, proxySettings);
        } catch (Exception ex) {
            String m = Message.Arg(bundle, "keyimport.cannotconnect") + " " + s;
            AppLog.log(Level.SEVERE, m, ex);
            // If the user has already closed the wait dialog with Cancel, the failure is only
            // logged and no box appears.
            if (waitDialog.dialog.isVisible()) {
                JOptionPane.showMessageDialog(
                        dialog,
                        m,
                        Message.Arg(bundle, "error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            waitDialog.hide();
            return;
        }
        if (stream == null) {
            if (waitDialog.dialog.isVisible()) {
                JOptionPane.showMessageDialog(
                        dialog,
                        Message.Arg(bundle, "keyimport.cannotconnect") + " " + s,
                        Message.Arg(bundle, "error"),
                        JOptionPane.ERROR_MESSAGE);
            }
            waitDialog.hide();
            return;
        }
        // read the page to the buffer - but only BUFFER_SIZE at most
        ByteBuffer bbuf = null;
        String enc = null;
        try {
            bbuf = ByteBuffer.allocate(BUFFER_SIZE);
            readStream(stream, bbuf, s);
            // The bytes are first decoded as UTF-8 only to find the page's charset declaration,
            // then decoded again with that charset, or with the user's choice when none is
            // declared.
            StringBuffer buf = decodeBuffer(bbuf, "UTF-8");
            try {
                enc = WebUtils.GetCharsetFromPageWithoutDefault(buf.toString());
                if (enc == null) {
                    enc = chooseEncoding();
                }
                buf = decodeBuffer(bbuf, enc);
            } catch (UnsupportedEncodingException ex) {
                String m = Message.Arg(bundle, "unenc", enc, s);
                AppLog.log(Level.FINE, m,ex);

            }

            if (buf != null && enc != null) {
                final int selectedIndex = sourceCombo.getSelectedIndex();
                final String title = extractTitle(buf.toString());
                final String keywords = extractKeywords(buf.toString());
                // Text is appended, not replaced, so repeated imports add to what is already in
                // the area. Each append runs through invokeLater so the Swing text area is changed
                // on the event thread.
                switch (selectedIndex) {
                    case SOURCE_ALL: {
                        // For SOURCE_ALL, not-found is reported only when both parts are missing;
                        // otherwise whichever is present is appended, title first.
                        if (title == null && keywords == null) {
                            showNotFound(waitDialog);
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (title != null) {
                                        keywordArea.append(title);
                                    }
                                    if (keywords != null) {
                                        keywordArea.append(keywords);
                                    }
                                }
                            });
                        }
                        break;
                    }
                    case SOURCE_TITLE: {
                        if (title == null) {
                            showNotFound(waitDialog);
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    keywordArea.append(title);
                                }
                            });
                        }
                        break;
                    }
                    case SOURCE_KEYWORDS: {
                        if (keywords == null) {
                            showNotFound(waitDialog);
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    keywordArea.append(keywords);
                                }
                            });
                        }
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            String m = Message.Arg(bundle, "keyimport.notfound");
            AppLog.log(Level.SEVERE, m, ex);
        } finally {
            waitDialog.hide();
            try {
                stream.close();
            } catch (IOException ex) {
                // ignore me
            }
        }
    }

    /**
     * Uses the same rule as the connection errors: the box appears only while the wait dialog is
     * still visible, and the wait dialog is hidden either way.
     */
    private void showNotFound(WaitDialog waitDialog) {
        if (waitDialog.dialog.isVisible()) {
            JOptionPane.showMessageDialog(
                    dialog,
                    Message.Arg(bundle, "keyimport.notfound"),
                    Message.Arg(bundle, "error"),
                    JOptionPane.ERROR_MESSAGE);
        }
        waitDialog.hide();
    }

    /**
     * p1 matches a meta tag whose name=keywords comes before content, and p2 one where content
     * comes first; group 1 or group 2 holds the value, and only the first matching tag is used.
     * Commas or semicolons with surrounding spaces become line breaks: content "red, green;blue"
     * yields "red\ngreen\nblue\n".
     */
    private String extractKeywords(String page) {
        final String p1 = "(?:<meta[^>]*?name\\s*=\\s*(?:\"|')*keywords(?:\"|')*[^>]*?content\\s*=\\s*(?:\"|')([^>]*?)(?:\"|')[^>]*?>)";
        final String p2 = "(?:<meta[^>]*?content\\s*=\\s*(?:\"|')([^>]*?)(?:\"|')[^>]*?name\\s*=\\s*(?:\"|')*keywords(?:\"|')*[^>]*?>)";
        final Pattern pattern = Pattern.compile(p1 + "|" + p2, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(page);
        String res = null;
        if (matcher.find()) {
            res = matcher.group(1);
            // An empty content value from p1 falls through to group 2, which is null when p1
            // matched, so an empty keywords tag counts as not found.
            if (res == null || res.length() <= 0) {
                res = matcher.group(2);
            }
        }
        if (res != null) {
            res = res.replaceAll("\\s*(,|;)\\s*", "\n");
            res = res + "\n";
        }
        return res;
    }

    /**
     * Takes the first <title>...</title> pair, without attributes on the tag, in any letter case
     * and across lines. Whitespace runs collapse to one space, so "<title>Red\n  Shoes</title>"
     * yields "Red Shoes\n". An empty title gives "\n", which still counts as found.
     */
    private String extractTitle(String page) {
        String res = null;
        final String p1 = "<title>(.*?)</title>";
        final Pattern pattern = Pattern.compile(p1, Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        final Matcher matcher = pattern.matcher(page);
        if (matcher.find()) {
            res = matcher.group(1);
        }
        if (res != null) {
            res = res.replaceAll("\\s+", " ");
            res = res + "\n";
        }
        return res;
    }

    /**
     * StringTokenizer skips empty tokens, so blank lines never reach importer, but lines holding
     * only spaces do. The saved URL is the field's current text, which startImport has trimmed if
     * an import was run.
     */
    private void applyImport() {
        settings.putString(LAST_URL_KEY, urlField.getText());
        StringTokenizer toker = new StringTokenizer(keywordArea.getText(), "\n");
        while (toker.hasMoreTokens()) {
            String tok = toker.nextToken();
            importer.addKeyword(tok);
        }
        dialog.dispose();

    }

    /**
     * Opens at a fixed 500x400 size, centred on the owner frame.
     */
    private void showDialog() {
        dialog.setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        dialog.setLocationRelativeTo(ownerFrame);
        dialog.setVisible(true);
    }


    /**
     * 30720 bytes is 30 * 1024; it is both the initial buffer capacity and the step by which
     * readStream grows a buffer.
     */
    private static final int BUFFER_SIZE = 30720;

    /*
     * Decode the bytes that we have read in bbuf to a StringBuffer.
     * Use the charset with the name @param enc
     * @return null if bbuf or enc is null
     */
    private StringBuffer decodeBuffer(ByteBuffer bbuf, String enc) throws UnsupportedEncodingException {
        if (bbuf == null || enc == null) {
            return null;
        }
        final ByteArrayInputStream bais = new ByteArrayInputStream(bbuf.array());
        BufferedReader reader = null;
        try {
            // use the charset of the input instead of using the charset of the locale
            InputStreamReader isw = new InputStreamReader(bais, enc);
            reader = new BufferedReader(isw, BUFFER_SIZE);
            StringBuffer buf = new StringBuffer();
            char[]   temp = new char[4096];

            try {
                for (int n = 0; (n = reader.read(temp, 0, temp.length)) != -1; ) {
                    buf.append(temp, 0, n);
                }
            } catch (IOException e) {
                String m = "Error reading byte array.";
                AppLog.log(Level.FINE, m, e);
            }
            return buf;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // ignore me
                }
            }
        }
    }

    /*
     * Read data from the stream into bbuf and expand the Byte Buffer bbuf if needed
     * until the stream is closed
     */
    private void readStream(InputStream stream, ByteBuffer bbuf, String url) throws Exception {
        final int chunkSize = 4140;
        final int timeouts = 3;
        byte[] buf = new byte[chunkSize];
        int read;
        int totalRead = 0;
        while (true) {
            read = 0;
            int timeoutCount = 0;
            Thread.yield();
            while (read == 0 && timeoutCount < timeouts) {
                try {
                    read = stream.read(buf, 0, buf.length);
                    if (read <= 0) {
                        ++timeoutCount;
                    }
                } catch (SocketTimeoutException e) {
                    ++timeoutCount;
                    String m = "socket read timeout (" + timeoutCount + ") for " + url;
                    AppLog.log(Level.FINE, m);
                } catch (IOException ex) {
                    throw ex;
                }
            }
            if (timeoutCount >= timeouts) {
                String m = "Timeout/IOException: ";
                AppLog.log(Level.FINE, m);
                break; // we have timeout
            }
            if (read < 0) {
                break; // stream closed
            }
            try {
                // The buffer grows by BUFFER_SIZE when the next chunk would not fit: with capacity
                // 30720 and 28980 bytes read (7 chunks), another 4140 would reach 33120, so a
                // 61440-byte buffer receives the 28980 bytes already read. One chunk is always
                // smaller than the growth step, so a single step is enough.
                if (bbuf.array().length < totalRead + read) {
                    final ByteBuffer tb = ByteBuffer.allocate(bbuf.array().length + BUFFER_SIZE);
                    tb.put(bbuf.array(), 0, totalRead);
                    bbuf = tb;
                }
                bbuf.put(buf, 0, read);
                totalRead += read;
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * A modal 200x100 box with a wait message and a Cancel button; the task calls hide() on it
     * when done.
     */
    static class WaitDialog {
        final String message = Message.Arg(bundle, "reg.send.wait");
        JDialog dialog;

        public WaitDialog(JDialog owner) {
            dialog = new JDialog(owner, Message.Arg(bundle, "button.import"), true);
            JLabel msg = new JLabel(message);
            msg.setHorizontalAlignment(SwingConstants.CENTER);
            msg.setVerticalAlignment(SwingConstants.CENTER);
            JButton closeButton = new JButton(AbstractUserInterface.CANCEL_TEXT);
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cancel only hides the dialog and does not stop the running task; the task
                    // then sees the dialog as invisible and skips its error boxes.
                    WaitDialog.this.hide();
                }
            });
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(closeButton);
            JPanel contentPane = (JPanel) dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            contentPane.add(msg, BorderLayout.CENTER);
            contentPane.add(buttonPanel, BorderLayout.SOUTH);
            dialog.setSize(200, 100);
            dialog.setLocationRelativeTo(owner);
        }

        public void show() {
            dialog.setVisible(true);
        }

        public void hide() {
            dialog.setVisible(false);
        }

    }

    /**
     * Closes without importing or saving the URL.
     */
    class CancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            dialog.dispose();
        }
    }

    /**
     * Saves the URL, hands every line to the sink, and closes.
     */
    class OkListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            applyImport();
        }
    }

    /**
     * Same action as pressing Enter in the URL field.
     */
    class ImportListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            startImport();
        }
    }

}
