/*
 * Wizard page that carries the prospect search's shared state: the found URLs, the prospect limit,
 * a settings map, the search keyword, and sets of exclusions, keywords, link patterns and title
 * patterns. Pages such as DefineResourcePages fill the sets through the string setters, and the
 * expand methods then produce concrete search patterns by replacing the keyword placeholder. On
 * finish, every prospect without a category is placed in a "found link partners" category and the
 * list is handed to the project.
 */
package com.evdevel.linkmanager.ui.wizard.sekeyword;

import com.evdevel.linkmanager.Application;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.searchengine.ISearchKeyword;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.util.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The wizard for managing the referrers gather process
 * 
 */
public class ProspectsWizard extends WizardPage
{
  private int prospectLimit;
  private ArrayList prospectURLs = new ArrayList();
  private Project project;
  private HashMap settingsMap;
  private ISearchKeyword searchKeyword;
  private HashSet exclusions;
  private HashSet keywords;
  private HashSet linkPatterns;
  private HashSet titlePatterns;
  private boolean competitionMode;

  public ProspectsWizard(Project project, boolean competition)
  {
    super(null);
    this.project = project;
    competitionMode = competition;
  }

  @Override
  public boolean canFinish()
  {
    return true;
  }

  @Override
  public boolean onFinish()
  {
    // Wraps the list with category filled in into a Vector for the project's reload.
    project.reloadLinks(new Vector(getProspectsWithCategory()));
    return true;
  }

  @Override
  public String getName()
  {
    return "ProspectsWizard";
  }

  @Override
  public String getDescription()
  {
    return Message.Arg(Application.getResources(), "prospect.wizard.desc");
  }

  @Override
  public boolean isSkippable()
  {
    return false;
  }

  @Override
  public String getNotes()
  {
    return "";
  }

  @Override
  public String getSubtitle()
  {
    return "";
  }

  @Override
  public int getPageType()
  {
    return 0;
  }

  @Override
  public String getIconPath()
  {
    return "com/evdevel/ui/images/update.png";
  }

  @Override
  public String getHelpId()
  {
    return "potential-gather";
  }

  /**
   * Mutates the stored prospects in place and returns the internal list itself, not a copy. A
   * prospect counts as uncategorized when it has no category or one whose ID is -1. The category
   * name depends on competition mode and is fetched or created in project settings.
   */
  public ArrayList getProspectsWithCategory()
  {
    Vector v = project.getProjectSettings().getReferrerCategories();
    ReferrerCategory cat =
        project.getProjectSettings().getOrCreateReferrerCategory(isCompetitionMode() ? "Found link partners (Competition)"
            : "Found link partners", v);
    for( int i = 0; i < prospectURLs.size(); i++ )
    {
      GatheredProspectURL gpu = (GatheredProspectURL) prospectURLs.get(i);
      // not yet assigned to a category
      if( gpu.GetReferrerCategory() == null || gpu.GetReferrerCategory().GetId() == -1 )
      {
        gpu.SetReferrerCategory(cat);
      }
    }
    return prospectURLs;
  }

  /**
   * Copies the elements into the internal list, so later changes to the given list do not affect
   * this wizard.
   */
  public void setProspectURLs(ArrayList a)
  {
    prospectURLs.clear();
    prospectURLs.addAll(a);
  }

  public void setProspectLimit(int limit)
  {
    prospectLimit = limit;
  }

  public int getProspectLimit()
  {
    return prospectLimit;
  }

  public void setSettingsMap(HashMap m)
  {
    settingsMap = m;
  }

  /**
   * Created empty on first access, so this getter never returns null.
   */
  public HashMap getSettingsMap()
  {
    if( settingsMap == null )
    {
      settingsMap = new HashMap();
    }
    return settingsMap;
  }

  public void setSearchKeyword(ISearchKeyword k)
  {
    searchKeyword = k;
  }

  public ISearchKeyword getSearchKeyword()
  {
    return searchKeyword;
  }

