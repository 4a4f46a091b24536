/*
 * Collects the archived snapshots of one page URL from the Wayback Machine listing and stores
 * those no older than a given Julian day. analyze calls fetchSnapshots to read the listing and
 * pull out link and title pairs with regular expressions. It parses each title as an English "MMM
 * dd, yyyy" date, converts it to a Julian day and drops earlier days. It then calls
 * downloadSnapshot for each snapshot that remains, reporting totals and increments to the
 * DownloadCanceller. The canceller is polled before each snapshot and between buffer reads.
 */
package com.evdevel.keywordanalyzer.wayback;

import com.evdevel.AbstractApplication;
import com.evdevel.project.AbstractProject;
import com.evdevel.util.JulianDay;
import com.evdevel.util.WebUtils;
import com.evdevel.util.HttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to crawl the wayback machine
 */
public class WayBackDownloader {

  private String url;
  private int sinceDate;
  private static class Snapshot {
    private String url;
    private String title;
    public int julianDay;

    public Snapshot(String url, String title) {
      this.url = url;
      this.title = title;
    }

    public String getUrl() {
      return url;
    }

    public String getTitle() {
      return title;
    }
  }
  public WayBackDownloader(String url, int sinceDate) {
    this.url = url;
    this.sinceDate = sinceDate;
  }

  /**
   * Group 1 holds the anchor attributes and text, and group 2 the text between </a> and <br>. For
   * example, <a href="x">Jan 01, 2005</a> *<br> gives group 1 = href="x">Jan 01, 2005 and group 2
   * = " *".
   */
  private static final Pattern rowPattern = Pattern.compile("<a(.*?)</a>(.*?)<br>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern hrefPattern = Pattern.compile("href\\s*=\\s*\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern anchorPattern = Pattern.compile(">(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public void analyze(DownloadCanceller canceller) {
    ArrayList downloadList = fetchSnapshots();
    // A failed or empty listing returns here before SetTotalNumber, so the snapshot progress bar
    // is left unchanged.
    if (downloadList.size() == 0) return;

    // filter below minimum date and compute julian day
    ArrayList snapshots = new ArrayList();
    for (int i = 0; i < downloadList.size(); i++) {
      Snapshot snapshot = (Snapshot)downloadList.get(i);
      Date parsedDate = null;
      int julianDay = -1;
      try {
        // Any exception from parsing the title or converting it to a Julian day skips that
        // snapshot.
        parsedDate = parseDate(dateFormat, snapshot.getTitle());
        julianDay = new JulianDay(parsedDate).GetJulianDay();
      } catch (Exception e) {
        continue;
      }
      // The bound is inclusive. With sinceDate 2450000, a day of 2450000 is kept and 2449999 is
      // dropped.
      if (julianDay >= sinceDate) {
        snapshot.julianDay = julianDay;
        snapshots.add(snapshot);
      }
    }

    // download filtered snapshots
    canceller.SetTotalNumber(snapshots.size());
    for (int i = 0; i < snapshots.size(); i++) {
      if (canceller.IsCanceled()) return;
      Snapshot snapshot = (Snapshot)snapshots.get(i);
      downloadSnapshot(snapshot.getUrl(), snapshot.julianDay, canceller);
      canceller.Increment();
    }
  }

  private static final String dateFormat = "MMM dd, yyyy";

  private ArrayList fetchSnapshots() {
    ArrayList snapshots = new ArrayList();
    BufferedReader br = null;
    StringBuffer sb = new StringBuffer();
    try {
      String line = null;

      // init and open the source connection
      br = HttpUtils.readPageSimple(new URL("http://web.archive.org/web/" + WebUtils.EncodeURL("*/" + url)), 60000, 1, null, AbstractApplication.GetDefaultProxySettings(), "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.1");

      // Each line is buffered with a newline. If reading fails, the text read so far is still
      // parsed below.
      while ((line = br.readLine()) != null) {
        sb.append(line).append("\n");
      }
    } catch (Exception e) {
      AbstractApplication.Log(Level.INFO, "could not connect to url:" + url, e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception _e) {
        }
      }
    }

    Matcher match = rowPattern.matcher(sb.toString());
    while (match.find()) {
      String desc = match.group(2);
      // Rows with nothing between </a> and <br> are skipped.
      if (desc == null || desc.length() == 0) continue;
      String rowText = match.group(1);
      Matcher href = hrefPattern.matcher(rowText);
      if (!href.find()) continue;
      Matcher anchor = anchorPattern.matcher(rowText);
      if (!anchor.find()) continue;
      String url = href.group(1);
      String title = anchor.group(1);
      snapshots.add(new Snapshot(url, title));
    }
    return snapshots;
  }


  private void downloadSnapshot(String url, int julianDay, DownloadCanceller canceller) {
    InputStream is = null;
    OutputStream os = null;

    boolean errors = false;
    File downloaded = null;
    try {
      // open in write mode
      File toStore = new File(AbstractProject.getProjectsFolder(), WebUtils.GetTrimmedURLHash(this.url));
      // Snapshots of one page share a folder named by the hash of the page URL, and each file is
      // named by its Julian day.
      if (!toStore.exists()) toStore.mkdirs();
      downloaded = new File(toStore, Integer.toString(julianDay));
      // An existing file counts as already downloaded, so no connection is made and the file is
      // kept. A second snapshot on the same day is also skipped here.
      if (downloaded.exists()) return;

      // init and open the source connection
      URL source = null;
      if (url.indexOf("://") == -1) {
        source = new URL("http://" + url);
      } else {
        source = new URL(url);
      }
      is = HttpUtils.openStream(source, 60000, AbstractApplication.GetDefaultProxySettings());
      os = new FileOutputStream(downloaded);
      byte buffer[] = new byte[4028];
      for (int nRet = -1; ((nRet = is.read(buffer, 0, buffer.length)) != -1);) {
        // Cancelling mid-download sets errors, so the finally block deletes the partial file after
        // both streams are closed.
        if (canceller.IsCanceled()) {
          errors = true;
          return;
        }
        os.write(buffer, 0, nRet);
      }
    } catch (Exception e) {
      errors = true;
      AbstractApplication.Log(Level.INFO, "could not connect to url:" + url, e);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception _e) {
        }
      }
      if (os != null) {
        try {
          os.close();
        } catch (Exception _e) {
        }
      }

      // remove the partially downloaded file
      if (errors) {
        if (downloaded != null)
          downloaded.delete();
      }
    }
  }


  /**
   * The English locale is needed so month abbreviations such as "Jan" parse. Failure returns null
   * instead of throwing.
   */
  protected Date parseDate(String format, String value) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
    Date date = null;
    try {
      date = dateFormat.parse(value);
    } catch (Exception e) {
      return null;
    }

    return date;
  }
}
