/*
 * Runs a three-page Swing wizard that picks referrers by filter and applies one action to them.
 * The first page shows a shared FilterPanel and the third shows a shared ActionPanel; both are
 * filled from project preferences when built and written back in onFinish. The middle page and
 * onFinish both call filterReferrers, which reads the filter panel's current choices, the tag
 * items, the referrerIds set and the domain ages. onFinish then hands the matches, the chosen
 * action and a ReferrerCategory or LinkCategory selection to Project.applyReferrerAction.
 */
package com.evdevel.linkmanager.ui.actions;

import com.evdevel.linkmanager.db.LinkCategory;
import com.evdevel.linkmanager.db.LinkCategoryItem;
import com.evdevel.linkmanager.db.LinkCategoryItemResultSet;
import com.evdevel.linkmanager.db.Referrer;
import com.evdevel.linkmanager.db.ReferrerCategory;
import com.evdevel.linkmanager.project.Project;
import com.evdevel.linkmanager.ui.UserInterface;
import com.evdevel.linkmanager.util.IRankChange;
import com.evdevel.resultset.HashtableResultSet;
import com.evdevel.ui.contexthelp.ContextHelpFactory;
import com.evdevel.ui.contexthelp.ContextHelpSet;
import com.evdevel.ui.wizard.WizardPage;
import com.evdevel.ui.wizard.WizardPage2;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FilterActionWizard extends WizardPage {

    /**
     * The full referrer list given at construction. Each filtering pass reads it without changing
     * it and casts each element to Referrer.
     */
    private Vector referrers;
    private Project project;
    private LinkCategoryItemResultSet linkCategoryItems;
    /**
     * Used only by display filters 2 and 3, which test whether it contains a referrer's
     * GetReferrerID value.
     */
    private Set referrerIds;
    /**
     * Replaced on each filtering pass, by the matching page and again by onFinish, so it holds the
     * result of whichever pass ran last.
     */
    private Vector matchingReferrers;
    /**
     * Maps a domain id, as a string, to a stored number that ActionTemplate.computeDomainAge turns
     * into years.
     */
    private HashtableResultSet domainAges;
    private FilterPanel filterPanel;
    private ActionPanel actionPanel;

    public static final String SHOW_CONTEXT_HELP = "FilterActionWizard.ShowContextHelp";

    public FilterActionWizard(Project project, Vector rs, LinkCategoryItemResultSet linkCategoryItems, Set referrerIds, HashtableResultSet domainAges) {
        super(null);

        this.referrers = rs;
        this.domainAges = domainAges;
        this.linkCategoryItems = linkCategoryItems;
        this.referrerIds = referrerIds;
        this.project = project;

        // Both panels get true as their second argument, while TriggerActionWizard passes false.
        // They are filled from the project's saved preferences, which onFinish writes back.
        filterPanel = new FilterPanel(this.project, true);
        actionPanel = new ActionPanel(this.project, true);
        filterPanel.LoadPrefsFromProject();
        actionPanel.LoadPrefsFromProject();

        // The page order sets the flow: choose filters, see what matches, then choose the action.
        WizardPage2[] tabPages = new WizardPage2[3];
        tabPages[0] = new FilterWizardFilterPage();
        tabPages[1] = new MatchingReferrersPage();
        tabPages[2] = new FilterWizardActionPage();
        setPages(tabPages);
    }

    /**
     * The action is applied to a fresh filtering of the referrers, so it follows the current filter
     * choices whether or not the matching page built its panel.
     */
    @Override
    public boolean onFinish() {

        // Preferences go to the project before the action is applied, so they are kept even if
        // applyReferrerAction throws.
        filterPanel.SavePrefsToProject();
        actionPanel.SavePrefsToProject();

        ReferrerCategory refcat = null;
        LinkCategory linkCategory = null;
        // get the additional selection made for the chosen action
        Object selection = actionPanel.GetAdditionalSelection(actionPanel.GetSelectedAction());
        // pull the correct category
        if (selection != null) {
            // The selection can be a ReferrerCategory or a LinkCategory, depending on the action.
            // Anything else, or null, leaves both null for applyReferrerAction.
            if (selection instanceof ReferrerCategory) {
                refcat = (ReferrerCategory) selection;
            }
            if (selection instanceof LinkCategory) {
                linkCategory = (LinkCategory) selection;
            }
        }

        // tell the project to apply the requested action to the referrers
        matchingReferrers = filterReferrers();
        // The action gets the whole matching Vector in one call. An empty match list is passed on
        // as it is.
        project.applyReferrerAction(matchingReferrers, actionPanel.GetSelectedAction(), refcat, linkCategory);

        return true;
    }

    @Override
    public String getWizardTitle() {
        return null;
    }

    @Override
    public String getWizardDescription() {
        return null;
    }

    @Override
    public String getImagePath() {
        return "com/evdevel/ui/images/update.png";
    }

    @Override
    public String getWizardHelpID() {
        return null;
    }

    @Override
    public String getNotReadyMessage() {
        return null;
    }

    @Override
    public String getNotReadyMessageTitle() {
        return null;
    }

    @Override
    public int getNotReadyDialogType() {
        return 0;
    }

    /**
     * The wizard itself never blocks finishing. The filter page reports its own readiness through
     * IsReadyToFinish.
     */
    @Override
    public boolean isReadyToFinish() {
        return true;
    }

    @Override
    public boolean isCancelEnabled() {
        return true;
    }

    /**
     * Shows the shared filterPanel instance, so the choices made on this page are the ones
     * filterReferrers reads later.
     */
    class FilterWizardFilterPage
            implements WizardPage2 {

        private ContextHelpSet contextHelp;

        public boolean Finish() {
            return true;
        }

        public ContextHelpSet GetContextHelp() {
            // The help set is built on the first request and cached, so later calls return the
            // same object.
            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();
            contextHelp.add(ContextHelpFactory.create("select-filter", null));
            contextHelp.add(ContextHelpFactory.create("select-filter-rank", null));
            contextHelp.add(ContextHelpFactory.create("select-filter-text", null));
            contextHelp.add(ContextHelpFactory.create("select-filter-category", null));
            contextHelp.add(ContextHelpFactory.create("select-filter-tag", null));
            contextHelp.add(ContextHelpFactory.create("select-filter-display", null));
            return contextHelp;
        }

        public String GetDescription() {
            return UserInterface.getMessage("sel.filter.desc");
        }

        public String GetHelpID() {
            return null;
        }

        public Icon GetIcon() {
            return null;
        }

        public int GetNotReadyDialogType() {
            return JOptionPane.WARNING_MESSAGE;
        }

        public String GetNotReadyMessageTitle() {
            return UserInterface.getMessage("warning");
        }

        public Object GetNotReadyMssage() {
            return UserInterface.getMessage("filter.warning");
        }

        public JPanel GetPanel() {
            return FilterActionWizard.this.filterPanel;
        }

        public String GetTabTitle() {
            return null;
        }

        public void Initiate() {
        }

        public boolean IsActive() {
            return true;
        }

        /**
         * Ready only when the filter panel has at least one filter selected.
         */
        public boolean IsReadyToFinish() {
            return FilterActionWizard.this.filterPanel.IsAnyFilterSelected();
        }

        public void SetActive(boolean active) {
        }
    }

    /**
     * Lists the referrers that the current filter choices select, before an action is chosen.
     */
    class MatchingReferrersPage
            implements WizardPage2 {

        private JPanel panel;
        private JList list;
        private ContextHelpSet contextHelp;

        public MatchingReferrersPage() {
            // The list sits in a scroll pane inside a 5-pixel empty border and stays empty until
            // GetPanel fills it.
            panel = new JPanel(new BorderLayout());
            list = new JList();
            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.add(new JScrollPane(list), BorderLayout.CENTER);
        }

        public boolean Finish() {
            return false;
        }

        public ContextHelpSet GetContextHelp() {
            if (contextHelp != null) {
                return contextHelp;
            }
            contextHelp = new ContextHelpSet();
            contextHelp.add(ContextHelpFactory.create("matching-referrers", null));
            return contextHelp;
        }

        public String GetDescription() {
            return UserInterface.getMessage("matching.refs.display");
        }

        public String GetHelpID() {
            return null;
        }

        public Icon GetIcon() {
            return null;
        }

        public int GetNotReadyDialogType() {
            return 0;
        }

        public String GetNotReadyMessageTitle() {
            return null;
        }

        public Object GetNotReadyMssage() {
            return null;
        }

        public javax.swing.JPanel GetPanel() {
            // Filtering runs again each time the panel is requested, so the result follows the
            // filter page as it is at that moment. onFinish filters again before applying.
            matchingReferrers = filterReferrers();
            // setListData takes the Vector as the list's data, so the list shows the current
            // matches in referrer order.
            list.setListData(matchingReferrers);
            return panel;
        }

        public String GetTabTitle() {
            return null;
        }

        public void Initiate() {
        }

        public boolean IsActive() {
            return true;
        }

        public boolean IsReadyToFinish() {
            return true;
        }

        public void SetActive(boolean active) {
        }
    }

    /**
     * The select action page.
     */
    class FilterWizardActionPage implements WizardPage2 {

        private ContextHelpSet contextHelp;

        public boolean Finish() {
            return false;
        }

        public ContextHelpSet GetContextHelp() {
            // The help set is built on the first request and cached.
            if (contextHelp != null) {
                return contextHelp;
            }

            contextHelp = new ContextHelpSet();
            contextHelp.add(ContextHelpFactory.create("select-action", null));
            contextHelp.add(ContextHelpFactory.create("select-action-r", null));

            return contextHelp;
        }

        public String GetDescription() {
            return UserInterface.getMessage("sel.action.desc");
        }

        public String GetHelpID() {
            return null;
        }

        public Icon GetIcon() {
            return null;
        }

        public int GetNotReadyDialogType() {
            return 0;
        }

        public String GetNotReadyMessageTitle() {
            return null;
        }

        public Object GetNotReadyMssage() {
            return null;
        }

        public JPanel GetPanel() {
            // Returns the shared actionPanel, so the action and additional selection chosen here
            // are what onFinish reads.
            return FilterActionWizard.this.actionPanel;
        }

        public String GetTabTitle() {
            return null;
        }

        public void Initiate() {
        }

        public boolean IsActive() {
            return true;
        }

        public boolean IsReadyToFinish() {
            return true;
        }

        public void SetActive(boolean active) {
        }
    }

    /**
     * Applies the filter page's current choices to each referrer in order and drops a referrer at
     * the first enabled test it fails; the referrers that pass are returned in a new Vector, in
     * their original order. The rank, text, category, tag, title and domain-age rules match
     * ActionTemplate.filterReferrers, but every value comes from filterPanel. This version also
     * applies a display filter.
     */
    private Vector filterReferrers() {
        Vector filteredReferrers = new Vector();

        for (int i = 0; i < referrers.size(); i++) {
            Referrer referrer = (Referrer) referrers.get(i);

            // should this link be included?
            if (filterPanel.IsRankFilterSelected() && !matchesRank(referrer, filterPanel.GetRankFilterIndex())) {
                continue;
            }
            // A case-insensitive substring match on the full URL string. Empty text skips the
            // test.
            if (filterPanel.IsDynamicTextSelected() && filterPanel.GetDynamicText().length() > 0) {
                if (referrer.GetURLInfo().toURLString().toLowerCase().indexOf(filterPanel.GetDynamicText().toLowerCase()) == -1) {
                    continue;
                }

            }
            if (filterPanel.IsCategoryFilterSelected()) {
                // Compares the referrer's category id with the id of the category chosen on the
                // panel.
                if (referrer.GetReferrerURLInfo().GetCategoryID().intValue() != filterPanel.GetSelectedCategory().GetId()) {
                    continue;
                }

            }
            if (filterPanel.IsTagFilterSelected()) {
                ArrayList linkItems = linkCategoryItems.LinkCategoryItemsByGatheredURLID(referrer.GetID());
                // The chosen tag's id decides the rule: kAllID needs a non-null item list, kNoneID
                // needs a null one, and any other id needs an item carrying that id.
                LinkCategory linkCategory = filterPanel.GetSelectedTagFilter();
                if (linkCategory.GetID().intValue() != LinkCategory.kAllID.intValue()
                        && linkCategory.GetID().intValue() != LinkCategory.kNoneID.intValue()) {
                    boolean found = false;
                    if (linkItems != null) {
                        for (int k = 0; k < linkItems.size(); k++) {
                            LinkCategoryItem item = (LinkCategoryItem) linkItems.get(k);
                            if (item.GetLinkCategoryID().intValue() == linkCategory.GetID().intValue()) {
                                found = true;
                            }
                        }
                    }
                    if (!found) {
                        continue;
                    }
                } else {
                    // A non-null but empty item list counts as having items, so it passes kAllID
                    // and fails kNoneID.
                    if (linkCategory.GetID().intValue() == LinkCategory.kAllID.intValue() && linkItems == null
                            || linkCategory.GetID().intValue() == LinkCategory.kNoneID.intValue() && linkItems != null) {
                        continue;
                    }
                }
            }
            if (filterPanel.IsDisplayFilterSelected()) {
                boolean isOK = false;
                // every display filter leaves out referrers whose status has flag 2 set
                switch (filterPanel.GetSelectedDisplayFilter()) {
                    // Index 0 keeps every referrer that does not have flag 2 set.
                    case 0:
                        if (!referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 1:
                        if (referrer.GetStatus().hasFlag(128) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 2:
                        // Indexes 2 and 3 split referrers by whether referrerIds contains their
                        // GetReferrerID value; for example, a referrer whose id is in the set
                        // passes 2 and fails 3.
                        if (referrerIds.contains(referrer.GetReferrerID()) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 3:
                        if (!referrerIds.contains(referrer.GetReferrerID()) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 4:
                        // Index 4 also rejects flag 1024, so a status with flags 1 and 1024 both
                        // set fails.
                        if (referrer.GetStatus().hasFlag(1) && !referrer.GetStatus().hasFlag(2) && !referrer.GetStatus().hasFlag(1024)) {
                            isOK = true;
                        }
                        break;
                    case 5:
                        if (referrer.GetStatus().hasFlag(4) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 6:
                        if (referrer.GetStatus().hasFlag(8) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 7:
                        if (referrer.GetStatus().hasFlag(16) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    case 8:
                        if (referrer.GetStatus().hasFlag(32) && !referrer.GetStatus().hasFlag(2)) {
                            isOK = true;
                        }
                        break;
                    // An index outside 0 to 8 leaves isOK false, so every referrer is dropped.
                    default:

                }
                if (!isOK) {
                    continue;
                }
            }
            if (filterPanel.IsTitleEnabled() && filterPanel.GetTitle().trim().length() > 0) {
                // The panel title is trimmed before the match. A referrer with a null title fails
                // the test.
                if (referrer.GetReferrerURLInfo().GetTitle() == null
                        || referrer.GetReferrerURLInfo().GetTitle().toLowerCase().indexOf(filterPanel.GetTitle().trim().toLowerCase()) == -1) {
                    continue;
                }
            }
            if (filterPanel.IsDomainAgeEnabled() && filterPanel.GetDomainAge() > 0) {
                // A missing age entry leaves -1, which computeDomainAge passes through and the
                // next test rejects. A non-numeric entry makes parseInt throw
                // NumberFormatException.
                String domainAgeString = (String) domainAges.GetValue(referrer.GetDomain().GetID().toString());
                int domainAgeInt = -1;
                if (domainAgeString != null) {
                    domainAgeInt = Integer.parseInt(domainAgeString);
                }
                // Uses the day captured when ActionTemplate loaded, so ages agree with those
                // ActionTemplate computes.
                domainAgeInt = ActionTemplate.computeDomainAge(domainAgeInt);

                if ((domainAgeInt == -1) || (domainAgeInt < filterPanel.GetDomainAge())) {
                    continue;
                }
            }

            // add it
            filteredReferrers.add(referrer);
        }
        return filteredReferrers;
    }

    /**
     * Decodes the value the same way as ActionTemplate.matchesRank. For example, -100 keeps every
     * rank, 170 keeps rank 70, 20 keeps ranks above 20, and -25 keeps ranks below 25.
     */
    public boolean matchesRank(IRankChange referrer, int rankValue) {
        boolean matchesRank = false;

        if (rankValue == -100) {
            matchesRank = true;
        } else if (rankValue >= 100) {
            matchesRank = (referrer.GetRank() == rankValue - 100);
        } else if (rankValue >= 0) {
            matchesRank = (referrer.GetRank() > rankValue);
        } else if (rankValue < 0) {
            matchesRank = (referrer.GetRank() < -rankValue);
        }
        return matchesRank;
    }
}