  /**
   * Splits on newlines, trims each line and replaces any earlier contents; duplicates collapse. An
   * empty string still yields a set holding one empty string. The other three setters below follow
   * the same rule for their own set.
   */
  public void setExclusions(String m)
  {
    if( exclusions == null )
    {
      exclusions = new HashSet();
    }
    else
    {
      exclusions.clear();
    }
    String[] list = m.split("\n");
    if( list != null )
    {
      for( int i = 0; i < list.length; i++ )
      {
        exclusions.add(list[i].trim());
      }
    }
  }

  public void setKeywords(String m)
  {
    if( keywords == null )
    {
      keywords = new HashSet();
    }
    else
    {
      keywords.clear();
    }
    String[] list = m.split("\n");
    if( list != null )
    {
      for( int i = 0; i < list.length; i++ )
      {
        keywords.add(list[i].trim());
      }
    }
  }

  public void setLinkPatterns(String m)
  {
    if( linkPatterns == null )
    {
      linkPatterns = new HashSet();
    }
    else
    {
      linkPatterns.clear();
    }
    String[] list = m.split("\n");
    if( list != null )
    {
      for( int i = 0; i < list.length; i++ )
      {
        linkPatterns.add(list[i].trim());
      }
    }
  }

  public void setTitlePatterns(String m)
  {
    if( titlePatterns == null )
    {
      titlePatterns = new HashSet();
    }
    else
    {
      titlePatterns.clear();
    }
    String[] list = m.split("\n");
    if( list != null )
    {
      for( int i = 0; i < list.length; i++ )
      {
        titlePatterns.add(list[i].trim());
      }
    }
  }

  /**
   * These set getters return null until the matching setter has run once.
   */
  public HashSet getExclusions()
  {
    return exclusions;
  }

  public HashSet getLinkPatterns()
  {
    return linkPatterns;
  }

  public HashSet getTitlePatterns()
  {
    return titlePatterns;
  }

  public HashSet getKeywords()
  {
    return keywords;
  }

  public boolean isCompetitionMode()
  {
    return competitionMode;
  }

  @Override
  public String getActionLabel()
  {
    return UserInterface.getMessage("add.as.referrers");
  }

  /**
   * Returns null when there are no link patterns, and the stored set itself when there are no
   * keywords. Otherwise each pattern without the placeholder is kept as is, and each pattern with
   * it becomes one entry per keyword. For example, patterns {"[keyword] resources", "add a link"}
   * with keywords {"golf", "tennis"} give {"golf resources", "tennis resources", "add a link"}.
   */
  public HashSet expandLinkPatterns()
  {
    if( linkPatterns == null || linkPatterns.size() == 0 )
    {
      return null;
    }
    if( keywords == null || keywords.size() == 0 )
    {
      return linkPatterns;
    }
    HashSet<String> newset = new HashSet();
    for( String lpattern : (HashSet<String>) linkPatterns )
    {
      if( lpattern.indexOf(DefineResourcePages.KEYWORD_PLACEHOLDER) == -1 )
      {
        newset.add(lpattern);
      }
      else
      {
        for( String keyword : (HashSet<String>) keywords )
        {
          // replace substitutes every occurrence of the placeholder in the pattern, not only the
          // first.
          newset.add(lpattern.replace(DefineResourcePages.KEYWORD_PLACEHOLDER, keyword));
        }
      }
    }
    return newset;

  }

  /**
   * Same expansion as expandLinkPatterns, applied to the title patterns with the same keyword set.
   */
  public HashSet expandTitlePatterns()
  {
    if( titlePatterns == null || titlePatterns.size() == 0 )
    {
      return null;
    }
    if( keywords == null || keywords.size() == 0 )
    {
      return titlePatterns;
    }
    HashSet<String> newset = new HashSet();
    for( String lpattern : (HashSet<String>) titlePatterns )
    {
      if( lpattern.indexOf(DefineResourcePages.KEYWORD_PLACEHOLDER) == -1 )
      {
        newset.add(lpattern);
      }
      else
      {
        for( String keyword : (HashSet<String>) keywords )
        {
          newset.add(lpattern.replace(DefineResourcePages.KEYWORD_PLACEHOLDER, keyword));
        }
      }
    }
    return newset;
  }

}
