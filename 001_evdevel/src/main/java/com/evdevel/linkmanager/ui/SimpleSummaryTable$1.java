package com.evdevel.linkmanager.ui;

/**
 * Declares no fields or methods.
 */
class SimpleSummaryTable$1
{
}
