package com.evdevel.linkmanager;

import com.evdevel.Storage;

/**
 * The settings of the link manager's application storage.
 */
public interface LinkManagerStorage extends Storage {
}
