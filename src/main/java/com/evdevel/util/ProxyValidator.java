/*
 * Checks HTTP proxies by fetching a fixed web page through each one. A proxy is accepted only if
 * the response is below 400, has a body, and has a title containing the expected word. testProxy
 * does the check and can report it in a dialog, while checkProxy and validateSettings wrap it with
 * CHECKING, VALID or INVALID states on a ProxySettings. The two validateProxiesAsync overloads
 * start a background task that runs ProxyCheckTask for every proxy on a five-thread pool; on macOS
 * a helper loop repaints the view until the shared done flag is set. filterWorkingProxies checks
 * sequentially without dialogs.
 */
package com.evdevel.util;

import com.evdevel.AbstractApplication;
import com.evdevel.BackgroundTask;
import com.evdevel.NamedThreadFactory;
import com.evdevel.ui.AbstractUserInterface;
import com.evdevel.ui.PleaseWait;
import com.evdevel.ui.treetable.JTreeTable;
import com.evdevel.userlogger.UserLogger;
import com.evdevel.util.keywordanalyzer.KeywordAnalyzerPatterns;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ProxyValidator {

    /**
     * Shared between a running validation and its repaint loop; volatile so that the loop sees the
     * final true set by the validating thread.
     */
    private volatile boolean done = false;
    /**
     * Read once when the class loads, so it reflects the application bundle at that moment.
     */
    public static ResourceBundle bundle = AbstractApplication.getResourceBundle();

    /**
     * Check if a proxy is valid and update its state. When the UI is shown a
     * wait dialog is displayed while the check runs.
     */
    public void checkProxy(final ProxySettings settings) {
        // With a UI, the check runs on a BackgroundTask while the wait dialog is shown, and the
        // task closes that dialog once validateSettings has finished.
        if (AbstractApplication.ShowUI()) {
            PleaseWait w = new PleaseWait(null, AbstractUserInterface.GetFrame(),
                    Message.Arg(AbstractApplication.getResourceBundle(), "reg.send.wait"), true, true,
                    Message.Arg(AbstractApplication.getResourceBundle(), "msg.check.proxy"), 200, 120,
                    true, true);
            final PleaseWait wait = w;
            BackgroundTask task = new BackgroundTask() {
                @Override
                public void run() {
                    validateSettings(settings);
                    wait.closeWait();
                }
            };
            // Started before showWait, so the check runs even if showWait does not return until
            // the dialog closes.
            task.start();
            wait.showWait();
        } else {
            validateSettings(settings);
        }
    }

    private void validateSettings(ProxySettings settings) {
        if (settings == null) {
            return;
        }
        // testProxy is called with showDialog true, so this path also shows the passed or error
        // message.
        settings.setState(ProxySettings.ProxyState.CHECKING);
        boolean result = testProxy(settings, true);
        if (result) {
            settings.setState(ProxySettings.ProxyState.VALID);
        } else {
            settings.setState(ProxySettings.ProxyState.INVALID);
        }
    }

    /**
     * Test a proxy asynchronously. When finished the state of the proxies will
     * be updated so depending on the UI the call has to refresh.
     */
    public void validateProxiesAsync(final Vector categories, final JTreeTable control) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                runTreeValidation(categories, control);
            }
        };
        task.start();
    }

    /**
     * Synchronized on the validator, so a second tree or table validation on the same instance
     * waits until this one has finished and done is not reset under a running loop.
     */
    private synchronized void runTreeValidation(final Vector categories, final JTreeTable control) {

        if (categories == null) {
            return;
        }

        done = false;
        // setup a background thread that will keep the table in sync
        if (control != null && SystemInfo.isMac()) {
            BackgroundTask syncTask = new BackgroundTask() {
                @Override
                public void run() {
                    while (!done) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                control.repaint();
                            }
                        });

                    }
                }
            };
            syncTask.start();
        }

        // One task per proxy across all categories; Executors.callable wraps each Runnable with a
        // null result.
        Collection tasks = new LinkedList();
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            ProxiesCategory category = (ProxiesCategory) it.next();
            ArrayList proxies = category.getProxies();
            for (Iterator iter = proxies.iterator(); iter.hasNext();) {
                ProxySettings settings = (ProxySettings) iter.next();
                tasks.add(Executors.callable(new ProxyCheckTask(settings)));
            }
        }

        // setup the executor service
        int threads = 5;
        // Fixed pool of five threads with an unbounded queue, so at most five proxies are checked
        // at once and the rest wait.
        ExecutorService service =
                new ThreadPoolExecutor(threads, threads, 50000L, TimeUnit.MILLISECONDS, // keep alive time
                new LinkedBlockingQueue(), new NamedThreadFactory("proxyvalidate.theadpool"));


        // Cleared again before the tasks run.
        done = false;

        // evaluate the tasks in parallel
        try {
            // invokeAll blocks until every task has completed. get then only rethrows a task's
            // failure, which is logged so that one bad proxy does not stop the others being
            // inspected.
            List futures = service.invokeAll(tasks);
            for (Iterator it2 = futures.iterator(); it2.hasNext();) {
                Future future = (Future) it2.next();
                try {
                    future.get();
                } catch (Throwable e) {
                    AbstractApplication.log(Level.INFO, "Failed to finish testing proxies", e);
                }
            }
        } catch (Throwable e) {
            // Setting done on failure stops the repaint loop; the line after the catch sets it
            // again for the normal path.
            done = true;
            AbstractApplication.log(Level.INFO, "Failed to invoke proxy testing thread", e);
        }
        done = true;
        // The pool threads are released after each run, since a new pool is made per call.
        service.shutdown();
    }

    /**
     * Same flow as the tree overload, but the list holds ProxySettings directly instead of
     * categories.
     */
    public void validateProxiesAsync(final Vector settingsList, final JTable table) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                runTableValidation(settingsList, table);
            }
        };
        task.start();
    }

    private synchronized void runTableValidation(final Vector settingsList, final JTable table) {
        if (settingsList == null) {
            return;
        }

        done = false;
        // setup a background thread that will keep the table in sync
        if (table != null && SystemInfo.isMac()) {
            BackgroundTask syncTask = new BackgroundTask() {
                @Override
                public void run() {
                    while (!done) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                        SwingUtilities.invokeLater(new Runnable() {

                            public void run() {
                                table.repaint();
                            }
                        });

                    }
                }
            };
            syncTask.start();
        }

        // One task per entry, in list order.
        Collection tasks = new LinkedList();
        for (int i = 0; i < settingsList.size(); i++) {
            tasks.add(Executors.callable(new ProxyCheckTask((ProxySettings) settingsList.get(i))));
        }

        // setup the executor service
        int threads = 5;
        ExecutorService service =
                new ThreadPoolExecutor(threads, threads, 50000L, TimeUnit.MILLISECONDS, // keep alive time
                new LinkedBlockingQueue(), new NamedThreadFactory("proxyvalidate.theadpool"));


        done = false;

        // evaluate the tasks in parallel
        try {
            List futures = service.invokeAll(tasks);
            for (Iterator it2 = futures.iterator(); it2.hasNext();) {
                Future future = (Future) it2.next();
                try {
                    future.get();
                } catch (Throwable e) {
                    AbstractApplication.log(Level.INFO, "Failed to finish testing proxies", e);
                }
            }
        } catch (Throwable e) {
            done = true;
            AbstractApplication.log(Level.INFO, "Failed to invoke proxy testing thread", e);
        }
        done = true;
        service.shutdown();
    }

    /**
     * Go through a list of proxies and return a new list containing only
     * the proxies working. This call is synchronous, it will only return when
     * all proxies were checked.
     */
    public static Vector filterWorkingProxies(final Vector settingsList) {

        // A null list gives null rather than an empty Vector.
        if (settingsList == null) {
            return null;
        }

        Vector workingSettings = new Vector();
        for (int i = 0; i < settingsList.size(); i++) {
            ProxySettings o = (ProxySettings) settingsList.get(i);
            // Checked one after another with no dialog, so the call lasts as long as all checks
            // together.
            boolean result = testProxy(o, false);
            if (result) {
                workingSettings.add(o);
            }
        }

        return workingSettings;
    }

    /** The working proxies of the list, as filterWorkingProxies finds them. */
    public static Vector validateSettings(Vector settingsList) {
        return filterWorkingProxies(settingsList);
    }

    public static boolean testProxy(ProxySettings settings, boolean showDialog) {
        boolean testResult = true;
        String errorMsg = null;
        try {
            // Any exception thrown by the fetch is treated as a failed proxy in the catch below.
            HttpUtils.HttpResult result = HttpUtils.fetchPage(
                    new URL("http://www.google.com"), 15000, 30000, settings, true);
            if (result.getStatusCode() >= 400) {
                String message = "Proxy failed after executing method: " + settings.getHost() + ":" + settings.getPort() + " HTTP Response was:" + result.getStatusCode();
                UserLogger.getInstance().log(2, message);
                AbstractApplication.log(Level.INFO, message);
                // Status 407 gets its own proxy authentication message; any other status of 400 or
                // above reports the code.
                if (result.getStatusCode() == 407) {
                    errorMsg = Message.Arg(bundle, "proxyauth1");
                } else {
                    errorMsg = Message.Arg(bundle, "proxy.test.failed.response", result.getStatusCode());
                }
                testResult = false;
            } else if (result.getBody() == null) {
                String message = "Proxy failed: " + settings.getHost() + ":" + settings.getPort();
                UserLogger.getInstance().log(2, message);
                AbstractApplication.log(Level.INFO, message);
                errorMsg = Message.Arg(bundle, "proxy.test.failed.empty.response", result.getStatusCode());
                testResult = false;
            } else if (!isGoogleTitle(result.getBody())) {
                String message = "Proxy failed: " + settings.getHost() + ":" + settings.getPort() + " " + result.getBody();
                UserLogger.getInstance().log(2, message);
                AbstractApplication.log(Level.INFO, message);
                errorMsg = Message.Arg(bundle, "proxy.test.failed.response", result.getStatusCode());
                testResult = false;
            }
        } catch (Exception e) {
            String message = "Proxy failed: " + settings.getHost() + ":" + settings.getPort();
            UserLogger.getInstance().log(2, message);
            AbstractApplication.log(Level.INFO, message, e);
            errorMsg = Message.Arg(bundle, "proxy.test.failed");
            testResult = false;
        }

        // Without showDialog no message box appears, which is how the pool tasks and
        // filterWorkingProxies call it.
        if (!showDialog) {
            return testResult;
        }
        // Whether the check passed or failed, a modal message box is shown on the main frame.
        if (testResult) {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                    Message.Arg(bundle, "proxy.test.passed"), Message.Arg(bundle, "info"),
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(AbstractUserInterface.GetFrame(),
                    errorMsg,
                    Message.Arg(bundle, "error"), JOptionPane.ERROR_MESSAGE);
        }
        return testResult;
    }

    /**
     * Takes the first match of the title pattern, passes it through ReplaceHTMLSpecialEntities,
     * collapses whitespace runs to single spaces and compares case-insensitively, so a title with
     * the word in capitals still passes. No title match gives false.
     */
    private static boolean isGoogleTitle(String text) {
        if (text == null) {
            return false;
        }

        // determine the title
        Matcher matchHTML = KeywordAnalyzerPatterns.TITLE_PATTERN.matcher(text);
        String title = null;
        if (matchHTML.find()) {
            title = matchHTML.group(1);
            if (title != null) {
                title = WebUtils.ReplaceHTMLSpecialEntities(title);
                title = title.replaceAll("\\s+", " ");
            }
        }

        // ensure we have title
        if (title == null) {
            return false;
        }
        return title.toLowerCase().contains("google");
    }

    /**
     * Runnable used by both validation pools; it sets the same CHECKING, VALID and INVALID states
     * as validateSettings but never shows a dialog.
     */
    static class ProxyCheckTask
            implements Runnable {

        private ProxySettings settings;

        public ProxyCheckTask(ProxySettings settings) {
            this.settings = settings;
        }

        public void run() {
            settings.setState(ProxySettings.ProxyState.CHECKING);
            boolean result = testProxy(settings, false);
            if (result) {
                settings.setState(ProxySettings.ProxyState.VALID);
            } else {
                settings.setState(ProxySettings.ProxyState.INVALID);
            }
        }
    }
}
