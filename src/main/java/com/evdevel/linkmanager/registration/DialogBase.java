/*
 * Abstract wizard page that sets a window icon, localized back and next button labels, the grid
 * and title, and then the page image.
 */
package com.evdevel.linkmanager.registration;

import com.evdevel.registration.AbstractDialogBase;

import java.awt.HeadlessException;
import java.net.URL;

import javax.swing.ImageIcon;

public abstract class DialogBase extends AbstractDialogBase
{
  public DialogBase(int i) throws HeadlessException
  {
    // The step number picks the image, e.g. 2 gives com/evdevel/ui/images/step2.png.
    this("com/evdevel/ui/images/step" + i + ".png");
  }

  /** A page showing the given image on its left. */
  public DialogBase(String image) throws HeadlessException
  {
    URL url = ClassLoader.getSystemResource(
        "com/evdevel/ui/images/logo-alm.png");
    ImageIcon icon = new ImageIcon(url);
    this.SetIconImage( icon );
    backText = "< " + resources.getString("reg.back");
    nextText = resources.getString("reg.next") + " >";
    SetGridAndTitle();
    SetImage(image);
  }
}
