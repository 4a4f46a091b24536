package com.evdevel.linkmanager.ui.wizard.sekeyword;

/**
 * A window that starts an AdditionalInfoGatherer and follows its progress. The gatherer reports
 * through the GatherProgressListener calls.
 */
public interface AdditionalInfoListener extends GatherProgressListener
{
}
