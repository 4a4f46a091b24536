/*
 * Host for a time range dialog: supplies its captions, formats, prefix, suffix and precision, and
 * takes the picked range through setRange and the dialog through attachDialog.
 */
package com.evdevel.ui;

public interface TimeRangeHost {

  /*UI*/
  public String getTitle();
  public String getFromLabel();
  public String getToLabel();
  public String getOkCaption();
  public String getCancelCaption();
  public String getHelpCaption();
  public String getDateFormat();
  public String getTimeFormat();


  /*content*/
  public String getPrefix();
  public String getSuffix();
  public int getPrecision();

  public void setRange(long start, long stop);

  public void attachDialog(TimeRangeDialog timeRangeDialog);
}
