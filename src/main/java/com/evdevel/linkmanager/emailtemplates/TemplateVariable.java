package com.evdevel.linkmanager.emailtemplates;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.util.Message;

import javax.swing.JOptionPane;

/**
 * A struct containing one mail template variable.
 */
public class TemplateVariable
{
   private String token;
   private String label;
   private String value;

   /**
    * Keys in the dotted form that isDefaultValue builds from a token.
    */
   public static final String FIRST_NAME_KEY = "recipient.first.name";
   public static final String LAST_NAME_KEY = "recipient.last.name";
   

   TemplateVariable(String token, String label, String value) 
   {
      this.token = token;
      this.label = label;
      this.value = value;
   }

   /**
    * Returns the token that identifies the string.
    */
   public String getToken()
   {
      return token;
   }

   /**
    * Returns the display label of this variable
    */
   public String getLabel()
   {
      return label;
   }

   /**
    * Return the string that describes this object.
    */
   @Override
   public String toString()
   {
      return label;
   }

   /**
    * Returns the value of the variable.
    */
   public String getValue()
   {
      return value;
   }
   
   /**
    * Asks the user to select one of the variables.
    */
   
   public static TemplateVariable chooseVariable()
   {
      Object [] options = ContactPlaceholders.getDefaultPlaceholders().toArray();
      
      return (TemplateVariable) JOptionPane.showInputDialog(
            UserInterface.GetFrame(),
            Message.Arg(Application.ds(), "choose.variable"),
            Message.Arg(Application.ds(), "choose.variable"),
            JOptionPane.INFORMATION_MESSAGE, null, 
            options, options.length > 0 ? options[0] : null);
   }
   
   /**
    * Return true if the value is not customized.
    */
   public static boolean isDefaultValue(TemplateVariable var)
   {
      String token = var.getToken();
      // Drops the first and last character of the token and turns underscores into dots. For
      // example, a token "%recipient_first_name%" gives "recipient.first.name", the same as
      // FIRST_NAME_KEY. A token needs at least two characters, or substring throws.
      String defaultKey = var.getToken().substring(
         1, token.length() - 1).replaceAll("_", ".");

      // A null value throws here. Any value other than the stored default counts as customized.
      return var.getValue().equals(BaseContactDetails.GetDefault(defaultKey));
   }
}
