package com.evdevel.linkmanager.emailtemplates;

/**
 * Listener for the email server settings.
 */
public interface EmailSettingsListener 
{
   /**
    * Each callback receives the settings object involved. Reset passes none.
    */
   public void onSettingsAdded(EmailSettings settings);
   public void onSettingsChanged(EmailSettings settings);
   public void onSettingsReset();  
}
