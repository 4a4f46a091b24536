/*
 * Date panel whose start choice is either the beginning or today and whose stop choice is today.
 * The combos hold the sentinel values 0 and -1, and these are turned into Julian day numbers when
 * read. One renderer is shared by both combos.
 */
package com.evdevel.ui;

import com.evdevel.project.AbstractProject;
import com.evdevel.util.JulianDay;
import com.evdevel.util.Message;

import java.util.Vector;

import javax.swing.JDialog;

public class BeginningTodayDatePanel extends DatePanel {

  private DateComboBoxRenderer renderer;

  public BeginningTodayDatePanel(AbstractProject projectInfo, JDialog handler) {
    super(projectInfo, handler);

    String text1 = Message.Arg(resources, "backup.beginning");
    String text2 = Message.Arg(resources, "backup.today");
    String text3 = this.selectLabel;
    renderer = new DateComboBoxRenderer(text1, text2, text3);
  }

  @Override
  public int startJulian() {
    // 0 stands for the beginning and becomes the project's database version. That value is stored
    // back into startValue, so later calls return it without reaching this check again.
    if (startValue == 0) { // "beginning"
      startValue = projectInfo.getDatabaseVersion();
    } else if (startValue == -1) { // "today"
      JulianDay today = new JulianDay();

      return today.GetJulianDay();
    }

    return startValue;
  }

  @Override
  public int stopJulian() {
    // -1 stands for today and is worked out anew on each call, so the result follows the current
    // date.
    if (stopValue == -1) {
      JulianDay today = new JulianDay();

      return today.GetJulianDay();
    }

    return stopValue;
  }

  @Override
  protected void initStartRenderer() {
    startCombo.setRenderer(renderer);
  }

  @Override
  protected void initStopRenderer() {
    stopCombo.setRenderer(renderer);
  }

  @Override
  protected void initStartCombo() {
    Vector startList = new Vector();

    // Start entries are 0 as the beginning sentinel, followed by today's Julian day as a concrete
    // value.
    startList.add(Integer.valueOf(0));
    startList.add(Integer.valueOf((new JulianDay()).GetJulianDay()));

    ListComboBoxModel model = new ListComboBoxModel(startList);
    startCombo.setModel(model);
  }

  @Override
  protected void initStopCombo() {
    Vector stopList = new Vector();

    stopList.add(Integer.valueOf(-1));
    stopList.add(Integer.valueOf((new JulianDay()).GetJulianDay()));

    ListComboBoxModel model = new ListComboBoxModel(stopList);
    stopCombo.setModel(model);
  }

}
